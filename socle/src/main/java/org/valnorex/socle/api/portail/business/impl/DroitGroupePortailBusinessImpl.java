package org.valnorex.socle.api.portail.business.impl;

import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.simple.ParameterizedBeanPropertyRowMapper;
import org.valnorex.socle.api.annuaire.business.impl.AbstractAnnuaireBusiness;
import org.valnorex.socle.api.annuaire.dto.EtablissementDto;
import org.valnorex.socle.api.portail.business.DroitGroupePortailBusiness;
import org.valnorex.socle.api.portail.dto.GroupePortailDto;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;

/** Etablissements et groupes du portail d'une personne (le type d'utilisateur n'intervient pas). */
public class DroitGroupePortailBusinessImpl extends AbstractAnnuaireBusiness implements DroitGroupePortailBusiness {

    public DroitGroupePortailBusinessImpl(DataSource dataSource) {
        super(dataSource);
    }

    /** Le dernier argument est un UAI ou un code porteur (null = porteur courant, puis tous). */
    public List<EtablissementDto> getEtablissementDtoListParUtilisateurId(Long personneId, String typeUtilisateur,
            String uaiOuCodePorteur) throws ServiceTechniqueException {
        return etablissementsDePersonne(personneId, "coalesce(cast(? as varchar), e.code_porteur) in (e.uai, e.code_porteur)",
                porteur(uaiOuCodePorteur));
    }

    /** Groupes dont la personne est membre : ceux des etablissements du porteur et ceux sans etablissement. */
    public List<GroupePortailDto> getGroupePortailDtoParUtilisateurId(final Long personneId, String typeUtilisateur,
            String codePorteur) throws ServiceTechniqueException {
        final String porteur = porteur(codePorteur);
        return executer(() -> jdbc.query("select g.id as groupe_id from groupe_portail g join membre_groupe_portail m"
                + " on m.groupe_id = g.id left join etablissement e on e.id = g.etablissement_id where m.personne_id = ?"
                + " and (g.etablissement_id is null or " + ETAB_DU_PORTEUR + ") order by g.id",
                ParameterizedBeanPropertyRowMapper.newInstance(GroupePortailDto.class), personneId, porteur));
    }
}
