// Stand-in for Openfire's org.jivesoftware.openfire.XMPPServer, written from the plugin's calls.
package org.jivesoftware.openfire;

import org.jivesoftware.openfire.roster.RosterManager;

/** The server (singleton) and its roster manager. */
public class XMPPServer {

    private static final XMPPServer INSTANCE = new XMPPServer();

    private final RosterManager rosterManager = new RosterManager();

    public static XMPPServer getInstance() {
        return INSTANCE;
    }

    public RosterManager getRosterManager() {
        return rosterManager;
    }
}
