// Stand-in for Openfire's org.jivesoftware.openfire.session.Session, written from the plugin's calls.
package org.jivesoftware.openfire.session;

import org.xmpp.packet.JID;

/** A connection to the server. */
public interface Session {

    JID getAddress();
}
