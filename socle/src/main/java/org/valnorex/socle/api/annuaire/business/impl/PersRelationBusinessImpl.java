/*
 * Reads and updates people of category PERS_RELATION, finds them by name or by pupil, and sets the
 * validity of a parent–pupil link. Loading, updating and listing go through the inherited
 * chargePersonne, majPersonne and personnes helpers with SQL fragments built here. The link update
 * runs directly on the jdbc template inside executer.
 */
package org.valnorex.socle.api.annuaire.business.impl;

import java.util.List;

import javax.sql.DataSource;

import org.valnorex.socle.api.annuaire.business.PersRelationBusiness;
import org.valnorex.socle.api.annuaire.dto.PersRelationDto;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;

/** Personnes en relation avec les eleves (categorie PERS_RELATION) et leurs liens avec les eleves. */
public class PersRelationBusinessImpl extends AbstractAnnuaireBusiness implements PersRelationBusiness {

    static final String CATEGORIE = "PERS_RELATION";

    public PersRelationBusinessImpl(DataSource dataSource) {
        super(dataSource);
    }

    public PersRelationDto getPersRelationDto(Long personneId) throws ServiceTechniqueException {
        return chargePersonne(PersRelationDto.class, personneId, CATEGORIE, null);
    }

    /** Enregistre aussi telephones, ville et code postal. */
    public void majPersRelationDto(PersRelationDto dto) throws ServiceTechniqueException, ServiceFonctionnelleException {
        // Five placeholders are bound in order: personal, mobile and work phones, then city and
        // postal code. Adding a column means adding its getter at the same position.
        majPersonne(dto, CATEGORIE, ", telephone_personnel = ?, telephone_portable = ?, telephone_professionnel = ?,"
                + " ville_personnelle = ?, code_postal_personnelle = ?", dto.getTelephonePersonnel(),
                dto.getTelephonePortable(), dto.getTelephoneProfessionnel(), dto.getVillePersonnelle(),
                dto.getCodePostalPersonnelle());
    }

    /** Sans profils. */
    public List<PersRelationDto> getPersRelationParNomPrenom(String nom, String prenom) throws ServiceTechniqueException {
        // Names match whole and case-insensitively, since both sides go through upper; there is no
        // partial matching, and ties come back in id order.
        return personnes(PersRelationDto.class, "where p.categorie = ? and upper(p.nom_usage) = upper(?)"
                + " and upper(p.prenom) = upper(?) order by p.id", CATEGORIE, nom, prenom);
    }

    /** Tous les responsables de l'eleve, lien valide ou non (sans profils). */
    public List<PersRelationDto> getParentListParEleve(Long eleveId) throws ServiceTechniqueException {
        // The join on lien_parent_eleve has no filter on valide, so both valid and invalid links
        // are listed, ordered by person id.
        return personnes(PersRelationDto.class, "join lien_parent_eleve l on l.parent_id = p.id where l.eleve_id = ?"
                + " order by p.id", eleveId);
    }

    /** Refus si le parent et l'eleve ne sont pas lies. */
    public void majLienPersonneEleveValideByEleveIdPersonneId(final Long parentId, final Long eleveId, final boolean valide)
            throws ServiceTechniqueException, ServiceFonctionnelleException {
        // jdbc.update returns the number of rows changed; zero means there is no link row for this
        // pair, and this becomes a business refusal instead of a silent success.
        if (executer(() -> jdbc.update("update lien_parent_eleve set valide = ? where parent_id = ? and eleve_id = ?",
                valide, parentId, eleveId)) == 0) {
            throw new ServiceFonctionnelleException("Aucun lien entre le parent " + parentId + " et l'eleve " + eleveId);
        }
    }
}
