/*
 * Exercises the staff business and the function checks of the schooling-group business on the
 * reloaded rows. personnelEtEchecs reads and updates a staff member's second password and failure
 * counter. It then shows that the same update aimed at a pupil's id is refused. classesEnseignant
 * reads a teacher's classes by ids and by UAI. fonctions compares which establishment and role
 * checks hold for person 4 with a director and a teacher.
 */
package org.valnorex.socle;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.valnorex.socle.api.annuaire.business.GroupeScolariteBusiness;
import org.valnorex.socle.api.annuaire.business.PersEducNatBusiness;
import org.valnorex.socle.api.annuaire.dto.ClasseDto;
import org.valnorex.socle.api.annuaire.dto.PersEducNatDto;
import org.valnorex.socle.api.annuaire.util.ProfilEnum;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;

/** Personnels : second mot de passe, echecs, classes des enseignants, etablissements et fonctions. */
public class PersEducNatEtFonctionsTest {

    /**
     * These function codes are asked together in one call below, which is true when the person
     * holds at least one of them for the given establishments.
     */
    private static final List<String> FONCTIONS = asList("DIR", "EDU", "CTR", "CPD", "COR", "SUR", "AED", "ADF", "COL");

    private final PersEducNatBusiness pen = AnnuaireDeTest.bean("persEducNatBusiness");

    private final GroupeScolariteBusiness groupes = AnnuaireDeTest.bean("groupeScolariteBusiness");

    @BeforeClass
    public static void base() throws Exception {
        AnnuaireDeTest.rechargeBase();
    }

    @Test
    public void personnelEtEchecs() throws Exception {
        assertTrue(pen.isPersEducNat(3L));
        assertFalse(pen.isPersEducNat(1L));
        // Person 1 is not staff, so the staff DTO is null rather than an exception.
        assertNull(pen.getPersEducNatDto(1L, "CRIF"));
        assertTrue(pen.getPersEducNatDto(3L, "CRIF").isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_ENSEIGNANT));
        PersEducNatDto cpe = pen.getPersEducNatDtoParId(4L);
        assertEquals("135790", cpe.getSecondPassword());
        assertEquals(0, cpe.getNombreIdentificationKO());
        // Both fields are written. Re-reading by id gives 2 and the new value, so
        // majPersEducNatDto persists both.
        cpe.setNombreIdentificationKO(2);
        cpe.setSecondPassword("111111");
        pen.majPersEducNatDto(cpe);
        assertEquals(2, pen.getPersEducNatDtoParId(4L).getNombreIdentificationKO());
        assertEquals("111111", pen.getPersEducNatDtoParId(4L).getSecondPassword());
        // Pointing the same DTO at person 1, who is not staff, makes the update fail with a
        // ServiceFonctionnelleException whose message contains PERS_EDUC_NAT.
        cpe.setPersonneId(1L);
        try {
            pen.majPersEducNatDto(cpe);
            fail("un eleve n'est pas un personnel");
        } catch (ServiceFonctionnelleException e) {
            assertTrue(e.getMessage().contains("PERS_EDUC_NAT"));
        }
    }

    @Test
    public void classesEnseignant() throws Exception {
        // The two flags change the result: with true,false the two classes come back, the first
        // having code 2NDE1 and id 1. With false,false there are none, and establishment 2 gives
        // none either.
        List<ClasseDto> classes = pen.getClasseDtoListParEnseignantIdEtablissementId(3L, 1L, true, false);
        assertEquals(2, classes.size());
        assertEquals("2NDE1", classes.get(0).getCode());
        assertEquals(Long.valueOf(1), classes.get(0).getClasseId());
        assertTrue(pen.getClasseDtoListParEnseignantIdEtablissementId(3L, 1L, false, false).isEmpty());
        assertTrue(pen.getClasseDtoListParEnseignantIdEtablissementId(3L, 2L, true, false).isEmpty());
        // Looking up by the establishment's UAI finds the same two classes.
        assertEquals(2, pen.getClassesParEnseignant(3L, "0750001A").size());
        assertEquals("1ES1", pen.getClassesParEnseignant(12L, "0750002B").get(0).getCode());
    }

    @Test
    public void fonctions() throws Exception {
        assertEquals(Long.valueOf(1),
                groupes.getEtablissementDtoListParUtilisateurId(4L, "UT", "CRIF").get(0).getEtablissementId());
        // Under the other porteur, person 4 has no establishment.
        assertTrue(groupes.getEtablissementDtoListParUtilisateurId(4L, "UT", "CMED").isEmpty());
        List<Long> etab1 = Collections.singletonList(1L);
        // Person 4 is life-school staff only for establishment 1 under the first porteur. Changing
        // either the establishment or the porteur gives false.
        assertTrue(groupes.isPersonnelVieScolaire(4L, etab1, "CRIF"));
        assertFalse(groupes.isPersonnelVieScolaire(4L, Collections.singletonList(2L), "CRIF"));
        assertFalse(groupes.isPersonnelVieScolaire(4L, etab1, "CMED"));
        assertFalse(groupes.isPersonnelDeDirection(4L, etab1, "CRIF"));
        // Person 7 is management staff, where person 4 is not.
        assertTrue(groupes.isPersonnelDeDirection(7L, etab1, "CRIF"));
        // A single assertFalse over an || chain: it fails if any of the seven other role checks is
        // true for person 4.
        assertFalse(groupes.isChefTravaux(4L, etab1, "CRIF") || groupes.isCoordinnateurPedagogique(4L, etab1, "CRIF")
                || groupes.isCoordonnateurPedagogiqueCfa(4L, etab1, "CRIF") || groupes.isPersonnelSurveillance(4L, etab1, "CRIF")
                || groupes.isAssistantEducation(4L, etab1, "CRIF") || groupes.isPersonnelAdministratif(4L, etab1, "CRIF")
                || groupes.isPersonnelCollectivite(4L, etab1, "CRIF"));
        assertTrue(groupes.isUneDesFonctionsPresentPouPersonne(4L, etab1, FONCTIONS, false));
        assertFalse(groupes.isUneDesFonctionsPresentPouPersonne(3L, etab1, FONCTIONS, false));
        // With an empty establishment list, the last flag alone turns the answer from false to
        // true.
        assertFalse(groupes.isUneDesFonctionsPresentPouPersonne(4L, Collections.<Long>emptyList(), FONCTIONS, false));
        assertTrue(groupes.isUneDesFonctionsPresentPouPersonne(4L, Collections.<Long>emptyList(), FONCTIONS, true));
    }
}
