package org.valnorex.socle.api.portail.business.impl;

import javax.sql.DataSource;

import org.valnorex.socle.api.annuaire.business.impl.AbstractAnnuaireBusiness;
import org.valnorex.socle.api.annuaire.dto.PersonneDto;
import org.valnorex.socle.api.portail.business.PersonnePortailBusiness;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;

/** Personnes vues du portail, pour le filtre de la messagerie instantanee. */
public class PersonnePortailBusinessImpl extends AbstractAnnuaireBusiness implements PersonnePortailBusiness {

    /**
     * The base class builds the shared JDBC template from this data source.
     */
    public PersonnePortailBusinessImpl(DataSource dataSource) {
        super(dataSource);
    }

    /**
     * The null third argument is passed to chargePersonne as is; a missing porteur code falls back
     * to the one on the thread.
     */
    public PersonneDto getPersonneDto(Long personneId, String codePorteur) throws ServiceTechniqueException {
        return chargePersonne(PersonneDto.class, personneId, null, codePorteur);
    }

    /**
     * Regle : une personne est accessible a elle-meme ; deux personnes sont accessibles l'une a l'autre
     * si elles ont chacune un profil dans un meme etablissement du porteur (null = porteur courant, puis
     * tous), ou si l'une est parent de l'autre par un lien valide. Symetrique.
     */
    public boolean isPersonneAccessible(final Long de, final Long vers, String codePorteur)
            throws ServiceTechniqueException {
        // Same id returns true without any query, so a person always reaches itself, even with no
        // profile. A null de throws NullPointerException.
        if (de.equals(vers)) {
            return true;
        }
        // A null code falls back to the thread's porteur; if none is set either, it stays null and
        // the establishment filter covers all porteurs.
        final String porteur = porteur(codePorteur);
        // The two counts are added, so a shared establishment or one valid parent link is enough.
        // The link is tried with the ids both ways to keep the rule symmetric, and it is not
        // filtered by porteur.
        return executer(() -> jdbc.queryForInt("select count(*) from profil a join profil b on b.etablissement_id"
                + " = a.etablissement_id join etablissement e on e.id = a.etablissement_id where a.personne_id = ?"
                + " and b.personne_id = ? and " + ETAB_DU_PORTEUR, de, vers, porteur)
                + jdbc.queryForInt("select count(*) from lien_parent_eleve where valide and ((parent_id = ? and"
                + " eleve_id = ?) or (parent_id = ? and eleve_id = ?))", de, vers, vers, de)) > 0;
    }
}
