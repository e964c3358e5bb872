/*
 * Reads porteurs and establishments. Every establishment query goes through etablissements, which
 * wraps one caller condition with its single bound value, adds the ETAB_DU_PORTEUR filter and
 * sorts by name.
 */
package org.valnorex.socle.api.annuaire.business.impl;

import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.simple.ParameterizedBeanPropertyRowMapper;
import org.valnorex.socle.api.annuaire.business.EtablissementBusiness;
import org.valnorex.socle.api.annuaire.dto.EtablissementDto;
import org.valnorex.socle.api.annuaire.dto.PorteurDto;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;

/** Etablissements et porteurs. */
public class EtablissementBusinessImpl extends AbstractAnnuaireBusiness implements EtablissementBusiness {

    public EtablissementBusinessImpl(DataSource dataSource) {
        super(dataSource);
    }

    public PorteurDto getPorteurDto(String codePorteur) throws ServiceTechniqueException {
        final String porteur = porteur(codePorteur);
        return premier(executer(() -> jdbc.query("select code, nom, nom_court, email_projet, url_acces_ent from porteur"
                + " where code = ?", ParameterizedBeanPropertyRowMapper.newInstance(PorteurDto.class), porteur)));
    }

    public EtablissementDto getEtablissementDto(Long etablissementId) throws ServiceTechniqueException {
        // A null porteur code makes ETAB_DU_PORTEUR true for every establishment, so this lookup
        // by id ignores the porteur.
        return premier(etablissements("e.id = ?", etablissementId, null));
    }

    /** Debut du nom sans tenir compte de la casse. */
    public List<EtablissementDto> getEtablissementDtoListParNom(String debutNom, String codePorteur)
            throws ServiceTechniqueException {
        // PostgreSQL's ilike compares without case, and the appended % turns the prefix into a
        // pattern, so any % or _ inside debutNom also acts as a wildcard. Example: "lyc" matches
        // "LYCEE Hugo".
        return etablissements("e.nom ilike ?", debutNom + "%", porteur(codePorteur));
    }

    public List<EtablissementDto> getEtablissementDtoList(String codePorteur) throws ServiceTechniqueException {
        // The condition binds a null cast to varchar, so it is always true; this keeps the
        // two-parameter shape of etablissements while only the porteur filter applies.
        return etablissements("cast(? as varchar) is null", null, porteur(codePorteur));
    }

    private List<EtablissementDto> etablissements(final String condition, final Object valeur, final String porteur)
            throws ServiceTechniqueException {
        return executer(() -> jdbc.query("select " + COLONNES_ETAB + " from etablissement e where (" + condition
                + ") and " + ETAB_DU_PORTEUR + " order by e.nom", ParameterizedBeanPropertyRowMapper.newInstance(
                EtablissementDto.class), valeur, porteur));
    }
}
