/*
 * Handles login lookup, carrier-scoped profile checks, charter acceptance, secondary passwords and
 * the last-connection date for a person of any category. Methods that take codePorteur resolve it
 * with the inherited porteur before binding it in SQL. The profile checks share the
 * PROFIL_DU_PORTEUR count query, and one of them adds an administrator filter. Each count becomes
 * a boolean through > 0.
 */
package org.valnorex.socle.api.annuaire.business.impl;

import java.security.SecureRandom;
import java.util.Date;

import javax.sql.DataSource;

import org.valnorex.socle.api.annuaire.business.PersonneBusiness;
import org.valnorex.socle.api.annuaire.dto.PersonneDto;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;

/** Personnes de l'annuaire : connexion, charte, profils par porteur. */
public class PersonneBusinessImpl extends AbstractAnnuaireBusiness implements PersonneBusiness {

    /** Longueur du mot de passe secondaire (chiffres, saisissables sur le pave de la calculette). */
    public static final int LONGUEUR_MOT_PASSE_SECONDAIRE = 6;

    /**
     * One SecureRandom is shared by all instances and threads; SecureRandom is thread-safe, so no
     * locking is needed here.
     */
    private static final SecureRandom HASARD = new SecureRandom();

    /**
     * Counts the person's profiles in the establishments joined as e. The ETAB_DU_PORTEUR
     * condition comes last, so callers bind the person id and then the carrier code, and any extra
     * conditions must be appended after it.
     */
    private static final String PROFIL_DU_PORTEUR = "select count(*) from profil pr join etablissement e"
            + " on e.id = pr.etablissement_id where pr.personne_id = ? and " + ETAB_DU_PORTEUR;

    public PersonneBusinessImpl(DataSource dataSource) {
        super(dataSource);
    }

    public PersonneDto getInfoConnectionPersonneFromLogin(String login) throws ServiceTechniqueException {
        // A login with no match yields null through premier instead of an exception; with several
        // matches, only the first row is returned.
        return premier(personnes(PersonneDto.class, "where p.login = ?", login));
    }

    public PersonneDto getPersonneDto(Long personneId, String codePorteur) throws ServiceTechniqueException {
        return chargePersonne(PersonneDto.class, personneId, null, codePorteur);
    }

    public boolean isAdministrateurLocal(final Long personneId, String codePorteur) throws ServiceTechniqueException {
        final String porteur = porteur(codePorteur);
        // Narrows the shared count to the administrator profile; without this filter the query
        // accepts any profile, as in isPersonneAutoriseeSurPorteur.
        return executer(() -> jdbc.queryForInt(PROFIL_DU_PORTEUR + " and pr.profil = 'PROFIL_UTILISATEUR_ADMINISTRATEUR'",
                personneId, porteur)) > 0;
    }

    public boolean isCharteAccepte(final Long personneId, String codePorteur) throws ServiceTechniqueException {
        final String porteur = porteur(codePorteur);
        // coalesce makes a null carrier compare code_porteur with itself, so any charter of the
        // person counts; the cast gives the null parameter a type the database can resolve.
        return executer(() -> jdbc.queryForInt("select count(*) from charte where personne_id = ?"
                + " and code_porteur = coalesce(cast(? as varchar), code_porteur)", personneId, porteur)) > 0;
    }

    /** Refus si le porteur n'est pas connu (ni donne ni dans le fil). */
    public void accepteCharte(final Long personneId, String codePorteur)
            throws ServiceTechniqueException, ServiceFonctionnelleException {
        final String porteur = porteur(codePorteur);
        // on conflict do nothing skips the insert when it would break a unique constraint, so
        // accepting twice raises no error.
        executer(() -> jdbc.update("insert into charte (personne_id, code_porteur) values (?, ?) on conflict do nothing",
                personneId, porteur));
    }

    public String genereMotDePasseSecondaire() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < LONGUEUR_MOT_PASSE_SECONDAIRE; i++) {
            // Each pass appends one digit from 0 to 9; for example, 0, 4, 9, 1, 1, 7 gives
            // "049117". A String keeps the leading zeros, and six digits give 1,000,000 possible
            // values.
            sb.append(HASARD.nextInt(10));
        }
        return sb.toString();
    }

    /** Vrai si la personne a un profil dans un etablissement du porteur (le type d'utilisateur n'intervient pas). */
    public boolean isPersonneAutoriseeSurPorteur(final Long personneId, String typeUtilisateur, String codePorteur)
            throws ServiceTechniqueException {
        final String porteur = porteur(codePorteur);
        // Any profile counts, in an establishment that matches the resolved carrier;
        // typeUtilisateur is not bound.
        return executer(() -> jdbc.queryForInt(PROFIL_DU_PORTEUR, personneId, porteur)) > 0;
    }

    /** La date de connexion devient maintenant (la precedente, passee par l'appelant, n'est pas conservee). */
    public void majDateConnexionPersonneId(final Long personneId, Date dateConnexionPrecedente)
            throws ServiceTechniqueException {
        // now() takes the time from the database clock, not from the application server.
        executer(() -> jdbc.update("update personne set date_connexion = now() where id = ?", personneId));
    }
}
