package org.valnorex.socle.api.annuaire.business;

/** Test de disponibilite de l'annuaire. */
public interface TestBusiness {

    /** Vrai si la base de l'annuaire repond. */
    boolean testAnnuaire();
}
