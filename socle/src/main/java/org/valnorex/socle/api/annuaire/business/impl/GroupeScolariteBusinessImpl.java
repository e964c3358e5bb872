/*
 * Answers whether a person holds given function codes in establishments, lists the establishments
 * where the person has a profil, and enrols a parent in a pupil's parent groups. Every function
 * check funnels into fonctionPresente, which builds one count query over fonction joined to
 * etablissement and adds an establishment-id list unless toutEtab is set. The named checks each
 * pass a single code with toutEtab false, while isUneDesFonctionsPresentPouPersonne passes the
 * caller's list with a null porteur code.
 */
package org.valnorex.socle.api.annuaire.business.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.sql.DataSource;

import org.valnorex.socle.api.annuaire.business.GroupeScolariteBusiness;
import org.valnorex.socle.api.annuaire.dto.EtablissementDto;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;

/**
 * Fonctions des personnels dans les etablissements (table fonction) et groupes de la scolarite.
 * Codes : DIR direction, EDU vie scolaire, CTR chef de travaux, CPD coordonnateur pedagogique,
 * COR coordonnateur pedagogique CFA, SUR surveillance, AED assistant d'education, ADF administratif,
 * COL collectivite.
 */
public class GroupeScolariteBusinessImpl extends AbstractAnnuaireBusiness implements GroupeScolariteBusiness {

    public GroupeScolariteBusinessImpl(DataSource dataSource) {
        super(dataSource);
    }

    /** Le type d'utilisateur n'intervient pas. */
    public List<EtablissementDto> getEtablissementDtoListParUtilisateurId(Long personneId, String typeUtilisateur,
            String codePorteur) throws ServiceTechniqueException {
        // ETAB_DU_PORTEUR serves as the one-parameter condition of etablissementsDePersonne, with
        // the porteur code as its value; the result is distinct establishments ordered by id.
        return etablissementsDePersonne(personneId, ETAB_DU_PORTEUR, porteur(codePorteur));
    }

    /** Etablissements du porteur courant ; une liste d'etablissements vide donne faux, sauf si toutEtab. */
    public boolean isUneDesFonctionsPresentPouPersonne(Long personneId, List<Long> etablissementIds, List<String> fonctions,
            boolean toutEtab) throws ServiceTechniqueException {
        // Passes null as the porteur code, which fonctionPresente hands to porteur(...) before
        // binding it.
        return fonctionPresente(personneId, etablissementIds, fonctions, null, toutEtab);
    }

    /**
     * This check and the single-code checks after it pass toutEtab false, so a null or empty
     * etabIds returns false without a query.
     */
    public boolean isPersonnelDeDirection(Long personneId, List<Long> etabIds, String codePorteur)
            throws ServiceTechniqueException {
        return fonctionPresente(personneId, etabIds, Collections.singletonList("DIR"), codePorteur, false);
    }

    public boolean isPersonnelVieScolaire(Long personneId, List<Long> etabIds, String codePorteur)
            throws ServiceTechniqueException {
        return fonctionPresente(personneId, etabIds, Collections.singletonList("EDU"), codePorteur, false);
    }

    public boolean isChefTravaux(Long personneId, List<Long> etabIds, String codePorteur) throws ServiceTechniqueException {
        return fonctionPresente(personneId, etabIds, Collections.singletonList("CTR"), codePorteur, false);
    }

    public boolean isCoordinnateurPedagogique(Long personneId, List<Long> etabIds, String codePorteur)
            throws ServiceTechniqueException {
        return fonctionPresente(personneId, etabIds, Collections.singletonList("CPD"), codePorteur, false);
    }

    public boolean isCoordonnateurPedagogiqueCfa(Long personneId, List<Long> etabIds, String codePorteur)
            throws ServiceTechniqueException {
        return fonctionPresente(personneId, etabIds, Collections.singletonList("COR"), codePorteur, false);
    }

    public boolean isPersonnelSurveillance(Long personneId, List<Long> etabIds, String codePorteur)
            throws ServiceTechniqueException {
        return fonctionPresente(personneId, etabIds, Collections.singletonList("SUR"), codePorteur, false);
    }

    public boolean isAssistantEducation(Long personneId, List<Long> etabIds, String codePorteur)
            throws ServiceTechniqueException {
        return fonctionPresente(personneId, etabIds, Collections.singletonList("AED"), codePorteur, false);
    }

    public boolean isPersonnelAdministratif(Long personneId, List<Long> etabIds, String codePorteur)
            throws ServiceTechniqueException {
        return fonctionPresente(personneId, etabIds, Collections.singletonList("ADF"), codePorteur, false);
    }

    public boolean isPersonnelCollectivite(Long personneId, List<Long> etabIds, String codePorteur)
            throws ServiceTechniqueException {
        return fonctionPresente(personneId, etabIds, Collections.singletonList("COL"), codePorteur, false);
    }

    /**
     * Inscrit le parent dans les groupes "parents" (profil PROFIL_PARENT) des classes de l'eleve, dans les
     * etablissements du porteur.
     */
    public void rattacheParentGroupesApresValidation(final Long parentId, final Long eleveId, String codePorteur)
            throws ServiceTechniqueException, ServiceFonctionnelleException {
        final String porteur = porteur(codePorteur);
        // Binds parentId, eleveId and the porteur code in that order, inserting one row per
        // PROFIL_PARENT group of each class of the pupil. PostgreSQL's on conflict do nothing
        // skips rows that would break a unique or exclusion constraint instead of failing the
        // statement. The count of affected rows is discarded.
        executer(() -> jdbc.update("insert into membre_groupe_portail (groupe_id, personne_id) select g.id, ?"
                + " from groupe_portail g join classe_eleve ce on ce.classe_id = g.classe_id join etablissement e"
                + " on e.id = g.etablissement_id where ce.eleve_id = ? and g.profil = 'PROFIL_PARENT' and "
                + ETAB_DU_PORTEUR + " on conflict do nothing", parentId, eleveId, porteur));
    }

    /** Vrai si la personne a l'un des codes dans l'un des etablissements (tous ceux du porteur si toutEtab). */
    private boolean fonctionPresente(Long personneId, List<Long> etabIds, List<String> codes, String codePorteur,
            boolean toutEtab) throws ServiceTechniqueException {
        // Null and empty establishment lists are treated alike.
        boolean sansEtab = etabIds == null || etabIds.isEmpty();
        // With no codes nothing can match, and with no establishments and no toutEtab there is
        // nowhere to search, so both cases give false before any query.
        if (codes == null || codes.isEmpty() || (sansEtab && !toutEtab)) {
            return false;
        }
        // Bind values follow the order of the placeholders: person, porteur code, the codes, then
        // the establishment ids if they are used. Example: codes [DIR, EDU], etabIds [3, 7] and
        // toutEtab false give args [personneId, porteur, DIR, EDU, 3, 7] for two markers in f.code
        // and two in f.etablissement_id.
        final List<Object> args = new ArrayList<Object>();
        args.add(personneId);
        args.add(porteur(codePorteur));
        args.addAll(codes);
        String sql = "select count(*) from fonction f join etablissement e on e.id = f.etablissement_id"
                + " where f.personne_id = ? and " + ETAB_DU_PORTEUR + " and f.code in (" + marques(codes.size()) + ")";
        // With toutEtab the etabIds list is ignored, so only the porteur filter limits the
        // establishments.
        if (!toutEtab) {
            sql += " and f.etablissement_id in (" + marques(etabIds.size()) + ")";
            args.addAll(etabIds);
        }
        // A final copy of sql is needed because the lambda cannot capture the reassigned sql
        // variable.
        final String requete = sql;
        // Any count above zero means at least one matching function row.
        return executer(() -> jdbc.queryForInt(requete, args.toArray())) > 0;
    }
}
