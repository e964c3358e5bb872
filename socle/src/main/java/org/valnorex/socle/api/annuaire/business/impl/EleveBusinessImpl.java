/*
 * Serves people of category ELEVE: the children of a parent, the pupil's own record and its
 * update, the pupil's classes in an establishment, and the pupils of a class. The parent lists
 * append the ENFANTS fragment to the select of the personnes helper, binding the parent id first
 * and the porteur code second; the valid-link variant only adds a condition on l.valide. The lists
 * come back without profiles, while getEleveDto goes through chargePersonne.
 */
package org.valnorex.socle.api.annuaire.business.impl;

import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.simple.ParameterizedBeanPropertyRowMapper;
import org.valnorex.socle.api.annuaire.business.EleveBusiness;
import org.valnorex.socle.api.annuaire.dto.ClasseDto;
import org.valnorex.socle.api.annuaire.dto.EleveDto;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;

/** Eleves (categorie ELEVE), leurs classes et leurs parents. */
public class EleveBusinessImpl extends AbstractAnnuaireBusiness implements EleveBusiness {

    static final String CATEGORIE = "ELEVE";

    /** Enfants du parent (parametre 1) ayant un profil dans un etablissement du porteur (parametre 2). */
    private static final String ENFANTS = "join lien_parent_eleve l on l.eleve_id = p.id where l.parent_id = ? and exists"
            + " (select 1 from profil pr join etablissement e on e.id = pr.etablissement_id where pr.personne_id = p.id"
            + " and " + ETAB_DU_PORTEUR + ")";

    public EleveBusinessImpl(DataSource dataSource) {
        super(dataSource);
    }

    /** Sans profils. */
    public List<EleveDto> getEleveDtoListParParent(Long parentId, String codePorteur) throws ServiceTechniqueException {
        // The exists subquery keeps a child who has profiles in the porteur's establishments
        // without repeating the child once per profile; if porteur(...) yields null,
        // ETAB_DU_PORTEUR matches every establishment.
        return personnes(EleveDto.class, ENFANTS + " order by p.id", parentId, porteur(codePorteur));
    }

    /** Sans profils. */
    public List<EleveDto> getEleveDtoSelectionneListParParent(Long parentId, String codePorteur)
            throws ServiceTechniqueException {
        return personnes(EleveDto.class, ENFANTS + " and l.valide order by p.id", parentId, porteur(codePorteur));
    }

    public EleveDto getEleveDto(Long eleveId) throws ServiceTechniqueException {
        return chargePersonne(EleveDto.class, eleveId, CATEGORIE, null);
    }

    public void majEleveDto(EleveDto dto) throws ServiceTechniqueException, ServiceFonctionnelleException {
        majPersonne(dto, CATEGORIE, "");
    }

    public List<ClasseDto> getClasseDtoListParEleveIdEtablissementId(final Long eleveId, final Long etablissementId)
            throws ServiceTechniqueException {
        // Only classes of the given establishment are returned, ordered by code; the aliases
        // classe_id and code map onto ClasseDto properties.
        return executer(() -> jdbc.query("select c.id as classe_id, c.code from classe c"
                + " join classe_eleve ce on ce.classe_id = c.id where ce.eleve_id = ? and c.etablissement_id = ?"
                + " order by c.code", ParameterizedBeanPropertyRowMapper.newInstance(ClasseDto.class), eleveId,
                etablissementId));
    }

    /** Sans profils ; etablissementId null = la classe quel que soit son etablissement. */
    public List<EleveDto> getEleveListParClasse(Long classeId, Long etablissementId, String codePorteur)
            throws ServiceTechniqueException {
        // Binds classeId, etablissementId and the porteur code in that order. The cast to bigint
        // gives the database a type for a null etablissementId, which the coalesce then turns into
        // a condition that every row meets. Example: etablissementId 12 keeps only class rows of
        // establishment 12.
        return personnes(EleveDto.class, "join classe_eleve ce on ce.eleve_id = p.id join classe c on c.id = ce.classe_id"
                + " join etablissement e on e.id = c.etablissement_id where c.id = ?"
                + " and c.etablissement_id = coalesce(cast(? as bigint), c.etablissement_id) and " + ETAB_DU_PORTEUR
                + " order by p.nom_usage, p.prenom", classeId, etablissementId, porteur(codePorteur));
    }
}
