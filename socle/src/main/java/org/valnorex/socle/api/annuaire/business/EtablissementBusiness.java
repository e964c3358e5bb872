package org.valnorex.socle.api.annuaire.business;

import java.util.List;

import org.valnorex.socle.api.annuaire.dto.EtablissementDto;
import org.valnorex.socle.api.annuaire.dto.PorteurDto;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;

/** Etablissements et porteurs. */
public interface EtablissementBusiness {

    /** Porteur d'apres son code (null = porteur courant), ou null. */
    PorteurDto getPorteurDto(String codePorteur) throws ServiceTechniqueException, ServiceFonctionnelleException;

    /** Etablissement d'apres son identifiant, ou null. */
    EtablissementDto getEtablissementDto(Long etablissementId) throws ServiceTechniqueException, ServiceFonctionnelleException;

    /** Etablissements du porteur dont le nom commence ainsi (sans casse). */
    List<EtablissementDto> getEtablissementDtoListParNom(String debutNom, String codePorteur) throws ServiceTechniqueException, ServiceFonctionnelleException;

    /** Etablissements du porteur. */
    List<EtablissementDto> getEtablissementDtoList(String codePorteur) throws ServiceTechniqueException, ServiceFonctionnelleException;
}
