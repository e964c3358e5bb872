/*
 * Integration tests that log users in, obtain service tickets and submit them to each validation
 * URL of the CAS application, checking the XML each view renders. connecte logs a user in to APP
 * and insists on a ticket. valider asks that session for a fresh ticket for a given service and
 * sends it from a new Navigateur instance. The tests cover the attributes of each view and the
 * per-host differences of the ENT view. They also cover establishment and profile passed as
 * parameters, several user types, isolation between CNS validations and concurrent validations of
 * two users.
 */
package org.valnorex.socle.cas.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Validation des tickets de service par les vues de l'ENT, à travers l'application CAS lancée par le build. */
public class ValidationIT {

  /**
   * Service URL that most logins and tickets are issued for.
   */
  private static final String APP = "http://www.ent.test/app";

  @BeforeClass
  public static void annuaire() throws Exception {
    // Reloads the directory data once, before any login in this class.
    Navigateur.rechargerAnnuaire();
  }

  /**
   * Fails at once when the login yields no ticket, so later assertions never run on a session that
   * did not authenticate.
   */
  private static Navigateur connecte(String login, String motPasse) throws IOException {
    Navigateur navigateur = new Navigateur();
    navigateur.connecter(APP, login, motPasse);
    assertNotNull(login + " n'a pas reçu de ticket", navigateur.ticket());
    return navigateur;
  }

  /** Valide un nouveau ticket de la session du navigateur pour le service, à l'adresse donnée. */
  private static String valider(Navigateur navigateur, String adresse, String service, String suite) throws IOException {
    // A new ticket is requested for every validation. The service is URL-encoded into the query,
    // and suite is appended raw, so it must start with "&" or be empty.
    String ticket = navigateur.ticketPour(service);
    return new Navigateur().get(adresse + "?service=" + URLEncoder.encode(service, "UTF-8") + "&ticket=" + ticket + suite);
  }

  @Test
  public void chaqueAdresseDeValidationRepondParSaVue() throws Exception {
    Navigateur eleve = connecte("eleve.martin", "Eleve-2024");

    // The same pupil session is validated against each view in turn, and each view renders its own
    // attribute set.
    String ent = valider(eleve, "/serviceValidate", APP, "");
    assertTrue(ent, ent.contains("<cas:user>UT1</cas:user>"));
    assertTrue(ent, ent.contains("<cas:ENTPersonProfils>National_1</cas:ENTPersonProfils>"));
    assertTrue(ent, ent.contains("<cas:Nom>MARTIN</cas:Nom>"));
    assertTrue(ent, ent.contains("<cas:classe>1$2NDE1</cas:classe>"));

    String portail = valider(eleve, "/portalValidate", APP, "");
    assertTrue(portail, portail.contains("<cas:user>UT1</cas:user>"));
    assertTrue(portail, portail.contains("<cas:uid>1</cas:uid>"));

    String catalogue = valider(eleve, "/catalogueValidate", APP, "");
    assertTrue(catalogue, catalogue.contains("<cas:ENTPersonProfils>ENTEleve</cas:ENTPersonProfils>"));

    String cns = valider(eleve, "/cnsValidate", APP, "");
    assertTrue(cns, cns.contains("<cas:ENTEleveClasses>1$2NDE1</cas:ENTEleveClasses>"));

    // The service URL here carries its own service and code parameters. Encoding keeps its "?" and
    // "&" inside the outer service value, and the resources view echoes them as SERVICE and CODE.
    String ressources = valider(eleve, "/cnsRessourcesValidate", APP + "?service=atlas&code=6301", "");
    assertTrue(ressources, ressources.contains("<cns:SERVICE>atlas</cns:SERVICE>"));
    assertTrue(ressources, ressources.contains("<cns:CODE>6301</cns:CODE>"));

    // SAML validation takes the ticket inside a SOAP body rather than as a query parameter, with
    // TARGET naming the service.
    String ticket = eleve.ticketPour(APP);
    Navigateur soap = new Navigateur();
    soap.postXml("/samlValidate?TARGET=" + URLEncoder.encode(APP, "UTF-8"), "<SOAP-ENV:Envelope"
        + " xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Header/><SOAP-ENV:Body>"
        + "<samlp:Request xmlns:samlp=\"urn:oasis:names:tc:SAML:1.0:protocol\" MajorVersion=\"1\" MinorVersion=\"1\""
        + " RequestID=\"_1\" IssueInstant=\"2026-01-01T00:00:00Z\"><samlp:AssertionArtifact>" + ticket
        + "</samlp:AssertionArtifact></samlp:Request></SOAP-ENV:Body></SOAP-ENV:Envelope>");
    // corps holds the body of the last response.
    assertTrue(soap.corps, soap.corps.contains("samlp:Success"));
    assertTrue(soap.corps, soap.corps.contains("<NameIdentifier>UT1</NameIdentifier>"));
    assertTrue(soap.corps, soap.corps.contains("<AttributeValue>14/03/2008</AttributeValue>"));

    Navigateur enseignant = connecte("prof.durand", "Prof-2024");
    // The Euler view answers ok with class data for the teacher, but resultcode error for the
    // pupil.
    String euler = valider(enseignant, "/eulerValidate", APP, "");
    assertTrue(euler, euler.contains("<resultcode>ok</resultcode>"));
    assertTrue(euler, euler.contains("<classe etab=\"0750001A\" nom=\"TS2\">"));
    String eulerEleve = valider(eleve, "/eulerValidate", APP, "");
    assertTrue(eulerEleve, eulerEleve.contains("<resultcode>error</resultcode>"));
  }

  @Test
  public void laVueEntDistingueLesHotesDesServices() throws Exception {
    Navigateur enseignant = connecte("prof.durand", "Prof-2024");
    // The same /serviceValidate URL gives different attributes depending on the service host. The
    // euler host gets a different profile, and the lesite host gets the UAI without classes. The
    // esidoc host gets a different user value and no uid, and any other host gets National_3 with
    // a FRANCE5 block.
    String euler = valider(enseignant, "/serviceValidate", "http://euler.ac-versailles.fr/e", "");
    assertTrue(euler, euler.contains("<cas:ENTPersonProfils>ENTAuxEnseignant</cas:ENTPersonProfils>"));
    assertTrue(euler, euler.contains("<cas:classe>1$TS2</cas:classe>"));

    String lesite = valider(enseignant, "/serviceValidate", "http://www.lesite.tv/v", "");
    assertTrue(lesite, lesite.contains("<cas:ENTStructureUAI>0750001A</cas:ENTStructureUAI>"));
    assertFalse(lesite, lesite.contains("<cas:classes>"));

    String esidoc = valider(enseignant, "/serviceValidate", "http://cdi.esidoc.fr/d", "");
    assertTrue(esidoc, esidoc.contains("<cas:user>3</cas:user>"));
    assertFalse(esidoc, esidoc.contains("<cas:uid>"));

    String autre = valider(enseignant, "/serviceValidate", APP, "");
    assertTrue(autre, autre.contains("<cas:ENTPersonProfils>National_3</cas:ENTPersonProfils>"));
    assertTrue(autre, autre.contains("<cas:FRANCE5>"));
  }

  @Test
  public void etablissementEtProfilDonnesParLeFormulaire() throws Exception {
    Navigateur enseignant = connecte("prof.durand", "Prof-2024");
    // codeRneEnt and profilEnt on the validation request select the establishment and profile.
    // Given National_6, the view reports ENTAuxNonEnsEtab; without them it computes
    // ENTAuxEnseignant.
    String choisi = valider(enseignant, "/catalogueValidate", APP, "&codeRneEnt=0750001A&profilEnt=National_6");
    assertTrue(choisi, choisi.contains("<cas:ENTPersonStructRattachRNE>0750001A</cas:ENTPersonStructRattachRNE>"));
    assertTrue(choisi, choisi.contains("<cas:ENTPersonProfils>ENTAuxNonEnsEtab</cas:ENTPersonProfils>"));
    String calcule = valider(enseignant, "/catalogueValidate", APP, "");
    assertTrue(calcule, calcule.contains("<cas:ENTPersonProfils>ENTAuxEnseignant</cas:ENTPersonProfils>"));
  }

  @Test
  public void typesDUtilisateur() throws Exception {
    Navigateur administrateur = connecte("admin.dir.moreau", "Admin-2024");
    String ent = valider(administrateur, "/serviceValidate", APP, "");
    assertTrue(ent, ent.contains("<cas:user>AL7</cas:user>"));
    assertTrue(ent, ent.contains("<cas:ENTPersonProfils>National_6</cas:ENTPersonProfils>"));

    // portalValidate is called with a codeRneCd parameter and still returns the same user value.
    String portail = valider(administrateur, "/portalValidate", APP, "&codeRneCd=0750001A");
    assertTrue(portail, portail.contains("<cas:user>AL7</cas:user>"));

    // eleve.garcia logs in under the CMED carrier, but the ticket is validated without that
    // header. The result is a success that carries no user element.
    Navigateur autrePorteur = new Navigateur().entete("ENT_PORTEUR", "CMED");
    autrePorteur.connecter(APP, "eleve.garcia", "Garcia-2024");
    String sansProfilAccepte = new Navigateur().get("/serviceValidate?service=" + URLEncoder.encode(APP, "UTF-8")
        + "&ticket=" + autrePorteur.ticket());
    assertTrue(sansProfilAccepte, sansProfilAccepte.contains("<cas:authenticationSuccess>"));
    assertFalse(sansProfilAccepte, sansProfilAccepte.contains("<cas:user>"));

    Navigateur refuse = new Navigateur();
    // dir.moreau is refused: the login page still answers 200 but issues no ticket.
    refuse.connecter(APP, "dir.moreau", "Admin-2024");
    assertEquals(200, refuse.statut);
    assertEquals(null, refuse.ticket());
  }

  @Test
  public void lesVuesCnsNeGardentRienDUneValidationALAutre() throws Exception {
    Navigateur eleve = connecte("eleve.martin", "Eleve-2024");
    for (String adresse : new String[] {"/cnsValidate", "/cnsRessourcesValidate"}) {
      // Both CNS views are checked the same way. The pupil's own establishment yields the class;
      // another establishment must show that code and never the class from the previous
      // validation.
      assertTrue(valider(eleve, adresse, APP, "&codeRneEnt=0750001A").contains("1$2NDE1"));
      // établissement donné qui n'est pas celui de l'élève : pas la classe de la validation précédente
      String autreEtablissement = valider(eleve, adresse, APP, "&codeRneEnt=0750002B");
      assertTrue(autreEtablissement, autreEtablissement.contains(">0750002B<") && !autreEtablissement.contains("2NDE1"));
    }

    // le correspondant de déploiement (CD) n'a pas de fiche : réponse vide, pas celle de l'élève
    Navigateur correspondant = new Navigateur();
    correspondant.connecter(APP, "deploi.corresp.roux", "Corresp-2024");
    // Submits the establishment choice as a second login form post, reusing the lt value read from
    // the current page.
    correspondant.post("/login", "lt", correspondant.champ("lt"), "_eventId", "submit", "codeRne", "0750002B");
    Navigateur validation = new Navigateur();
    validation.get("/cnsRessourcesValidate?service=" + URLEncoder.encode(APP, "UTF-8") + "&ticket=" + correspondant.ticket());
    assertEquals(validation.corps, 200, validation.statut);
    // A deployment correspondent gets status 200 with an empty body.
    assertEquals("", validation.corps);
  }

  @Test
  public void validationsSimultaneesDeDeuxUtilisateurs() throws Exception {
    Navigateur eleve = connecte("eleve.martin", "Eleve-2024");
    Navigateur enseignant = connecte("prof.durand", "Prof-2024");
    List<String> validations = new ArrayList<String>();
    // Even i uses the pupil and odd i the teacher, and i % 4 picks the view. i = 0 is a pupil on
    // /cnsValidate, i = 2 a pupil on /cnsRessourcesValidate, and i = 3 a teacher on
    // /cnsRessourcesValidate.
    for (int i = 0; i < 20; i++) {
      Navigateur navigateur = i % 2 == 0 ? eleve : enseignant;
      validations.add("/cns" + (i % 4 < 2 ? "" : "Ressources") + "Validate?service=" + URLEncoder.encode(APP, "UTF-8")
          + "&ticket=" + navigateur.ticketPour(APP));
    }
    // Responses are checked by index, so each one must carry the uid and profile of the user whose
    // ticket sits at that position.
    List<String> reponses = Navigateur.simultanement(validations);
    for (int i = 0; i < reponses.size(); i++) {
      String reponse = reponses.get(i);
      String attendu = i % 2 == 0 ? "<cas:uid>1</cas:uid>" : "<cas:uid>3</cas:uid>";
      String profil = i % 2 == 0 ? ">National_1<" : ">National_3<";
      assertTrue(reponse, reponse.contains(attendu) && reponse.contains(profil));
    }
  }
}
