// Stand-in for Openfire's org.jivesoftware.openfire.interceptor.PacketRejectedException, written from the plugin's calls.
package org.jivesoftware.openfire.interceptor;

/** Thrown by an interceptor to drop a packet. */
public class PacketRejectedException extends Exception {
    private static final long serialVersionUID = 1L;
}
