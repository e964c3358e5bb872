/*
 * Holds the current porteur code per thread: getPorteur returns what setPorteur last stored on the
 * same thread, or null.
 */
package org.valnorex.socle.core.utils;

/** Porteur (code) courant du fil d'execution. */
public final class PorteurContextHolder {

    private static final ThreadLocal<String> PORTEUR = new ThreadLocal<String>();

    private PorteurContextHolder() {
    }

    public static void setPorteur(String codePorteur) {
        PORTEUR.set(codePorteur);
    }

    public static String getPorteur() {
        return PORTEUR.get();
    }
}
