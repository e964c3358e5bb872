/*
 * Unit tests that feed XMPP stanzas to the PacketFilter singleton, treating a normal return as
 * accepted and PacketRejectedException as rejected. Class setup builds user 1's roster and
 * registers a ClientSession for DE, so packets the filter sends back reach that session. Each test
 * first drains the session, so a test sees only what its own stanzas caused. The cases cover
 * subscription presences checked against the directory, chat messages checked against roster
 * subscription types, room invitations and disco requests to the conference service.
 */
package org.valnorex.socle.openfire.plugin.entpacketfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.jivesoftware.openfire.SessionManager;
import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.interceptor.PacketRejectedException;
import org.jivesoftware.openfire.roster.Roster;
import org.jivesoftware.openfire.roster.RosterItem;
import org.jivesoftware.openfire.session.ClientSession;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xmpp.packet.IQ;
import org.xmpp.packet.JID;
import org.xmpp.packet.Message;
import org.xmpp.packet.Packet;
import org.xmpp.packet.PacketError;
import org.xmpp.packet.Presence;

/**
 * Branches de PacketFilter, sur la base ent (donnees.sql) : 1 (eleve) et 3 (son enseignante) partagent un lycee du
 * porteur CRIF, 12 est enseignante d'un autre lycee. Roster de 1 : 3 both, 2 to, 4 from, 5 none.
 */
public class PacketFilterTest {

    /**
     * Full sender JID, which is also the session that receives bounced errors.
     */
    private static final String DE = "1@chat.ent.test/test";
    private static final String SALON = "revisions@conference.chat.ent.test";

    private static ClientSession session;

    @BeforeClass
    public static void preparer() {
        // User 1's roster gets one entry per subscription type: 3 both, 2 to, 4 from and 5 none.
        Roster roster = XMPPServer.getInstance().getRosterManager().creerRoster("1");
        String[][] contacts = {{"3", "both"}, {"2", "to"}, {"4", "from"}, {"5", "none"}};
        for (String[] c : contacts) {
            roster.addRosterItem(new RosterItem(new JID(c[0] + "@chat.ent.test"), RosterItem.SubType.valueOf(c[1])));
        }
        // A session shared by all tests and registered with SessionManager so rejections can be
        // sent back to DE.
        session = new ClientSession(new JID(DE));
        SessionManager.getInstance().addSession(session);
    }

    @Before
    public void viderSession() {
        // Drains packets that earlier tests left in the session.
        session.retirerRecus();
    }

    @Test
    public void abonnementSelonLAnnuaire() throws Exception {
        assertTrue(accepte("<presence from='" + DE + "' to='3@chat.ent.test' type='subscribe'/>"));
        // Subscribing to 12, who is in another school, is rejected. Exactly one Presence error
        // with condition forbidden goes back to DE.
        assertFalse(accepte("<presence from='" + DE + "' to='12@chat.ent.test' type='subscribe'/>"));
        List<Packet> renvoyes = session.retirerRecus();
        assertEquals(1, renvoyes.size());
        assertTrue(renvoyes.get(0) instanceof Presence);
        assertEquals(DE, renvoyes.get(0).getTo().toString());
        assertEquals(PacketError.Condition.forbidden, renvoyes.get(0).getError().getCondition());
        // hors annuaire, JID mal forme, presence autre qu'un abonnement : laisses passer
        assertTrue(accepte("<presence from='999@chat.ent.test/t' to='12@chat.ent.test' type='subscribe'/>"));
        assertTrue(accepte("<presence from='lucas@chat.ent.test/t' to='12@chat.ent.test' type='subscribe'/>"));
        assertTrue(accepte("<presence from='" + DE + "' to='12@chat.ent.test'/>"));
    }

    @Test
    public void messageAUnContactDuRoster() throws Exception {
        // Contacts 3 (both) and 2 (to, with a resource) are accepted. Contacts 4 (from) and 5
        // (none) are rejected, as is 12, who is not in the roster.
        assertTrue(accepte(chat("3@chat.ent.test")));
        assertTrue(accepte(chat("2@chat.ent.test/pidgin")));
        assertFalse(accepte(chat("4@chat.ent.test")));
        assertFalse(accepte(chat("5@chat.ent.test")));
        assertFalse(accepte(chat("12@chat.ent.test")));
        // The bounced packet for a rejected chat message is a Message.
        assertTrue(session.retirerRecus().get(0) instanceof Message);
        // emetteur sans roster
        assertFalse(accepte("<message from='77@chat.ent.test/t' to='3@chat.ent.test' type='chat'/>"));
    }

    @Test
    public void invitationsEtMessagesDeSalon() throws Exception {
        String invite = "<x xmlns='http://jabber.org/protocol/muc#user'><invite to='%s'/></x>";
        String direct = "<x xmlns='jabber:x:conference' jid='%s'/>";
        // Both the MUC invite and the direct conference invitation are checked against the roster:
        // 3 and 2 pass and 12 is refused.
        assertTrue(accepte(salon(String.format(invite, "3@chat.ent.test"))));
        assertFalse(accepte(salon(String.format(invite, "12@chat.ent.test"))));
        assertTrue(accepte(salon(String.format(direct, "2@chat.ent.test"))));
        assertFalse(accepte(salon(String.format(direct, "12@chat.ent.test"))));
        // Room messages without an invitation pass, and so do groupchat messages from the room.
        assertTrue(accepte(salon("<body>Bonjour</body>")));
        assertTrue(accepte("<message from='" + SALON + "/Claire' to='12@chat.ent.test/t' type='groupchat'/>"));
    }

    @Test
    public void requetesAuServiceDeConference() throws Exception {
        String iq = "<iq from='" + DE + "' to='%s' type='%s' id='q'><query xmlns='http://jabber.org/protocol/%s'/></iq>";
        // Only a get disco#items sent to the conference service is rejected, and it is bounced as
        // an IQ. The same query as a set, disco#info, or a query sent to a user all pass.
        assertFalse(accepte(String.format(iq, "conference.chat.ent.test", "get", "disco#items")));
        assertTrue(session.retirerRecus().get(0) instanceof IQ);
        assertTrue(accepte(String.format(iq, "conference.chat.ent.test", "get", "disco#info")));
        assertTrue(accepte(String.format(iq, "conference.chat.ent.test", "set", "disco#items")));
        assertTrue(accepte(String.format(iq, "3@chat.ent.test", "get", "disco#items")));
    }

    private static String chat(String vers) {
        return "<message from='" + DE + "' to='" + vers + "' type='chat'><body>Bonjour</body></message>";
    }

    private static String salon(String contenu) {
        return "<message from='" + DE + "' to='" + SALON + "'>" + contenu + "</message>";
    }

    private static boolean accepte(String stanza) throws Exception {
        Element e = DocumentHelper.parseText(stanza).getRootElement();
        // The packet class is chosen from the root element name, and any other name is parsed as a
        // Presence.
        Packet p = "message".equals(e.getName()) ? new Message(e) : "iq".equals(e.getName()) ? new IQ(e) : new Presence(e);
        try {
            PacketFilter.getInstance().filtrer(p);
            return true;
        } catch (PacketRejectedException ex) {
            return false;
        }
    }
}
