/*
 * Tests parents, pupils, parent–pupil links and other persons on the database, which is loaded
 * once for the class. Writes made by one test stay visible to the tests that run after it. In
 * enfantsEtValidation the steps depend on their order. Validating a link raises the selected
 * children from one to two. The parent is then attached to the pupil's groups, and the new group
 * is read back through the portal rights bean. Validating a link that does not exist is refused.
 */
package org.valnorex.socle;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.valnorex.socle.api.annuaire.business.AutreBusiness;
import org.valnorex.socle.api.annuaire.business.EleveBusiness;
import org.valnorex.socle.api.annuaire.business.GroupeScolariteBusiness;
import org.valnorex.socle.api.annuaire.business.PersRelationBusiness;
import org.valnorex.socle.api.annuaire.dto.AutreDto;
import org.valnorex.socle.api.annuaire.dto.EleveDto;
import org.valnorex.socle.api.annuaire.dto.PersRelationDto;
import org.valnorex.socle.api.portail.business.DroitGroupePortailBusiness;
import org.valnorex.socle.api.portail.dto.GroupePortailDto;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;

/** Parents, eleves, liens et rattachement aux groupes ; autres personnes. */
public class RelationsParentEleveTest {

    private final PersRelationBusiness parents = AnnuaireDeTest.bean("persRelationBusiness");

    private final EleveBusiness eleves = AnnuaireDeTest.bean("eleveBusiness");

    private final GroupeScolariteBusiness groupes = AnnuaireDeTest.bean("groupeScolariteBusiness");

    private final AutreBusiness autres = AnnuaireDeTest.bean("autreBusiness");

    @BeforeClass
    public static void base() throws Exception {
        AnnuaireDeTest.rechargeBase();
    }

    @Test
    public void parent() throws Exception {
        PersRelationDto parent = parents.getPersRelationDto(5L);
        assertEquals("75011", parent.getCodePostalPersonnelle());
        assertEquals("0600000001", parent.getTelephonePortable());
        // Person 1 is not a parent, so the parent DTO is null.
        assertNull(parents.getPersRelationDto(1L));
        // The name search ignores letter case: arguments in mixed case still find parent 5.
        // Another name pair finds no one.
        assertEquals(Long.valueOf(5), parents.getPersRelationParNomPrenom("martin", "SOPHIE").get(0).getPersonneId());
        assertTrue(parents.getPersRelationParNomPrenom("MARTIN", "Lucas").isEmpty());
        assertEquals(Long.valueOf(5), parents.getParentListParEleve(2L).get(0).getPersonneId());
        parent.setVillePersonnelle("Lyon");
        // majPersRelationDto persists the town and the password. Both are read back exactly as
        // they were set.
        parent.setMotPasse("Nouveau-1");
        parents.majPersRelationDto(parent);
        assertEquals("Lyon", parents.getPersRelationDto(5L).getVillePersonnelle());
        assertEquals("Nouveau-1", parents.getPersRelationDto(5L).getMotPasse());
    }

    @Test
    public void enfantsEtValidation() throws Exception {
        assertEquals(2, eleves.getEleveDtoListParParent(5L, "CRIF").size());
        // At first only one of the two links is validated. Validating pupil 2 brings the selected
        // list to 2.
        assertEquals(1, eleves.getEleveDtoSelectionneListParParent(5L, "CRIF").size());
        assertTrue(eleves.getEleveDtoListParParent(5L, "CMED").isEmpty());
        parents.majLienPersonneEleveValideByEleveIdPersonneId(5L, 2L, true);
        assertEquals(2, eleves.getEleveDtoSelectionneListParParent(5L, "CRIF").size());
        groupes.rattacheParentGroupesApresValidation(5L, 2L, "CRIF");
        DroitGroupePortailBusiness droits = AnnuaireDeTest.bean("droitGroupePortailBusiness");
        // After the attachment, the parent's third portal group is group 4.
        List<GroupePortailDto> groupesParent = droits.getGroupePortailDtoParUtilisateurId(5L, "UT", "CRIF");
        assertEquals(Long.valueOf(4), groupesParent.get(2).getGroupeId());
        try {
            // Pupil 13 has no link with parent 5, so validation throws a message containing "Aucun
            // lien".
            parents.majLienPersonneEleveValideByEleveIdPersonneId(5L, 13L, true);
            fail("pas de lien");
        } catch (ServiceFonctionnelleException e) {
            assertTrue(e.getMessage().contains("Aucun lien"));
        }
    }

    @Test
    public void eleveEtClasses() throws Exception {
        // Person 5 is a parent, not a pupil, so the pupil DTO is null.
        assertNull(eleves.getEleveDto(5L));
        EleveDto eleve = eleves.getEleveDto(11L);
        eleve.setCompteInitialise(true);
        eleve.setEmail("lea@ent.test");
        eleves.majEleveDto(eleve);
        assertTrue(eleves.getEleveDto(11L).isCompteInitialise());
        assertEquals("2NDE1", eleves.getClasseDtoListParEleveIdEtablissementId(1L, 1L).get(0).getCode());
        assertTrue(eleves.getClasseDtoListParEleveIdEtablissementId(1L, 2L).isEmpty());
        // With the third argument null, the two pupils of class 1 come back in usage-name order.
        List<EleveDto> classe = eleves.getEleveListParClasse(1L, 1L, null);
        assertEquals("FAURE", classe.get(0).getNomUsage());
        assertEquals("MARTIN", classe.get(1).getNomUsage());
        assertTrue(eleves.getEleveListParClasse(1L, 2L, null).isEmpty());
    }

    @Test
    public void autres() throws Exception {
        AutreDto invite = autres.getAutreDtoParId(6L);
        assertNull(autres.getAutreDtoParId(1L));
        invite.setMotPasseReinitialise(true);
        autres.majAutreDto(invite);
        assertTrue(autres.getAutreDtoParId(6L).isMotPasseReinitialise());
        assertEquals(Long.valueOf(1), autres.getEtablissementListParIdAutre(5L).get(0));
        // An id with no such person gives null, not an empty list.
        assertNull(autres.getEtablissementListParIdAutre(8L));
    }
}
