/*
 * Prepares the PostgreSQL database and the Spring context that the test classes share.
 * rechargeBase connects to the server's postgres database and creates ent if it is absent, then
 * runs the schema script and the data script against ent. Each class that calls it in @BeforeClass
 * therefore starts from the same rows. bean builds a single context on first use, keeps it in a
 * static field for the whole JVM, and returns beans by name with an unchecked cast.
 */
package org.valnorex.socle;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Scanner;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Base "ent" rechargee (schema.sql + donnees.sql, base creee si absente) et contexte Spring charge comme
 * le fait SpringFactory du CAS : le fichier du CAS (par son chemin) et les deux fichiers du socle.
 */
public final class AnnuaireDeTest {

    private static ClassPathXmlApplicationContext contexte;

    private AnnuaireDeTest() {
    }

    public static void rechargeBase() throws Exception {
        String serveur = "jdbc:postgresql://127.0.0.1:5432/";
        try (Connection c = DriverManager.getConnection(serveur + "postgres", "postgres", "");
                Statement st = c.createStatement()) {
            ResultSet rs = st.executeQuery("select 1 from pg_database where datname = 'ent'");
            // ent must exist before the second connection can open, which is why it is created
            // from the postgres database.
            if (!rs.next()) {
                st.execute("create database ent");
            }
        }
        try (Connection c = DriverManager.getConnection(serveur + "ent", "postgres", "");
                Statement st = c.createStatement()) {
            // The schema runs before the data, and each whole file is sent as one statement
            // string.
            st.execute(lire("sql/schema.sql"));
            st.execute(lire("sql/donnees.sql"));
        }
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T> T bean(String nom) {
        // bean is synchronized, so the context is built once even if two threads call it.
        if (contexte == null) {
            // The first path is a file: URL relative to the working directory, so the tests must
            // run from a directory next to cas. The other two paths are resolved on the classpath.
            contexte = new ClassPathXmlApplicationContext(new String[] {
                "file:../cas/src/main/resources/spring/applicationContext.xml",
                "spring/applicationContext_fmk-core-ent.xml", "spring/applicationContext_api-portail.xml" });
        }
        // The cast is unchecked: a wrong target type fails with a ClassCastException at the
        // caller's assignment, not here.
        return (T) contexte.getBean(nom);
    }

    private static String lire(String ressource) {
        InputStream in = AnnuaireDeTest.class.getClassLoader().getResourceAsStream(ressource);
        try (Scanner s = new Scanner(in, StandardCharsets.UTF_8.name())) {
            // The \A delimiter matches only at the start of the input, so next returns the whole
            // resource as one token. An empty resource makes next throw, and a missing one gives a
            // null stream, which the Scanner rejects.
            return s.useDelimiter("\\A").next();
        }
    }
}
