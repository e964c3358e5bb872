package org.valnorex.socle.api.portail.business;

import java.util.List;

import org.valnorex.socle.api.annuaire.dto.EtablissementDto;
import org.valnorex.socle.api.portail.dto.GroupePortailDto;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;

/** Droits et groupes du portail. */
public interface DroitGroupePortailBusiness {

    /** Etablissements ou la personne a un profil, filtres par UAI ou par code porteur (null = porteur courant). */
    List<EtablissementDto> getEtablissementDtoListParUtilisateurId(Long personneId, String typeUtilisateur, String uaiOuCodePorteur) throws ServiceTechniqueException, ServiceFonctionnelleException;

    /** Groupes du portail de la personne (groupes des etablissements du porteur et groupes sans etablissement). */
    List<GroupePortailDto> getGroupePortailDtoParUtilisateurId(Long personneId, String typeUtilisateur, String codePorteur) throws ServiceTechniqueException, ServiceFonctionnelleException;
}
