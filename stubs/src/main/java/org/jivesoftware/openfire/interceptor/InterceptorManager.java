// Stand-in for Openfire's org.jivesoftware.openfire.interceptor.InterceptorManager, written from the plugin's calls.
package org.jivesoftware.openfire.interceptor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.openfire.session.Session;
import org.xmpp.packet.Packet;

/** The registered packet interceptors (singleton). */
public class InterceptorManager {

    private static final InterceptorManager INSTANCE = new InterceptorManager();

    private final List<PacketInterceptor> interceptors = new CopyOnWriteArrayList<PacketInterceptor>();

    public static InterceptorManager getInstance() {
        return INSTANCE;
    }

    public void addInterceptor(PacketInterceptor interceptor) {
        interceptors.add(interceptor);
    }

    public boolean removeInterceptor(PacketInterceptor interceptor) {
        return interceptors.remove(interceptor);
    }

    /** Runs the packet through every interceptor; the first rejection stops it. */
    public void invokeInterceptors(Packet packet, Session session, boolean incoming, boolean processed)
            throws PacketRejectedException {
        // Only global interceptors run here; Openfire also runs per-user ones.
        for (PacketInterceptor interceptor : interceptors) {
            interceptor.interceptPacket(packet, session, incoming, processed);
        }
    }
}
