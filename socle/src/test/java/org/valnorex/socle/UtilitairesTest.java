/*
 * Covers CryptageUtils.md5, the ConfigAppli lookups and EmailMotPasseUtils against a GreenMail
 * SMTP server running inside the test. A fresh server is started before each test and stopped
 * after it, on the host and port the mail code uses, so sent messages land in its received list.
 * courrielSansServeur stops the server first to reach the failure path.
 */
package org.valnorex.socle;

import static org.junit.Assert.*;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;
import org.valnorex.socle.core.utils.CryptageUtils;
import org.valnorex.socle.core.utils.EmailMotPasseUtils;
import org.valnorex.socle.core.utils.config.ConfigAppli;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/** MD5, configuration et courriels des identifiants (GreenMail sur 127.0.0.1:25). */
public class UtilitairesTest {

    /**
     * Port 25 is the one fixed in EmailMotPasseUtils. Binding it usually needs the right to open a
     * privileged port on Unix systems.
     */
    private final GreenMail smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", "smtp"));

    private final EmailMotPasseUtils mails = AnnuaireDeTest.bean("emailMotDePasseUtils");

    @Before
    public void demarre() {
        smtp.start();
    }

    @After
    public void arrete() {
        smtp.stop();
    }

    @Test
    public void md5() {
        // Each digest is compared with a fixed Base64 string of 24 characters.
        assertEquals("1B2M2Y8AsgTpgAmY7PhCfg==", CryptageUtils.md5(""));
        assertEquals("PI55cKlxGwXi+dvFhNA5SA==", CryptageUtils.md5("Eleve-2024"));
    }

    @Test
    public void configuration() {
        ConfigAppli config = AnnuaireDeTest.bean("configAppli");
        // The context's ConfigAppli found the properties file on the classpath.
        assertTrue(config.isConfigCharge());
        assertEquals("127.0.0.1", config.getProprieteStr("MAIL_SERVER"));
        // The module lookup prefixes the key, so this reads fmk-core-ent.CHEMIN_FICHIERS_COMMUN.
        assertEquals("/tmp", config.getProprieteStr("CHEMIN_FICHIERS_COMMUN", "fmk-core-ent", null));
        assertEquals("", config.getProprieteStr("CONTEXTSOURCE_SEQUENCE", "api-annuaire", ""));
        // An absent key with no default gives null.
        assertNull(config.getProprieteStr("ABSENTE"));
    }

    @Test
    public void courriels() throws Exception {
        mails.envoyerMail("lucas.martin@ent.test", "projet@crif.ent.test", "ENT des lycees CRIF", "eleve.martin",
                "Clair-123", "http://crif.ent.test/");
        mails.envoyerMailScolarite("marc.petit@ent.test", "projet@crif.ent.test", "ENT des lycees CRIF", "135790");
        MimeMessage[] recus = smtp.getReceivedMessages();
        // Messages arrive in the order they were sent, so index 0 is the identifiers mail and
        // index 1 the schooling one.
        assertEquals(2, recus.length);
        assertEquals("projet@crif.ent.test", recus[0].getFrom()[0].toString());
        assertEquals("lucas.martin@ent.test", recus[0].getAllRecipients()[0].toString());
        String corps = GreenMailUtil.getBody(recus[0]);
        assertTrue(corps.contains("eleve.martin") && corps.contains("Clair-123") && corps.contains("http://crif.ent.test/"));
        assertEquals("marc.petit@ent.test", recus[1].getAllRecipients()[0].toString());
        assertTrue(GreenMailUtil.getBody(recus[1]).contains("135790"));
    }

    @Test(expected = ServiceTechniqueException.class)
    public void courrielSansServeur() throws Exception {
        // Stopping the server before sending makes the connection fail, which envoyer rethrows as
        // a ServiceTechniqueException.
        smtp.stop();
        mails.envoyerMailScolarite("marc.petit@ent.test", "projet@crif.ent.test", "ENT", "135790");
    }
}
