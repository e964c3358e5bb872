package org.valnorex.socle.api.annuaire.business;

import java.util.List;

import org.valnorex.socle.api.annuaire.dto.EtablissementDto;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;

/** Groupes et fonctions de la scolarite. */
public interface GroupeScolariteBusiness {

    /** Etablissements du porteur ou la personne a un profil. */
    List<EtablissementDto> getEtablissementDtoListParUtilisateurId(Long personneId, String typeUtilisateur, String codePorteur) throws ServiceTechniqueException, ServiceFonctionnelleException;

    /** Vrai si la personne a l'une des fonctions dans l'un des etablissements donnes (dans tout etablissement du porteur courant si toutEtab). */
    boolean isUneDesFonctionsPresentPouPersonne(Long personneId, List<Long> etablissementIds, List<String> fonctions, boolean toutEtab) throws ServiceTechniqueException, ServiceFonctionnelleException;

    /** Fonction DIR, direction dans l'un des etablissements. */
    boolean isPersonnelDeDirection(Long personneId, List<Long> etablissementIds, String codePorteur) throws ServiceTechniqueException, ServiceFonctionnelleException;

    /** Fonction EDU, vie scolaire dans l'un des etablissements. */
    boolean isPersonnelVieScolaire(Long personneId, List<Long> etablissementIds, String codePorteur) throws ServiceTechniqueException, ServiceFonctionnelleException;

    /** Fonction CTR, chef de travaux dans l'un des etablissements. */
    boolean isChefTravaux(Long personneId, List<Long> etablissementIds, String codePorteur) throws ServiceTechniqueException, ServiceFonctionnelleException;

    /** Fonction CPD, coordonnateur pedagogique dans l'un des etablissements. */
    boolean isCoordinnateurPedagogique(Long personneId, List<Long> etablissementIds, String codePorteur) throws ServiceTechniqueException, ServiceFonctionnelleException;

    /** Fonction COR, coordonnateur pedagogique CFA dans l'un des etablissements. */
    boolean isCoordonnateurPedagogiqueCfa(Long personneId, List<Long> etablissementIds, String codePorteur) throws ServiceTechniqueException, ServiceFonctionnelleException;

    /** Fonction SUR, surveillance dans l'un des etablissements. */
    boolean isPersonnelSurveillance(Long personneId, List<Long> etablissementIds, String codePorteur) throws ServiceTechniqueException, ServiceFonctionnelleException;

    /** Fonction AED, assistant d'education dans l'un des etablissements. */
    boolean isAssistantEducation(Long personneId, List<Long> etablissementIds, String codePorteur) throws ServiceTechniqueException, ServiceFonctionnelleException;

    /** Fonction ADF, administratif dans l'un des etablissements. */
    boolean isPersonnelAdministratif(Long personneId, List<Long> etablissementIds, String codePorteur) throws ServiceTechniqueException, ServiceFonctionnelleException;

    /** Fonction COL, collectivite dans l'un des etablissements. */
    boolean isPersonnelCollectivite(Long personneId, List<Long> etablissementIds, String codePorteur) throws ServiceTechniqueException, ServiceFonctionnelleException;

    /** Inscrit le parent dans les groupes de l'eleve une fois le lien valide. */
    void rattacheParentGroupesApresValidation(Long parentId, Long eleveId, String codePorteur) throws ServiceTechniqueException, ServiceFonctionnelleException;
}
