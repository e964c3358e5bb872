/*
 * Runs StandInHost.executer over the example rosters and stanzas files and captures its UTF-8
 * output. It then checks the sequence of verdicts, one per stanza, and the error stanza reported
 * after every rejection.
 */
package org.valnorex.socle.openfire.plugin.entpacketfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.openfire.container.StandInHost;
import org.junit.Test;

/** Le plugin charge par l'hote Openfire de remplacement (plugin.xml du classpath), sur les fichiers d'exemple. */
public class EntPacketFilterPluginTest {

    @Test
    public void filtreLesStanzasDExemple() throws Exception {
        ByteArrayOutputStream sortie = new ByteArrayOutputStream();
        StandInHost.executer(new File("../stubs/openfire/rosters.txt"), new File("../stubs/openfire/stanzas.xml"),
                null, new PrintStream(sortie, true, "UTF-8"));
        List<String> verdicts = new ArrayList<String>();
        String[] lignes = sortie.toString("UTF-8").split("\n");
        for (int i = 0; i < lignes.length; i++) {
            // ACCEPTED and REJECTED are both 8 characters long, so the first 8 characters of a
            // verdict line name it.
            verdicts.add(lignes[i].substring(0, 8));
            if (lignes[i].startsWith("REJECTED")) {
                // l'erreur renvoyee a l'emetteur suit chaque rejet
                assertTrue(lignes[++i], lignes[i].startsWith("  sent back to 1@chat.ent.test/pidgin: ")
                        && lignes[i].contains("type=\"error\"") && lignes[i].contains("<forbidden"));
            }
        }
        // The 12 verdicts follow the order of the stanzas in the file.
        assertEquals("[ACCEPTED, REJECTED, ACCEPTED, ACCEPTED, REJECTED, REJECTED, ACCEPTED, REJECTED, REJECTED,"
                + " ACCEPTED, REJECTED, ACCEPTED]", verdicts.toString());
    }
}
