/*
 * Checks the establishment and porteur lookups, portal rights and groups, person visibility and
 * the supervision probes against the rows loaded by rechargeBase. The business beans are taken
 * from the shared context each time JUnit creates an instance, which it does once per test method.
 * Several calls pass a null porteur to show that they fall back to the code held by
 * PorteurContextHolder. @After clears that code so one test's porteur does not carry over to the
 * next test on the same thread.
 */
package org.valnorex.socle;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.valnorex.socle.api.annuaire.business.EtablissementBusiness;
import org.valnorex.socle.api.annuaire.business.TestBusiness;
import org.valnorex.socle.api.annuaire.dto.EtablissementDto;
import org.valnorex.socle.api.portail.business.DroitGroupePortailBusiness;
import org.valnorex.socle.api.portail.business.PersonnePortailBusiness;
import org.valnorex.socle.api.portail.dto.GroupePortailDto;
import org.valnorex.socle.core.utils.PorteurContextHolder;

/** Etablissements et porteurs, droits et groupes du portail, accessibilite, tests de supervision. */
public class EtablissementEtPortailTest {

    private final EtablissementBusiness etabs = AnnuaireDeTest.bean("etablissementBusiness");

    private final DroitGroupePortailBusiness droits = AnnuaireDeTest.bean("droitGroupePortailBusiness");

    private final PersonnePortailBusiness portail = AnnuaireDeTest.bean("personnePortailBusiness");

    @BeforeClass
    public static void base() throws Exception {
        AnnuaireDeTest.rechargeBase();
    }

    @After
    public void porteurVide() {
        PorteurContextHolder.setPorteur(null);
    }

    @Test
    public void porteursEtEtablissements() throws Exception {
        assertEquals("projet@crif.ent.test", etabs.getPorteurDto("CRIF").getEmailProjet());
        // An unknown porteur code gives null rather than an exception.
        assertNull(etabs.getPorteurDto("XXXX"));
        assertEquals("0130003C", etabs.getEtablissementDto(3L).getUai());
        // The name search ignores letter case: both a lower-case and an upper-case fragment find
        // rows. The other porteur has no matching establishment.
        assertEquals(2, etabs.getEtablissementDtoListParNom("lycee", "CRIF").size());
        assertEquals("Lycee Victor Hugo", etabs.getEtablissementDtoListParNom("LYCEE V", "CRIF").get(0).getNom());
        assertTrue(etabs.getEtablissementDtoListParNom("lycee", "CMED").isEmpty());
        assertEquals(2, etabs.getEtablissementDtoList("CRIF").size());
        // With a null porteur and nothing in the holder, the list is not narrowed to one porteur:
        // 3 rows, against 2 for one porteur.
        assertEquals(3, etabs.getEtablissementDtoList(null).size());
        // From here on, null porteur arguments resolve to the held code. The porteur lookup
        // returns that porteur, and the list shrinks to its one establishment.
        PorteurContextHolder.setPorteur("CMED");
        assertEquals("CMED", etabs.getPorteurDto(null).getNomCourt());
        assertEquals(1, etabs.getEtablissementDtoList(null).size());
    }

    @Test
    public void droitsEtGroupes() throws Exception {
        // As these assertions show, the last argument accepts either an establishment UAI or a
        // porteur code. User 5 gets establishment 1 either way, and nothing for another UAI or the
        // other porteur.
        List<EtablissementDto> parUai = droits.getEtablissementDtoListParUtilisateurId(5L, "UT", "0750001A");
        assertEquals(Long.valueOf(1), parUai.get(0).getEtablissementId());
        assertEquals(1, droits.getEtablissementDtoListParUtilisateurId(5L, "UT", "CRIF").size());
        assertTrue(droits.getEtablissementDtoListParUtilisateurId(5L, "UT", "0750002B").isEmpty());
        assertTrue(droits.getEtablissementDtoListParUtilisateurId(5L, "UT", "CMED").isEmpty());
        List<GroupePortailDto> groupes = droits.getGroupePortailDtoParUtilisateurId(1L, "UT", "CRIF");
        assertEquals(3, groupes.size());
        // The test relies on the order in which the groups come back: the third of the three is
        // group 7.
        assertEquals(Long.valueOf(7), groupes.get(2).getGroupeId());
        assertEquals(1, droits.getGroupePortailDtoParUtilisateurId(13L, "UT", "CRIF").size());
    }

    @Test
    public void accessibilite() throws Exception {
        // Visibility holds both ways between persons 1 and 3, and for a person towards themself.
        // It does not hold towards person 6 or under the other porteur.
        assertTrue(portail.isPersonneAccessible(1L, 3L, "CRIF"));
        assertTrue(portail.isPersonneAccessible(3L, 1L, "CRIF"));
        assertTrue(portail.isPersonneAccessible(1L, 1L, "CRIF"));
        assertFalse(portail.isPersonneAccessible(1L, 6L, "CRIF"));
        assertFalse(portail.isPersonneAccessible(1L, 3L, "CMED"));
        // Person 5 sees person 1 under the other porteur, but not person 2.
        assertTrue(portail.isPersonneAccessible(5L, 1L, "CMED"));
        assertFalse(portail.isPersonneAccessible(5L, 2L, "CMED"));
        PorteurContextHolder.setPorteur("CMED");
        // With the holder set, a null porteur again resolves to the held code.
        assertTrue(portail.isPersonneAccessible(13L, 14L, null));
        assertFalse(portail.isPersonneAccessible(1L, 13L, null));
        assertNotNull(portail.getPersonneDto(13L, null));
        // An unknown person id gives null.
        assertNull(portail.getPersonneDto(999L, null));
    }

    @Test
    public void supervision() {
        TestBusiness annuaire = AnnuaireDeTest.bean("testAnnuaireBusiness");
        org.valnorex.socle.api.admin.business.TestBusiness admin = AnnuaireDeTest.bean("testAdministrationBusiness");
        assertTrue(annuaire.testAnnuaire());
        assertTrue(admin.testAdministration());
        // This data source is built by hand, outside Spring, and points at port 1 so the probe
        // cannot connect. The probe must then answer false instead of throwing.
        DriverManagerDataSource absente = new DriverManagerDataSource();
        absente.setUrl("jdbc:postgresql://127.0.0.1:1/ent");
        assertFalse(new org.valnorex.socle.api.annuaire.business.impl.TestBusinessImpl(absente).testAnnuaire());
    }
}
