// Stand-in for Openfire's org.jivesoftware.openfire.container.Plugin, written from the plugin's calls.
package org.jivesoftware.openfire.container;

import java.io.File;

/** A plugin the host loads: initialised with its manager and directory, destroyed on unload. */
public interface Plugin {

    void initializePlugin(PluginManager manager, File pluginDirectory);

    void destroyPlugin();
}
