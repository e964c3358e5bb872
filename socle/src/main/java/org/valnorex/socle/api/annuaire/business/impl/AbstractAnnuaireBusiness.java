package org.valnorex.socle.api.annuaire.business.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.simple.ParameterizedBeanPropertyRowMapper;
import org.valnorex.socle.api.annuaire.dto.EtablissementDto;
import org.valnorex.socle.api.annuaire.dto.PersonneDto;
import org.valnorex.socle.api.annuaire.util.ProfilEnum;
import org.valnorex.socle.core.business.AbstractJdbcBusiness;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;

/** Lecture et mise a jour des personnes (table personne, alias p) communes aux services de l'annuaire. */
public abstract class AbstractAnnuaireBusiness extends AbstractJdbcBusiness {

    /** Colonnes de la personne, nommees comme les proprietes des DTO. */
    protected static final String COLONNES = "p.id as personne_id, p.login, p.mot_passe, p.alias, p.nom_usage, p.prenom,"
            + " p.email, p.date_naissance, p.date_connexion, p.date_suspension, p.date_suppression, p.compte_initialise,"
            + " p.mot_passe_reinitialise, p.question_secrete, p.reponse_secrete, p.telephone_personnel,"
            + " p.telephone_portable, p.telephone_professionnel, p.ville_personnelle, p.code_postal_personnelle,"
            + " p.second_password, p.nombre_identification_ko as nombreIdentificationKO";

    /**
     * The aliases match the EtablissementDto property names, which the bean row mappers rely on.
     */
    protected static final String COLONNES_ETAB = "e.id as etablissement_id, e.uai, e.nom";

    /** Condition "etablissement e du porteur (parametre ; null = tous)". */
    protected static final String ETAB_DU_PORTEUR = "e.code_porteur = coalesce(cast(? as varchar), e.code_porteur)";

    protected AbstractAnnuaireBusiness(DataSource dataSource) {
        super(dataSource);
    }

    /** Personnes (sans profils) de la requete "select COLONNES from personne p ...". */
    protected <T extends PersonneDto> List<T> personnes(final Class<T> classe, final String suiteSql, final Object... args)
            throws ServiceTechniqueException {
        // suiteSql is appended after "from personne p" (joins, where, order by). Its '?'
        // placeholders must match args in number and order.
        return executer(() -> jdbc.query("select " + COLONNES + " from personne p " + suiteSql,
                ParameterizedBeanPropertyRowMapper.newInstance(classe), args));
    }

    /**
     * Personne d'apres son identifiant (et sa categorie si non null), avec son etablissement principal
     * (DTO vide s'il n'en a pas) et ses profils dans les etablissements du porteur ; null si inconnue.
     */
    protected <T extends PersonneDto> T chargePersonne(Class<T> classe, final Long id, String categorie, String codePorteur)
            throws ServiceTechniqueException {
        // A null categorie makes the condition compare the column with itself, so any category
        // matches. The cast lets the driver type a null parameter.
        T personne = premier(personnes(classe, "where p.id = ? and p.categorie = coalesce(cast(? as varchar), p.categorie)",
                id, categorie));
        if (personne == null) {
            return null;
        }
        EtablissementDto etab = premier(executer(() -> jdbc.query("select " + COLONNES_ETAB
                + " from etablissement e join personne p on p.etablissement_id = e.id where p.id = ?",
                ParameterizedBeanPropertyRowMapper.newInstance(EtablissementDto.class), id)));
        // An empty DTO, not null, is set when the person has no establishment, so callers can read
        // it without a null check.
        personne.setEtablissementDto(etab != null ? etab : new EtablissementDto());
        final String porteur = porteur(codePorteur);
        List<Map<String, Object>> profils = executer(() -> jdbc.queryForList("select pr.profil, pr.etablissement_id"
                + " from profil pr join etablissement e on e.id = pr.etablissement_id where pr.personne_id = ? and "
                + ETAB_DU_PORTEUR, id, porteur));
        for (Map<String, Object> profil : profils) {
            // valueOf throws IllegalArgumentException if the column holds a name absent from
            // ProfilEnum. Going through Number accepts whichever integer type the driver returns.
            personne.ajouteProfil(ProfilEnum.valueOf((String) profil.get("profil")),
                    ((Number) profil.get("etablissement_id")).longValue());
        }
        return personne;
    }

    /**
     * Enregistre le compte de la personne (courriel, mot de passe, etats, question/reponse) et les colonnes
     * en plus ("autresColonnes" = ", col = ?, ..."). Refus (ServiceFonctionnelleException) si la personne
     * de cette categorie n'existe pas.
     */
    protected void majPersonne(PersonneDto p, String categorie, String autresColonnes, Object... autresValeurs)
            throws ServiceTechniqueException, ServiceFonctionnelleException {
        // The argument order follows the placeholders: the six account values, then autresValeurs
        // in the order of autresColonnes, then id and category for the where clause.
        final List<Object> args = new ArrayList<Object>(Arrays.asList(p.getEmail(), p.getMotPasse(),
                p.isCompteInitialise(), p.isMotPasseReinitialise(), p.getQuestionSecrete(), p.getReponseSecrete()));
        args.addAll(Arrays.asList(autresValeurs));
        args.add(p.getPersonneId());
        args.add(categorie);
        final String sql = "update personne set email = ?, mot_passe = ?, compte_initialise = ?,"
                + " mot_passe_reinitialise = ?, question_secrete = ?, reponse_secrete = ?" + autresColonnes
                + " where id = ? and categorie = ?";
        // Zero updated rows means no person has this id in this category.
        if (executer(() -> jdbc.update(sql, args.toArray())) == 0) {
            throw new ServiceFonctionnelleException("Personne " + p.getPersonneId() + " inconnue (" + categorie + ")");
        }
    }

    /** Etablissements ou la personne a un profil, filtres par "condition" sur e (un parametre). */
    protected List<EtablissementDto> etablissementsDePersonne(final Long id, final String condition, final Object valeur)
            throws ServiceTechniqueException {
        // condition must contain exactly one '?', which is bound to valeur after the person id.
        // distinct collapses several profiles held in the same establishment.
        return executer(() -> jdbc.query("select distinct " + COLONNES_ETAB + " from etablissement e join profil pr"
                + " on pr.etablissement_id = e.id where pr.personne_id = ? and " + condition + " order by e.id",
                ParameterizedBeanPropertyRowMapper.newInstance(EtablissementDto.class), id, valeur));
    }
}
