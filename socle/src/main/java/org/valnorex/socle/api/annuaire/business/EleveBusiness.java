package org.valnorex.socle.api.annuaire.business;

import java.util.List;

import org.valnorex.socle.api.annuaire.dto.ClasseDto;
import org.valnorex.socle.api.annuaire.dto.EleveDto;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;

/** Eleves. */
public interface EleveBusiness {

    /** Enfants du parent (liens valides ou non) dans le porteur. */
    List<EleveDto> getEleveDtoListParParent(Long parentId, String codePorteur) throws ServiceTechniqueException, ServiceFonctionnelleException;

    /** Enfants du parent dont le lien est valide, dans le porteur. */
    List<EleveDto> getEleveDtoSelectionneListParParent(Long parentId, String codePorteur) throws ServiceTechniqueException, ServiceFonctionnelleException;

    /** Eleve d'apres son identifiant, ou null. */
    EleveDto getEleveDto(Long eleveId) throws ServiceTechniqueException, ServiceFonctionnelleException;

    /** Met a jour le compte de l'eleve. */
    void majEleveDto(EleveDto eleveDto) throws ServiceTechniqueException, ServiceFonctionnelleException;

    /** Classes de l'eleve dans l'etablissement. */
    List<ClasseDto> getClasseDtoListParEleveIdEtablissementId(Long eleveId, Long etablissementId) throws ServiceTechniqueException, ServiceFonctionnelleException;

    /** Eleves de la classe (de l'etablissement) ; codePorteur null = porteur courant, non filtrant s'il n'y en a pas. */
    List<EleveDto> getEleveListParClasse(Long classeId, Long etablissementId, String codePorteur) throws ServiceTechniqueException, ServiceFonctionnelleException;
}
