// Stand-in for Openfire's org.jivesoftware.openfire.user.UserNotFoundException, written from the plugin's calls.
package org.jivesoftware.openfire.user;

/** A user (or roster contact) that does not exist. */
public class UserNotFoundException extends Exception {
    private static final long serialVersionUID = 1L;

    public UserNotFoundException(String message) {
        super(message);
    }
}
