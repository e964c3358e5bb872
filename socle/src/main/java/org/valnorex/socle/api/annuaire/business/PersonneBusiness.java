package org.valnorex.socle.api.annuaire.business;

import java.util.Date;

import org.valnorex.socle.api.annuaire.dto.PersonneDto;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;

/** Personnes de l'annuaire : connexion, charte. */
public interface PersonneBusiness {

    /** Personne (identifiant, login, mot de passe) d'apres son login, ou null. */
    PersonneDto getInfoConnectionPersonneFromLogin(String login) throws ServiceTechniqueException, ServiceFonctionnelleException;

    /** Personne complete (profils, etablissement) ; codePorteur null = porteur courant. */
    PersonneDto getPersonneDto(Long personneId, String codePorteur) throws ServiceTechniqueException, ServiceFonctionnelleException;

    /** Vrai si la personne a le profil administrateur dans un etablissement du porteur. */
    boolean isAdministrateurLocal(Long personneId, String codePorteur) throws ServiceTechniqueException, ServiceFonctionnelleException;

    /** Vrai si la personne a accepte la charte du porteur. */
    boolean isCharteAccepte(Long personneId, String codePorteur) throws ServiceTechniqueException, ServiceFonctionnelleException;

    /** Enregistre l'acceptation de la charte du porteur. */
    void accepteCharte(Long personneId, String codePorteur) throws ServiceTechniqueException, ServiceFonctionnelleException;

    /** Nouveau mot de passe secondaire (scolarite) en clair. */
    String genereMotDePasseSecondaire() throws ServiceTechniqueException, ServiceFonctionnelleException;

    /** Vrai si la personne (type d'utilisateur UT) a un profil dans un etablissement du porteur. */
    boolean isPersonneAutoriseeSurPorteur(Long personneId, String typeUtilisateur, String codePorteur) throws ServiceTechniqueException, ServiceFonctionnelleException;

    /** Enregistre la date de connexion courante (la precedente est dateConnexionPrecedente). */
    void majDateConnexionPersonneId(Long personneId, Date dateConnexionPrecedente) throws ServiceTechniqueException, ServiceFonctionnelleException;
}
