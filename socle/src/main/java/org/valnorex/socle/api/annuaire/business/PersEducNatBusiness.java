package org.valnorex.socle.api.annuaire.business;

import java.util.List;

import org.valnorex.socle.api.annuaire.dto.ClasseDto;
import org.valnorex.socle.api.annuaire.dto.PersEducNatDto;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;

/** Personnels de l'education nationale. */
public interface PersEducNatBusiness {

    /** Vrai si la personne est un personnel de l'education nationale. */
    boolean isPersEducNat(Long personneId) throws ServiceTechniqueException, ServiceFonctionnelleException;

    /** Personnel d'apres son identifiant, ou null. */
    PersEducNatDto getPersEducNatDtoParId(Long personneId) throws ServiceTechniqueException, ServiceFonctionnelleException;

    /** Personnel d'apres son identifiant, profils du porteur. */
    PersEducNatDto getPersEducNatDto(Long personneId, String codePorteur) throws ServiceTechniqueException, ServiceFonctionnelleException;

    /** Met a jour le compte du personnel. */
    void majPersEducNatDto(PersEducNatDto persEducNatDto) throws ServiceTechniqueException, ServiceFonctionnelleException;

    /** Classes de l'enseignant dans l'etablissement. */
    List<ClasseDto> getClasseDtoListParEnseignantIdEtablissementId(Long enseignantId, Long etablissementId, boolean avecClasses, boolean avecGroupes) throws ServiceTechniqueException, ServiceFonctionnelleException;

    /** Classes de l'enseignant dans l'etablissement d'UAI donne. */
    List<ClasseDto> getClassesParEnseignant(Long enseignantId, String uai) throws ServiceTechniqueException, ServiceFonctionnelleException;
}
