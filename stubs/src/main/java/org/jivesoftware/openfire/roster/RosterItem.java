// Stand-in for Openfire's org.jivesoftware.openfire.roster.RosterItem, written from the plugin's calls.
package org.jivesoftware.openfire.roster;

import org.xmpp.packet.JID;

/** A contact in a user's roster, with its subscription state. */
public class RosterItem {

    /** Subscription states, named as in the roster protocol. */
    public enum SubType { none, to, from, both }

    public static final SubType SUB_TO = SubType.to;
    public static final SubType SUB_BOTH = SubType.both;

    private final JID jid;

    private final SubType subStatus;

    public RosterItem(JID jid, SubType subStatus) {
        this.jid = jid;
        this.subStatus = subStatus;
    }

    public JID getJid() {
        return jid;
    }

    public SubType getSubStatus() {
        return subStatus;
    }
}
