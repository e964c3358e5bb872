// Stand-in for Openfire's org.jivesoftware.openfire.roster.Roster, written from the plugin's calls.
package org.jivesoftware.openfire.roster;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.openfire.user.UserNotFoundException;
import org.xmpp.packet.JID;

/** A user's roster: contacts by bare JID. */
public class Roster {

    private final Map<String, RosterItem> items = new ConcurrentHashMap<String, RosterItem>();

    /** The item of this contact (bare JID); throws when the contact is not in the roster. */
    public RosterItem getRosterItem(JID user) throws UserNotFoundException {
        RosterItem item = items.get(user.toBareJID());
        if (item == null) {
            throw new UserNotFoundException(user.toBareJID());
        }
        return item;
    }

    public void addRosterItem(RosterItem item) {
        items.put(item.getJid().toBareJID(), item);
    }
}
