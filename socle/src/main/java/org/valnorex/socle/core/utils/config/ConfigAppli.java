/*
 * Loads configAppli.properties once, in the constructor, from the thread's context class loader or
 * else from this class's loader. It then serves the values trimmed. A missing or unreadable file
 * is logged, not thrown; isConfigCharge then reports false and lookups find nothing. The
 * three-argument lookup prefixes the key with a module name and falls back to a default.
 */
package org.valnorex.socle.core.utils.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.valnorex.socle.core.utils.log.Logger;

/** Configuration de l'application, lue dans configAppli.properties du classpath. */
public class ConfigAppli {

    private static final Logger LOGGER = Logger.getLogger(ConfigAppli.class);

    public static final String FICHIER = "configAppli.properties";

    private final Properties proprietes = new Properties();

    private boolean configCharge;

    public ConfigAppli() {
        InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(FICHIER);
        if (in == null) {
            in = ConfigAppli.class.getClassLoader().getResourceAsStream(FICHIER);
        }
        if (in == null) {
            LOGGER.error(FICHIER + " absent du classpath");
            // Returning here leaves configCharge false and the properties empty, so every lookup
            // answers null.
            return;
        }
        try {
            proprietes.load(in);
            // This flag is set only after load returns normally. An IOException skips it.
            configCharge = true;
        } catch (IOException e) {
            LOGGER.error("Lecture de " + FICHIER + " impossible", e);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                LOGGER.error("Fermeture de " + FICHIER, e);
            }
        }
    }

    /** Valeur de la cle, ou null. */
    public String getProprieteStr(String cle) {
        String valeur = proprietes.getProperty(cle);
        // Trimming strips the surrounding blanks, so a key whose value is only spaces returns an
        // empty string, not null.
        return valeur == null ? null : valeur.trim();
    }

    /** Valeur de la cle "module.cle", ou defaut si absente. */
    public String getProprieteStr(String cle, String module, String defaut) {
        // For example, key CHEMIN_FICHIERS_COMMUN with module fmk-core-ent looks up
        // fmk-core-ent.CHEMIN_FICHIERS_COMMUN. Only an absent key gets the default.
        String valeur = getProprieteStr(module + "." + cle);
        return valeur == null ? defaut : valeur;
    }

    public boolean isConfigCharge() {
        return configCharge;
    }
}
