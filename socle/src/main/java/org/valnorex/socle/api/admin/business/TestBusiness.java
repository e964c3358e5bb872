package org.valnorex.socle.api.admin.business;

/** Test de disponibilite de l'administration. */
public interface TestBusiness {

    /** Vrai si la base de l'administration repond. */
    boolean testAdministration();
}
