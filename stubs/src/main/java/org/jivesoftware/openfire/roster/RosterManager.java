// Stand-in for Openfire's org.jivesoftware.openfire.roster.RosterManager, written from the plugin's calls.
package org.jivesoftware.openfire.roster;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.openfire.user.UserNotFoundException;

/** The users' rosters, by user name (the JID's node). */
public class RosterManager {

    private final Map<String, Roster> rosters = new ConcurrentHashMap<String, Roster>();

    /** The user's roster; throws for a user the host does not know. */
    public Roster getRoster(String username) throws UserNotFoundException {
        // Only names passed to creerRoster have rosters here; Openfire loads any existing user's.
        Roster roster = username == null ? null : rosters.get(username);
        if (roster == null) {
            throw new UserNotFoundException(username);
        }
        return roster;
    }

    /** The user's roster, made empty on first use (the host's registration of a user). */
    public Roster creerRoster(String username) {
        Roster roster = rosters.get(username);
        if (roster == null) {
            roster = new Roster();
            rosters.put(username, roster);
        }
        return roster;
    }
}
