// Stand-in for Openfire's org.jivesoftware.util.Log, written from the plugin's calls.
package org.jivesoftware.util;

/** The server log: info and debug to stdout, errors to stderr. */
public final class Log {

    private Log() {
    }

    public static void info(String message) {
        System.out.println("  [info] " + message);
    }

    public static void debug(String message) {
        System.out.println("  [debug] " + message);
    }

    public static void error(String message) {
        System.err.println("  [error] " + message);
    }
}
