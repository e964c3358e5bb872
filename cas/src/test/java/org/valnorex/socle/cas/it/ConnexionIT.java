/*
 * End-to-end tests of the CAS login flows against a running server, driven through Navigateur.
 * Each outcome is checked by validating the ticket from the last redirect at /validate. Each test
 * starts from reloaded sample directory data and an empty GreenMail mailbox, and some tests reach
 * a needed state by running SQL directly on the database. The helpers post forms with the page's
 * lt field and _eventId=submit, tell which page is shown by its form id, spot validation errors in
 * the markup, and read mailed passwords out of the message bodies.
 */
package org.valnorex.socle.cas.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Parcours de connexion (niveau 1 et calculette) à travers l'application CAS lancée par le build, sur les données
 * d'exemple rechargées avant chaque test ; les courriels du serveur arrivent au SMTP de ce test (127.0.0.1:25).
 */
public class ConnexionIT {

  private static final String APP = "http://www.ent.test/app";

  /**
   * Shared by all tests and started once on port 25 of the loopback address; binding that
   * privileged port needs sufficient rights.
   */
  private static GreenMail courrier;

  @BeforeClass
  public static void demarrerSmtp() {
    courrier = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
    courrier.start();
  }

  @AfterClass
  public static void arreterSmtp() {
    courrier.stop();
  }

  @Before
  public void annuaire() throws Exception {
    // Reloading before each test undoes the SQL updates and password changes of the previous test,
    // so test order does not matter; purging the mail means motPasseRecu sees only this test's
    // messages.
    Navigateur.rechargerAnnuaire();
    courrier.purgeEmailFromAllMailboxes();
  }

  private static String enc(String texte) throws IOException {
    return URLEncoder.encode(texte, "UTF-8");
  }

  /** Navigateur qui a soumis le formulaire de connexion du service (porteur CRIF, sauf porteur donné). */
  private static Navigateur connexion(String login, String motPasse, String... porteur) throws IOException {
    Navigateur navigateur = new Navigateur();
    // Navigateur sends this header on every later request of the same navigator, not only on the
    // login.
    if (porteur.length > 0) {
      navigateur.entete("ENT_PORTEUR", porteur[0]);
    }
    navigateur.connecter(APP, login, motPasse);
    return navigateur;
  }

  /** Soumet le formulaire de la page affichée : ses champs lt et _eventId=submit, et les paires nom, valeur. */
  private static void soumettre(Navigateur navigateur, String adresse, String... champs) throws IOException {
    // Copies the four fixed values into an array with room for the extra pairs, then appends the
    // pairs, so lt always comes from the page shown now. Example: one extra pair of two strings
    // gives an array of 6.
    String[] tous = Arrays.copyOf(new String[] {"lt", navigateur.champ("lt"), "_eventId", "submit"}, 4 + champs.length);
    System.arraycopy(champs, 0, tous, 4, champs.length);
    navigateur.post(adresse, tous);
  }

  private static void premiereConnexion(Navigateur navigateur, String motPasse, String courriel, String... accept)
      throws IOException {
    String[] champs = {"password", motPasse, "confirmPassword", motPasse, "courriel", courriel, "confirmCourriel",
        courriel, "question", "Ville de naissance ?", "reponse", "Lyon"};
    // The optional trailing values, usually the pair accept and true, are appended after the fixed
    // fields; without them the charter stays unaccepted.
    String[] tous = Arrays.copyOf(champs, champs.length + accept.length);
    System.arraycopy(accept, 0, tous, champs.length, accept.length);
    soumettre(navigateur, "/login", tous);
  }

  /** Utilisateur du ticket de la dernière redirection (validé par /validate, CAS 1.0), null sans ticket. */
  private static String utilisateur(Navigateur navigateur) throws IOException {
    // No ticket in the last Location header means the flow did not reach the service.
    if (navigateur.ticket() == null) {
      return null;
    }
    // A fresh navigator sends no session cookie; a successful CAS 1.0 reply starts with yes and a
    // newline, followed by the user name.
    String reponse = new Navigateur().get("/validate?service=" + enc(APP) + "&ticket=" + navigateur.ticket());
    assertTrue(reponse, reponse.startsWith("yes\n"));
    // substring(4) drops yes and the newline, and trim removes the trailing line break.
    return reponse.substring(4).trim();
  }

  /** La page affichée est celle du formulaire de cet objet. */
  private static void page(Navigateur navigateur, String formulaire) {
    // The failure message includes the status, Location and body, to show which page came back
    // instead.
    assertTrue(navigateur.statut + " " + navigateur.location + " " + navigateur.corps,
        navigateur.corps.contains("<form id=\"" + formulaire + "\""));
  }

  private static boolean erreurs(Navigateur navigateur) {
    // Relies on error blocks having a class attribute that ends with .errors.
    return navigateur.corps.contains(".errors\">");
  }

  /** Mot de passe du dernier courriel reçu à cette adresse. */
  private static String motPasseRecu(String adresse) {
    MimeMessage[] recus = courrier.getReceivedMessagesForDomain(adresse);
    assertTrue("aucun courriel pour " + adresse, recus.length > 0);
    // Uses the last message received, so the newest mailed password wins over earlier ones.
    String corps = GreenMailUtil.getBody(recus[recus.length - 1]);
    // The password is the run of non-space characters after either of the two label phrases the
    // mail bodies use.
    Matcher m = Pattern.compile("(?:Mot de passe : |est : )(\\S+)").matcher(corps);
    assertTrue(corps, m.find());
    return m.group(1);
  }

  private static void sql(String requete) throws Exception {
    // Opens a new connection as postgres to the ent database for each statement and always closes
    // it.
    Connection connexion = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/ent", "postgres", "");
    try {
      connexion.createStatement().execute(requete);
    } finally {
      connexion.close();
    }
  }

  @Test
  public void prefixesMotsDePasseEtEtatsDesComptes() throws Exception {
    // The expected ids: ordinary logins validate as UT ids, and the admin. prefix on an
    // administrator's login gives an AL id.
    assertEquals("UT1", utilisateur(connexion("eleve.martin", "Eleve-2024")));
    assertEquals("UT3", utilisateur(connexion("prof.durand", "Prof-2024")));
    // A password differing only in case fails. An administrator's bare login with the admin
    // password fails, and so does the prefix on a non-administrator's login.
    assertNull(utilisateur(connexion("prof.durand", "prof-2024")));
    assertEquals("AL7", utilisateur(connexion("admin.dir.moreau", "Admin-2024")));
    assertNull(utilisateur(connexion("dir.moreau", "Admin-2024")));
    assertNull(utilisateur(connexion("admin.prof.durand", "Prof-2024")));
    // le préfixe de la fédération saisi dans le formulaire ne dispense pas du mot de passe
    assertNull(utilisateur(connexion("SHIBBOLETH_eleve.martin", "Mauvais-2024")));
    // A suspended account stays on the login form with errors, while a deleted account gets its
    // own page and no ticket.
    Navigateur suspendu = connexion("eleve.suspendu", "Suspendu-2024");
    page(suspendu, "credentials");
    assertTrue(erreurs(suspendu));
    Navigateur supprime = connexion("prof.supprime", "Supprime-2024");
    assertNull(supprime.ticket());
    assertTrue(supprime.corps, supprime.corps.contains("<title>Compte supprim"));
    // assistance (ASSISTANCE=true) : l'identité de l'assisté, AL s'il est administrateur local, UT sinon
    assertEquals("UT1", utilisateur(connexion("deploi.corresp.roux@eleve.martin", "Corresp-2024")));
    assertEquals("AL7", utilisateur(connexion("deploi.corresp.roux@admin.dir.moreau", "Corresp-2024")));
  }

  @Test
  public void premiereConnexionEtCharte() throws Exception {
    // A new pupil is sent to the first-connection form. The first submission omits accept and must
    // come back with errors; the second adds it and reaches the service, after which the new
    // password works on a fresh login.
    Navigateur eleve = connexion("eleve.nouveau", "Bienvenue1");
    page(eleve, "firstConnexionForm");
    premiereConnexion(eleve, "Lea-2025", "lea.girard@ent.test");
    page(eleve, "firstConnexionForm");
    assertTrue(erreurs(eleve));
    premiereConnexion(eleve, "Lea-2025", "lea.girard@ent.test", "accept", "true");
    assertEquals("UT11", utilisateur(eleve));
    assertEquals("UT11", utilisateur(connexion("eleve.nouveau", "Lea-2025")));

    // un personnel de vie scolaire reçoit son second mot de passe par courriel
    sql("update personne set compte_initialise = false where id = 4");
    // Person 4 was set back to uninitialised just above, so this staff account goes through the
    // first-connection form, and the second password mailed afterwards opens the calculator page.
    Navigateur cpe = connexion("cpe.petit", "Cpe-2024");
    premiereConnexion(cpe, "Petit-2025", "marc.petit@ent.test", "accept", "true");
    assertEquals("UT4", utilisateur(cpe));
    // The calculator page asks for the second password that was mailed after first connection.
    cpe.get("/calculette?service=" + enc(APP));
    soumettre(cpe, "/calculette", "password", motPasseRecu("marc.petit@ent.test"));
    assertEquals("UT4", utilisateur(cpe));

    // This account only has the charter left to accept. Submitting without accept keeps the
    // charter form; with accept the flow reaches the service, and a later login skips the form.
    Navigateur invite = connexion("invite.leroy", "Invite-2024");
    page(invite, "charteConnexionForm");
    soumettre(invite, "/login");
    page(invite, "charteConnexionForm");
    soumettre(invite, "/login", "accept", "true");
    assertEquals("UT6", utilisateur(invite));
    assertEquals("UT6", utilisateur(connexion("invite.leroy", "Invite-2024")));
  }

  @Test
  public void parentActiveSonCompteParLeCodeDeSonEnfant() throws Exception {
    // Parent activation under a carrier header: identity fields first, then a child added by user
    // id. Id 1 is refused with errors, and id 13 is accepted and its name shown.
    Navigateur parent = connexion("parent.garcia", "Activation1", "CMED");
    page(parent, "parentFirstConnexionForm");
    soumettre(parent, "/login", "request", "validInfosParent", "nom", "GARCIA", "prenom", "Ines", "courriel",
        "ines.garcia@ent.test", "confirmCourriel", "ines.garcia@ent.test", "ville", "Marseille", "codePostal", "13001");
    assertFalse(parent.corps, erreurs(parent));
    soumettre(parent, "/login", "request", "addEnfant", "userIdEnfant", "1");
    assertTrue(erreurs(parent));
    soumettre(parent, "/login", "request", "addEnfant", "userIdEnfant", "13");
    assertTrue(parent.corps, parent.corps.contains("Tom GARCIA") && !erreurs(parent));
    // Finishing the parent steps leads to the usual first-connection form.
    soumettre(parent, "/login", "request", "validParent");
    page(parent, "firstConnexionForm");

    // activé : le mot de passe reçu ouvre le compte, qui reste à initialiser
    Navigateur retour = connexion("parent.garcia", motPasseRecu("ines.garcia@ent.test"), "CMED");
    // The password mailed on activation opens the account, but the account still has to complete
    // its first-connection form.
    page(retour, "firstConnexionForm");
    premiereConnexion(retour, "Garcia-2025", "ines.garcia@ent.test", "accept", "true");
    assertEquals("UT14", utilisateur(retour));

    // un parent initialisé sans charte passe aussi par la page parent
    sql("delete from charte where personne_id = 5");
    // Deleting person 5's charter rows just above is enough to send an already initialised parent
    // back to the parent page.
    page(connexion("parent.martin", "Parent-2024"), "parentFirstConnexionForm");
  }

  @Test
  public void nouveauMotDePasseApresReinitialisationOuOubli() throws Exception {
    // An account flagged as reset lands on the renewal form. A mismatched confirmation keeps the
    // form; matching values reach the service and replace the old password.
    Navigateur prof = connexion("prof.lambert", "Reinit-2024");
    page(prof, "renewPasswordForm");
    soumettre(prof, "/login", "password", "Lambert-2025", "confirmPassword", "Lambert-2026");
    page(prof, "renewPasswordForm");
    soumettre(prof, "/login", "password", "Lambert-2025", "confirmPassword", "Lambert-2025");
    assertEquals("UT12", utilisateur(prof));
    assertEquals("UT12", utilisateur(connexion("prof.lambert", "Lambert-2025")));

    Navigateur emma = new Navigateur();
    emma.get("/login?service=" + enc(APP));
    // The forgotten-password flow is entered with the lt value from the login page and the
    // passwordForgotten event.
    emma.get("/login?lt=" + emma.champ("lt") + "&_eventId=passwordForgotten");
    page(emma, "passwordForgottenForm");
    // A wrong e-mail for the login gives errors. The right one sends a mail whose password leads
    // to the renewal form, and afterwards the original password no longer works.
    soumettre(emma, "/login", "login", "eleve.emma", "courriel", "lucas.martin@ent.test");
    assertTrue(erreurs(emma));
    soumettre(emma, "/login", "login", "eleve.emma", "courriel", "emma.martin@ent.test");
    assertTrue(emma.corps, emma.corps.contains("<title>Mot de passe envoy"));
    Navigateur retour = connexion("eleve.emma", motPasseRecu("emma.martin@ent.test"));
    page(retour, "renewPasswordForm");
    soumettre(retour, "/login", "password", "Emma-2025", "confirmPassword", "Emma-2025");
    assertEquals("UT2", utilisateur(retour));
    assertNull(utilisateur(connexion("eleve.emma", "Eleve-2024")));

    // le courriel ne part pas : l'ancien mot de passe reste et la page ne le dit pas envoyé
    sql("update personne set email = 'emma@ent.test,lucas@ent.test' where id = 2");
    // Person 2's e-mail column now holds two addresses. The typed value matches it, but the mail
    // does not go out, so the page must not say it was sent and the password chosen earlier still
    // works.
    Navigateur echec = new Navigateur();
    echec.get("/login?service=" + enc(APP));
    echec.get("/login?lt=" + echec.champ("lt") + "&_eventId=passwordForgotten");
    soumettre(echec, "/login", "login", "eleve.emma", "courriel", "emma@ent.test,lucas@ent.test");
    assertFalse(echec.corps, echec.corps.contains("<title>Mot de passe envoy"));
    assertEquals("UT2", utilisateur(connexion("eleve.emma", "Emma-2025")));
  }

  @Test
  public void correspondantDeploiementEtFederation() throws Exception {
    // A deployment correspondent must pick an establishment code. An empty code keeps the deploy
    // form; a filled one redirects to the service with codeRneCd appended, and portal validation
    // then names a CD user built from that code.
    Navigateur correspondant = connexion("deploi.corresp.roux", "Corresp-2024");
    page(correspondant, "deployForm");
    soumettre(correspondant, "/login", "codeRne", "");
    page(correspondant, "deployForm");
    soumettre(correspondant, "/login", "codeRne", "0750002B");
    assertTrue(correspondant.location, correspondant.location.endsWith("&codeRneCd=0750002B"));
    String portail = new Navigateur().get("/portalValidate?service=" + enc(APP) + "&ticket=" + correspondant.ticket()
        + "&codeRneCd=0750002B");
    assertTrue(portail, portail.contains("<cas:user>CD0750002B,"));

    // Each row holds the login, the chosen action and the expected user. The administrator
    // choosing Oui gets AL and the non-administrator choosing Non gets UT; the other two
    // combinations get no ticket and fall back to the login form.
    String[][] federes = {{"dir.moreau", "Oui", "AL7"}, {"dir.moreau", "Non", null}, {"eleve.martin", "Non", "UT1"},
        {"eleve.martin", "Oui", null}};
    for (String[] federe : federes) {
      Navigateur navigateur = new Navigateur();
      // The federation prefix in the login parameter of a GET leads to the profile choice; typed
      // into the login form, the same prefix still needs the right password.
      navigateur.get("/login?login=SHIBBOLETH_" + federe[0] + "&service=" + enc(APP));
      page(navigateur, "adminSelectProfileForm");
      // Posts back the login value rendered in the page's hidden field.
      soumettre(navigateur, "/login", "login", navigateur.champ("login"), "action", federe[1]);
      assertEquals(federe[0] + " " + federe[1], federe[2], utilisateur(navigateur));
      if (federe[2] == null) {
        page(navigateur, "credentials");
      }
    }
  }

  @Test
  public void calculetteLaissePasserLEleveEtCompteLesEchecs() throws Exception {
    // A pupil passes the calculator page without a second password.
    Navigateur eleve = connexion("eleve.martin", "Eleve-2024");
    eleve.get("/calculette?service=" + enc(APP));
    assertEquals("UT1", utilisateur(eleve));

    Navigateur prof = connexion("prof.durand", "Prof-2024");
    prof.get("/calculette?service=" + enc(APP));
    // Under the default carrier, a teacher sees a read-only field and a failure counter at 0. A
    // wrong code sent with an extra username field raises the counter to 1 with errors, and the
    // right code then validates as the teacher's own id.
    assertTrue(prof.corps, prof.corps.contains("readonly") && prof.corps.contains("echecs\">0<"));
    soumettre(prof, "/calculette", "password", "000000", "username", "AL7");
    assertTrue(prof.corps, prof.corps.contains("echecs\">1<") && erreurs(prof));
    soumettre(prof, "/calculette", "password", "246810");
    assertEquals("UT3", utilisateur(prof));

    // porteur CMED : champ texte
    sql("insert into profil (personne_id, etablissement_id, profil) values (3, 3, 'PROFIL_ENSEIGNANT')");
    prof.entete("ENT_PORTEUR", "CMED").get("/calculette?service=" + enc(APP));
    assertTrue(prof.corps, prof.corps.contains("name=\"password\"") && !prof.corps.contains("readonly"));
    // After the profile row added above, the carrier header makes the field editable. Three wrong
    // codes must show a counter of 3, the blocked marker and no password field.
    for (int i = 0; i < 3; i++) {
      soumettre(prof, "/calculette", "password", "000000");
    }
    assertTrue(prof.corps, prof.corps.contains("echecs\">3<") && prof.corps.contains("id=\"bloque\""));
    assertFalse(prof.corps.contains("name=\"password\""));

    // With a second password stored, the staff account opens the calculator with it.
    Navigateur cpe = connexion("cpe.petit", "Cpe-2024");
    cpe.get("/calculette?service=" + enc(APP));
    soumettre(cpe, "/calculette", "password", "135790");
    assertEquals("UT4", utilisateur(cpe));

    // un second mot de passe non saisi, ou jamais enregistré, ne laisse pas passer
    Navigateur sansSaisie = connexion("cpe.petit", "Cpe-2024");
    sansSaisie.get("/calculette?service=" + enc(APP));
    // Posting no password must not produce a ticket, and neither must a correct code once the
    // stored second password has been set to null.
    soumettre(sansSaisie, "/calculette");
    assertNull(utilisateur(sansSaisie));
    sql("update personne set second_password = null where id = 4");
    Navigateur sansSecond = connexion("cpe.petit", "Cpe-2024");
    sansSecond.get("/calculette?service=" + enc(APP));
    soumettre(sansSecond, "/calculette", "password", "135790");
    assertNull(utilisateur(sansSecond));

    // sans session de niveau 1 : connexion de niveau 1 d'abord, qui revient à la calculette
    Navigateur inconnu = new Navigateur();
    inconnu.get("/calculette?service=" + enc(APP));
    // Without a level-1 session, the calculator redirects to /login with a URL-encoded service
    // that points back to the calculator.
    assertTrue(inconnu.location, inconnu.location.contains("/login?service=" + enc(Navigateur.CAS + "/calculette?service=")));
  }
}
