/*
 * Checked exception for business refusals, such as updating a parent–pupil link that does not
 * exist.
 */
package org.valnorex.socle.core.business.exception;

/** Refus metier d'un service. */
public class ServiceFonctionnelleException extends Exception {
    private static final long serialVersionUID = 1L;

    public ServiceFonctionnelleException(String message) {
        super(message);
    }
}
