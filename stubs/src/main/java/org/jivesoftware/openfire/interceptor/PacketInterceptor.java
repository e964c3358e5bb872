// Stand-in for Openfire's org.jivesoftware.openfire.interceptor.PacketInterceptor, written from the plugin's calls.
package org.jivesoftware.openfire.interceptor;

import org.jivesoftware.openfire.session.Session;
import org.xmpp.packet.Packet;

/** Sees every packet the server reads or sends; rejects it by throwing. */
public interface PacketInterceptor {

    void interceptPacket(Packet packet, Session session, boolean incoming, boolean processed)
            throws PacketRejectedException;
}
