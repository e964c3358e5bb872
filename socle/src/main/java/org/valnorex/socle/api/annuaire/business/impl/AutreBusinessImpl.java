/*
 * Reads and updates people of category AUTRE through the shared helpers of
 * AbstractAnnuaireBusiness: chargePersonne for lookup, majPersonne for the account update, and a
 * direct profil query for establishment ids. The lookup and the update both pass the CATEGORIE
 * constant, so an id of another category gives null or a refusal.
 */
package org.valnorex.socle.api.annuaire.business.impl;

import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.simple.ParameterizedSingleColumnRowMapper;
import org.valnorex.socle.api.annuaire.business.AutreBusiness;
import org.valnorex.socle.api.annuaire.dto.AutreDto;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;

/** Autres personnes (categorie AUTRE : invites, correspondants). */
public class AutreBusinessImpl extends AbstractAnnuaireBusiness implements AutreBusiness {

    static final String CATEGORIE = "AUTRE";

    public AutreBusinessImpl(DataSource dataSource) {
        super(dataSource);
    }

    public AutreDto getAutreDtoParId(Long personneId) throws ServiceTechniqueException {
        return chargePersonne(AutreDto.class, personneId, CATEGORIE, null);
    }

    public void majAutreDto(AutreDto dto) throws ServiceTechniqueException, ServiceFonctionnelleException {
        // The empty extra-column string limits the update to the base account columns; an id that
        // is not of category AUTRE raises ServiceFonctionnelleException.
        majPersonne(dto, CATEGORIE, "");
    }

    /** Toute personne ; null (et non une liste vide) si elle n'a de profil dans aucun etablissement. */
    public List<Long> getEtablissementListParIdAutre(final Long personneId) throws ServiceTechniqueException {
        // Neither category nor porteur filters this query; distinct removes repeats when the
        // person has several profiles in one establishment.
        List<Long> ids = executer(() -> jdbc.query("select distinct etablissement_id from profil where personne_id = ?"
                + " order by etablissement_id", ParameterizedSingleColumnRowMapper.newInstance(Long.class), personneId));
        return ids.isEmpty() ? null : ids;
    }
}
