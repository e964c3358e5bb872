package org.valnorex.socle.core.business.exception;

/** Erreur technique d'un service (base de donnees, messagerie). */
public class ServiceTechniqueException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * The only constructor takes a cause, so the underlying failure travels with the message.
     */
    public ServiceTechniqueException(String message, Throwable cause) {
        super(message, cause);
    }
}
