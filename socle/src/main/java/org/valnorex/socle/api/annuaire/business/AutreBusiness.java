package org.valnorex.socle.api.annuaire.business;

import java.util.List;

import org.valnorex.socle.api.annuaire.dto.AutreDto;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;

/** Autres personnes (invites). */
public interface AutreBusiness {

    /** Personne d'apres son identifiant, ou null. */
    AutreDto getAutreDtoParId(Long personneId) throws ServiceTechniqueException, ServiceFonctionnelleException;

    /** Met a jour le compte. */
    void majAutreDto(AutreDto autreDto) throws ServiceTechniqueException, ServiceFonctionnelleException;

    /** Identifiants des etablissements ou la personne a un profil. */
    List<Long> getEtablissementListParIdAutre(Long personneId) throws ServiceTechniqueException, ServiceFonctionnelleException;
}
