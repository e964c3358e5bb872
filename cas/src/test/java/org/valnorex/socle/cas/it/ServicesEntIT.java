/*
 * Integration tests that drive the running CAS application over HTTP through Navigateur. Class
 * setup reloads the directory data and starts a CNS server on a background thread before any test
 * runs. The tests then check the supervision page, the XML flow and the establishment search by
 * name. Several requests send an ENT_PORTEUR header, so the same URL can be compared across
 * carriers.
 */
package org.valnorex.socle.cas.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.BindException;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.cns.ServeurCns;

/** Supervision, flux CNS et recherche d'établissements, à travers l'application CAS lancée par le build. */
public class ServicesEntIT {

  @BeforeClass
  public static void serveurCns() throws Exception {
    Navigateur.rechargerAnnuaire();
    // Both properties are set before ServeurCns.main runs, so the server started on the thread
    // reads its data and key directories relative to this module.
    System.setProperty("cns.donnees", "../stubs/cns");
    System.setProperty("cns.cles", "../.cns");
    Thread serveur = new Thread(new Runnable() {
      public void run() {
        try {
          // A BindException means the port is already taken, and the tests then use whatever
          // server is listening there. Any other failure is rethrown unchecked inside the thread.
          ServeurCns.main(new String[] {"3128"});
        } catch (BindException dejaLance) {
          // le serveur de run-cas.sh tourne déjà sur ce port
        } catch (Exception e) {
          throw new IllegalStateException(e);
        }
      }
    });
    // Daemon thread, so the JVM can exit after the tests without stopping the server.
    serveur.setDaemon(true);
    serveur.start();
    // A fixed half-second pause gives the server time to bind; no readiness check is made.
    Thread.sleep(500);
  }

  @Test
  public void supervisionVerifieLesBasesLaConfigurationEtLeServiceWeb() throws Exception {
    String supervision = new Navigateur().get("/supervision");
    for (String controle : new String[] {"Base annuaire", "Base administration", "Chargement de la config",
        "WebService Portal_UserService"}) {
      assertTrue(supervision, supervision.contains(";" + controle + ";OK;"));
    }

    // des demandes simultanées reçoivent chacune leurs cinq lignes
    for (String reponse : Navigateur.simultanement(Collections.nCopies(10, "/supervision"))) {
      // A split with limit -1 keeps trailing empty pieces, so pieces minus one counts the ";OK;"
      // markers. For example, "a;OK;b;OK;" splits into "a", "b" and "", giving 2.
      assertEquals(reponse, 5, reponse.split(";OK;", -1).length - 1);
    }
  }

  @Test
  public void fluxXmlRendLeFluxDuPorteur() throws Exception {
    Navigateur navigateur = new Navigateur();
    assertTrue(navigateur.get("/fluxXml").contains("<flux aas=\"63\">"));
    String test = new Navigateur().entete("ENT_PORTEUR", "TEST").get("/fluxXml");
    assertTrue(test, test.contains("<flux aas=\"54\">"));
    // Under the CMED carrier the XML flow holds no flux element at all.
    assertFalse(new Navigateur().entete("ENT_PORTEUR", "CMED").get("/fluxXml").contains("<flux"));
  }

  @Test
  public void ajaxDeployListeLesEtablissementsDuPorteurParNom() throws Exception {
    // With no header the default carrier applies, and the prefix "Lycee V" matches 0750002B but
    // not 0750001A.
    String crif = new Navigateur().get("/ajaxDeploy?nomEtablissement=Lycee%20V");
    assertTrue(crif, crif.contains("0750002B"));
    assertFalse(crif, crif.contains("0750001A"));
    String tous = new Navigateur().get("/ajaxDeploy?nomEtablissement=");
    assertTrue(tous, tous.contains("0750001A") && tous.contains("0750002B"));
    // An empty name lists every establishment of the default carrier, but 0130003C appears only
    // when CMED is sent.
    assertFalse(tous, tous.contains("0130003C"));
    String cmed = new Navigateur().entete("ENT_PORTEUR", "CMED").get("/ajaxDeploy?nomEtablissement=");
    assertTrue(cmed, cmed.contains("0130003C"));
  }
}
