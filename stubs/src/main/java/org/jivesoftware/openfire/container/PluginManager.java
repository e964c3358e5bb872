// Stand-in for Openfire's org.jivesoftware.openfire.container.PluginManager, written from the plugin's calls.
package org.jivesoftware.openfire.container;

/** The host's plugin manager: gives a plugin its class loader. */
public class PluginManager {

    /** The class loader that loaded the plugin (the host loads it from its own classpath). */
    public ClassLoader getPluginClassloader(Plugin plugin) {
        return plugin.getClass().getClassLoader();
    }
}
