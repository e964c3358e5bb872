/*
 * Checks the person business on the reloaded rows: login lookup, per-porteur profiles, local
 * administration and porteur access, charter acceptance, and the connection, suspension, deletion
 * and account-state fields. @After clears the thread's porteur, because profilsDuPorteur sets one
 * and later null-porteur calls would otherwise resolve to it.
 */
package org.valnorex.socle;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.valnorex.socle.api.annuaire.business.PersonneBusiness;
import org.valnorex.socle.api.annuaire.dto.PersonneDto;
import org.valnorex.socle.api.annuaire.util.ProfilEnum;
import org.valnorex.socle.core.utils.CryptageUtils;
import org.valnorex.socle.core.utils.PorteurContextHolder;

/** Personnes : connexion, profils par porteur, charte, dates et etats des comptes. */
public class PersonneBusinessTest {

    private final PersonneBusiness personnes = AnnuaireDeTest.bean("personneBusiness");

    @BeforeClass
    public static void base() throws Exception {
        AnnuaireDeTest.rechargeBase();
    }

    @After
    public void porteurVide() {
        PorteurContextHolder.setPorteur(null);
    }

    @Test
    public void connexionParLogin() throws Exception {
        PersonneDto p = personnes.getInfoConnectionPersonneFromLogin("eleve.martin");
        assertEquals(Long.valueOf(1), p.getPersonneId());
        // The stored password comes back unchanged. For this account it equals CryptageUtils.md5
        // of a clear value; for the next account it is the clear text itself.
        assertEquals(CryptageUtils.md5("Eleve-2024"), p.getMotPasse());
        assertEquals("Prof-2024", personnes.getInfoConnectionPersonneFromLogin("prof.durand").getMotPasse());
        // An unknown login gives null.
        assertNull(personnes.getInfoConnectionPersonneFromLogin("inconnu"));
    }

    @Test
    public void profilsDuPorteur() throws Exception {
        PersonneDto p = personnes.getPersonneDto(1L, "CRIF");
        assertTrue(p.isProfilEtab(ProfilEnum.PROFIL_ELEVE, 1L));
        assertFalse(p.isProfilEtab(ProfilEnum.PROFIL_ELEVE, 2L));
        // A null establishment id asks about any establishment, so the pupil profile held at
        // establishment 1 is enough.
        assertTrue(p.isProfilEtab(ProfilEnum.PROFIL_ELEVE, null));
        assertFalse(p.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_ENSEIGNANT));
        assertEquals("0750001A", p.getEtablissementDto().getUai());
        // Profiles belong to a porteur: the same person under the other porteur has no pupil
        // profile.
        assertFalse(personnes.getPersonneDto(1L, "CMED").isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_ELEVE));
        assertNull(personnes.getPersonneDto(999L, "CRIF"));
        // Person 5 gets an establishment DTO whose id is null, rather than a null DTO.
        assertNull(personnes.getPersonneDto(5L, "CRIF").getEtablissementDto().getEtablissementId());
        PorteurContextHolder.setPorteur("CMED");
        assertTrue(personnes.getPersonneDto(13L, null).isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_ELEVE));
        // With the holder set to the other porteur, person 1 loses the pupil profile, while person
        // 13 has it.
        assertFalse(personnes.getPersonneDto(1L, null).isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_ELEVE));
    }

    @Test
    public void administrateurEtPorteur() throws Exception {
        assertTrue(personnes.isAdministrateurLocal(7L, "CRIF"));
        assertFalse(personnes.isAdministrateurLocal(7L, "CMED"));
        assertFalse(personnes.isAdministrateurLocal(3L, "CRIF"));
        // Being a local administrator shows as the administrator profile, checked here with a null
        // establishment.
        assertTrue(personnes.getPersonneDto(7L, "CRIF").isProfilEtab(ProfilEnum.PROFIL_UTILISATEUR_ADMINISTRATEUR, null));
        assertTrue(personnes.isPersonneAutoriseeSurPorteur(1L, "UT", "CRIF"));
        assertFalse(personnes.isPersonneAutoriseeSurPorteur(1L, "UT", "CMED"));
        // Person 8 is refused even under the porteur that accepts person 1.
        assertFalse(personnes.isPersonneAutoriseeSurPorteur(8L, "UT", "CRIF"));
    }

    @Test
    public void charte() throws Exception {
        assertFalse(personnes.isCharteAccepte(6L, "CRIF"));
        // The call is made twice so that a repeated acceptance must not fail. The flag then holds
        // for this porteur only.
        personnes.accepteCharte(6L, "CRIF");
        personnes.accepteCharte(6L, "CRIF");
        assertTrue(personnes.isCharteAccepte(6L, "CRIF"));
        assertFalse(personnes.isCharteAccepte(6L, "CMED"));
    }

    @Test
    public void datesEtEtats() throws Exception {
        assertNull(personnes.getPersonneDto(1L, "CRIF").getDateConnexion());
        // Even with a null date argument, a connection date gets stored, as the non-null read that
        // follows shows.
        personnes.majDateConnexionPersonneId(1L, null);
        assertNotNull(personnes.getPersonneDto(1L, "CRIF").getDateConnexion());
        // Suspension, deletion, initialisation and reset are each read from a different person set
        // up in that state.
        assertNotNull(personnes.getPersonneDto(9L, "CRIF").getDateSuspension());
        assertNotNull(personnes.getPersonneDto(10L, "CRIF").getDateSuppression());
        assertFalse(personnes.getPersonneDto(11L, "CRIF").isCompteInitialise());
        assertTrue(personnes.getPersonneDto(12L, "CRIF").isMotPasseReinitialise());
        assertNotNull(personnes.getPersonneDto(1L, "CRIF").getDateNaissance());
        // The generated secondary password must be exactly six digits.
        assertTrue(personnes.genereMotDePasseSecondaire().matches("[0-9]{6}"));
    }
}
