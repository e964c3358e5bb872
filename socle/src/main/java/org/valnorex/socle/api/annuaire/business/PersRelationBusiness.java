package org.valnorex.socle.api.annuaire.business;

import java.util.List;

import org.valnorex.socle.api.annuaire.dto.PersRelationDto;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;

/** Personnes en relation avec les eleves (parents). */
public interface PersRelationBusiness {

    /** Parent d'apres son identifiant, ou null. */
    PersRelationDto getPersRelationDto(Long personneId) throws ServiceTechniqueException, ServiceFonctionnelleException;

    /** Met a jour le compte et les coordonnees du parent. */
    void majPersRelationDto(PersRelationDto persRelationDto) throws ServiceTechniqueException, ServiceFonctionnelleException;

    /** Parents de ce nom et prenom (sans tenir compte de la casse). */
    List<PersRelationDto> getPersRelationParNomPrenom(String nom, String prenom) throws ServiceTechniqueException, ServiceFonctionnelleException;

    /** Parents de l'eleve. */
    List<PersRelationDto> getParentListParEleve(Long eleveId) throws ServiceTechniqueException, ServiceFonctionnelleException;

    /** Valide (ou non) le lien entre le parent et l'eleve. */
    void majLienPersonneEleveValideByEleveIdPersonneId(Long parentId, Long eleveId, boolean valide) throws ServiceTechniqueException, ServiceFonctionnelleException;
}
