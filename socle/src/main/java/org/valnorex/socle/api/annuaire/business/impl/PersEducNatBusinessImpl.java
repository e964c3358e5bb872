/*
 * Reads and updates people of category PERS_EDUC_NAT and lists the classes a teacher is linked to.
 * Each query runs on the inherited jdbc template inside executer. Loading and updating a person go
 * to the inherited chargePersonne and majPersonne with CATEGORIE, so the two public getters differ
 * only in whether a carrier code is passed. The class lookups share one SQL prefix and the private
 * classes method, which appends either an establishment id condition or a UAI condition.
 */
package org.valnorex.socle.api.annuaire.business.impl;

import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.simple.ParameterizedBeanPropertyRowMapper;
import org.valnorex.socle.api.annuaire.business.PersEducNatBusiness;
import org.valnorex.socle.api.annuaire.dto.ClasseDto;
import org.valnorex.socle.api.annuaire.dto.PersEducNatDto;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;

/** Personnels de l'education nationale (categorie PERS_EDUC_NAT) et classes des enseignants. */
public class PersEducNatBusinessImpl extends AbstractAnnuaireBusiness implements PersEducNatBusiness {

    /**
     * Matched against personne.categorie in isPersEducNat and passed to the inherited helpers.
     */
    static final String CATEGORIE = "PERS_EDUC_NAT";

    /**
     * Ends with "and " on purpose: classes appends one condition with a single placeholder, so the
     * bound arguments are always the teacher id and then that value.
     */
    private static final String CLASSES_ENSEIGNANT = "select c.id as classe_id, c.code from classe c"
            + " join classe_enseignant ce on ce.classe_id = c.id join etablissement e on e.id = c.etablissement_id"
            + " where ce.enseignant_id = ? and ";

    public PersEducNatBusinessImpl(DataSource dataSource) {
        super(dataSource);
    }

    public boolean isPersEducNat(final Long personneId) throws ServiceTechniqueException {
        // True only when a row has both this id and the category; an unknown id, or a person of
        // another category, counts 0 and gives false.
        return executer(() -> jdbc.queryForInt("select count(*) from personne where id = ? and categorie = ?",
                personneId, CATEGORIE)) > 0;
    }

    public PersEducNatDto getPersEducNatDtoParId(Long personneId) throws ServiceTechniqueException {
        return chargePersonne(PersEducNatDto.class, personneId, CATEGORIE, null);
    }

    public PersEducNatDto getPersEducNatDto(Long personneId, String codePorteur) throws ServiceTechniqueException {
        return chargePersonne(PersEducNatDto.class, personneId, CATEGORIE, codePorteur);
    }

    /** Enregistre aussi le mot de passe secondaire et le nombre d'echecs ; la liste des disciplines est ignoree. */
    public void majPersEducNatDto(PersEducNatDto dto) throws ServiceTechniqueException, ServiceFonctionnelleException {
        // The fragment starts with a comma, so it must follow other set columns; its two
        // placeholders take the secondary password and then the failure count, in this order.
        majPersonne(dto, CATEGORIE, ", second_password = ?, nombre_identification_ko = ?", dto.getSecondPassword(),
                dto.getNombreIdentificationKO());
    }

    /** Classes de l'enseignant si "avecClasses" ; l'annuaire n'a pas d'autres groupes d'enseignement. */
    public List<ClasseDto> getClasseDtoListParEnseignantIdEtablissementId(Long enseignantId, Long etablissementId,
            boolean avecClasses, boolean avecGroupes) throws ServiceTechniqueException {
        // With avecClasses false, no query runs and a new empty mutable list is returned;
        // otherwise classes filters on the establishment id.
        return avecClasses ? classes(enseignantId, "e.id = ?", etablissementId) : new ArrayList<ClasseDto>();
    }

    public List<ClasseDto> getClassesParEnseignant(Long enseignantId, String uai) throws ServiceTechniqueException {
        return classes(enseignantId, "e.uai = ?", uai);
    }

    private List<ClasseDto> classes(final Long enseignantId, final String condition, final Object valeur)
            throws ServiceTechniqueException {
        // Example: classes(7, "e.uai = ?", uai) runs "...where ce.enseignant_id = ? and e.uai = ?
        // order by c.code" with 7 and uai. The row mapper fills ClasseDto by name from the
        // classe_id and code columns, so renaming either side breaks the mapping.
        return executer(() -> jdbc.query(CLASSES_ENSEIGNANT + condition + " order by c.code",
                ParameterizedBeanPropertyRowMapper.newInstance(ClasseDto.class), enseignantId, valeur));
    }
}
