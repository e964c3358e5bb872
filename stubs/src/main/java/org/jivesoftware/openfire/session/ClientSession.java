// Stand-in for Openfire's org.jivesoftware.openfire.session.ClientSession, written from the plugin's calls.
package org.jivesoftware.openfire.session;

import java.util.ArrayList;
import java.util.List;

import org.xmpp.packet.JID;
import org.xmpp.packet.Packet;

/** A client's session: the packets the server delivers to it are kept, for the host to print. */
public class ClientSession implements Session {

    private final JID address;

    private final List<Packet> recus = new ArrayList<Packet>();

    public ClientSession(JID address) {
        this.address = address;
    }

    public JID getAddress() {
        return address;
    }

    /** Delivers a packet to the client. */
    public void process(Packet packet) {
        // Kept here; Openfire writes it to the client's connection.
        recus.add(packet);
    }

    /** The packets delivered since the last call. */
    public List<Packet> retirerRecus() {
        List<Packet> liste = new ArrayList<Packet>(recus);
        recus.clear();
        return liste;
    }
}
