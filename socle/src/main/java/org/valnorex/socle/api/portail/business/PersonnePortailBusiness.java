package org.valnorex.socle.api.portail.business;

import org.valnorex.socle.api.annuaire.dto.PersonneDto;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;

/** Personnes vues du portail (messagerie instantanee). */
public interface PersonnePortailBusiness {

    /** Personne d'apres son identifiant (codePorteur null = porteur courant), ou null. */
    PersonneDto getPersonneDto(Long personneId, String codePorteur) throws ServiceTechniqueException, ServiceFonctionnelleException;

    /** Vrai si les deux personnes partagent un etablissement ou sont parent et enfant. */
    boolean isPersonneAccessible(Long personneIdDe, Long personneIdVers, String codePorteur) throws ServiceTechniqueException, ServiceFonctionnelleException;
}
