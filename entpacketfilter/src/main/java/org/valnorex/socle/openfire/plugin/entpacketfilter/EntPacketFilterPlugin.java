/*
 * Registers itself as a server-wide packet interceptor when the plugin loads and unregisters in
 * destroyPlugin. Each incoming packet that has not yet been processed goes to the shared
 * PacketFilter, which may throw PacketRejectedException to stop it. The plugin manager is kept in
 * a static field so other code can reach it through getPluginManager.
 */
package org.valnorex.socle.openfire.plugin.entpacketfilter;

import java.io.File;

import org.jivesoftware.openfire.container.Plugin;
import org.jivesoftware.openfire.container.PluginManager;
import org.jivesoftware.openfire.interceptor.InterceptorManager;
import org.jivesoftware.openfire.interceptor.PacketInterceptor;
import org.jivesoftware.openfire.interceptor.PacketRejectedException;
import org.jivesoftware.openfire.session.Session;
import org.jivesoftware.util.Log;
import org.xmpp.packet.Packet;

public class EntPacketFilterPlugin implements Plugin, PacketInterceptor {
    private static PluginManager pluginManager;
    private InterceptorManager interceptorManager = InterceptorManager.getInstance();
    private PacketFilter packetFilter;

    public void initializePlugin(PluginManager manager, File pluginDirectory) {
        Log.info("Ent Packet Filter loading...");

        pluginManager = manager;

        interceptorManager.addInterceptor(this);

        packetFilter = PacketFilter.getInstance();

        Log.info("Ent Packet Filter loaded");
    }

    public void destroyPlugin() {
        interceptorManager.removeInterceptor(this);
    }

    public void interceptPacket(Packet packet, Session session, boolean incoming, boolean processed) throws PacketRejectedException {
        ClassLoader defaultClassLoader = Thread.currentThread().getContextClassLoader();
        // The plugin's class loader is installed while filtering so lookups through the context
        // loader, such as loading the Spring context files, resolve from the plugin. The finally
        // block restores the caller's loader even when the packet is rejected.
        Thread.currentThread().setContextClassLoader(pluginManager.getPluginClassloader(this));

        try {
            // Filtering runs only on the incoming, not-yet-processed pass, so each packet is
            // checked once rather than again after the server handles it.
            if(!processed && incoming) {
                packetFilter.filtrer(packet);
            }
        } finally {
            Thread.currentThread().setContextClassLoader(defaultClassLoader);
        }
    }

    public static PluginManager getPluginManager() {
        return pluginManager;
    }

    public String getName() {
        return "entPacketFilter";
    }

}
