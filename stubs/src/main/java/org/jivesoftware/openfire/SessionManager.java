// Stand-in for Openfire's org.jivesoftware.openfire.SessionManager, written from the plugin's calls.
package org.jivesoftware.openfire;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.openfire.session.ClientSession;
import org.xmpp.packet.JID;

/** The client sessions the host registered, by full JID (singleton). */
public class SessionManager {

    private static final SessionManager INSTANCE = new SessionManager();

    private final Map<String, ClientSession> sessions = new ConcurrentHashMap<String, ClientSession>();

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    public void addSession(ClientSession session) {
        sessions.put(session.getAddress().toString(), session);
    }

    /** The session of this address, or null. */
    public ClientSession getSession(JID from) {
        return from == null ? null : sessions.get(from.toString());
    }
}
