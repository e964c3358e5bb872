package org.valnorex.socle.cas.it;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Client HTTP de test qui se comporte comme un navigateur : garde ses cookies (y compris le CASTGC
 * sécurisé, sur localhost), ne suit pas les redirections.
 */
public class Navigateur {

  /**
   * Overridable with -Dcas.url. The value must end in "/cas", because envoyer cuts the last four
   * characters to reach the server root.
   */
  public static final String CAS = System.getProperty("cas.url", "http://localhost:8080/cas");

  /**
   * Cookies are kept in insertion order. Setting an existing name again keeps its place and
   * replaces only the value.
   */
  private final Map<String, String> cookies = new LinkedHashMap<String, String>();
  private final Map<String, String> entetes = new LinkedHashMap<String, String>();

  /**
   * statut, location and corps describe the last request only. Each call overwrites them.
   */
  public int statut;
  public String location;
  public String corps;

  /** Recharge le schéma et les données d'exemple de l'annuaire (base ent). */
  public static void rechargerAnnuaire() throws IOException, InterruptedException {
    // The path is relative to the working directory of the test run, which is expected to be the
    // cas module.
    String sql = "../socle/src/main/resources/sql/";
    // ON_ERROR_STOP makes psql exit non-zero on the first failing statement. The schema file is
    // applied before the data file.
    Process psql = new ProcessBuilder("psql", "-h", "127.0.0.1", "-U", "postgres", "-d", "ent", "-q", "-v",
        "ON_ERROR_STOP=1", "-f", sql + "schema.sql", "-f", sql + "donnees.sql").inheritIO().start();
    if (psql.waitFor() != 0) {
      throw new IllegalStateException("chargement de l'annuaire en échec");
    }
  }

  /** Demande les adresses toutes à la fois, chacune par un nouveau navigateur ; rend les réponses dans l'ordre. */
  public static List<String> simultanement(List<String> chemins) throws Exception {
    List<Callable<String>> demandes = new ArrayList<Callable<String>>();
    for (final String chemin : chemins) {
      demandes.add(new Callable<String>() {
        public String call() throws Exception {
          return new Navigateur().get(chemin);
        }
      });
    }
    // One thread per path, so every request is sent at once. An empty list is rejected, because a
    // pool of zero threads is not allowed.
    ExecutorService executeur = Executors.newFixedThreadPool(demandes.size());
    List<String> reponses = new ArrayList<String>();
    // invokeAll waits for every request and returns futures in the order of the paths. get
    // rethrows a failed request as an ExecutionException.
    for (Future<String> reponse : executeur.invokeAll(demandes)) {
      reponses.add(reponse.get());
    }
    executeur.shutdown();
    return reponses;
  }

  /** Se connecte au niveau 1 depuis la page de connexion du service ; rend la réponse du serveur. */
  public String connecter(String service, String login, String motPasse) throws IOException {
    // The same encoded address is used for the GET and the POST, so the form posts back to the
    // page it came from.
    String adresse = "/login?service=" + URLEncoder.encode(service, "UTF-8");
    get(adresse);
    // lt is read from the page fetched just above, so the GET must come first.
    return post(adresse, "lt", champ("lt"), "username", login, "password", motPasse, "_eventId", "submit");
  }

  /** Demande un ticket de service avec la session SSO en cours. */
  public String ticketPour(String service) throws IOException {
    get("/login?service=" + URLEncoder.encode(service, "UTF-8"));
    // This is null when the server did not redirect with a ticket, for example when there is no
    // SSO session cookie.
    return ticket();
  }

  /** Ajoute un en-tête à chaque requête (ex. ENT_PORTEUR). */
  public Navigateur entete(String nom, String valeur) {
    entetes.put(nom, valeur);
    return this;
  }

  public String get(String chemin) throws IOException {
    return envoyer(chemin, null, null);
  }

  /** POST d'un formulaire : paires nom, valeur. */
  public String post(String chemin, String... nomsValeurs) throws IOException {
    StringBuilder donnees = new StringBuilder();
    // Arguments come in name, value pairs. An odd count fails on the missing value.
    for (int i = 0; i < nomsValeurs.length; i += 2) {
      donnees.append(i == 0 ? "" : "&").append(URLEncoder.encode(nomsValeurs[i], "UTF-8")).append('=')
          .append(URLEncoder.encode(nomsValeurs[i + 1], "UTF-8"));
    }
    return envoyer(chemin, donnees.toString(), "application/x-www-form-urlencoded");
  }

  /** POST d'un corps XML (requête SOAP). */
  public String postXml(String chemin, String xml) throws IOException {
    return envoyer(chemin, xml, "text/xml");
  }

  /** Le ticket de la dernière redirection vers le service. */
  public String ticket() {
    // With no Location header the match runs on "" and the result is null.
    Matcher m = Pattern.compile("[?&]ticket=([^&]+)").matcher(location == null ? "" : location);
    return m.find() ? m.group(1) : null;
  }

  /** Valeur d'un champ caché de la dernière page (ex. lt). */
  public String champ(String nom) {
    // nom goes into the pattern unescaped. The name attribute must come before value in the same
    // tag. A request must have been made first, since corps is null until then.
    Matcher m = Pattern.compile("name=\"" + nom + "\"[^>]*value=\"([^\"]*)\"").matcher(corps);
    return m.find() ? m.group(1) : null;
  }

  private String envoyer(String chemin, String donnees, String type) throws IOException {
    String url = chemin.startsWith("http") ? chemin : chemin.startsWith("/cas/")
        ? CAS.substring(0, CAS.length() - 4) + chemin : CAS + chemin;
    HttpURLConnection connexion = (HttpURLConnection) new URL(url).openConnection();
    // Redirects are not followed, so the Location carrying the ticket stays visible to ticket().
    connexion.setInstanceFollowRedirects(false);
    StringBuilder cookie = new StringBuilder();
    for (Map.Entry<String, String> c : cookies.entrySet()) {
      cookie.append(cookie.length() == 0 ? "" : "; ").append(c.getKey()).append('=').append(c.getValue());
    }
    if (cookie.length() > 0) {
      connexion.setRequestProperty("Cookie", cookie.toString());
    }
    for (Map.Entry<String, String> e : entetes.entrySet()) {
      connexion.setRequestProperty(e.getKey(), e.getValue());
    }
    if (donnees != null) {
      connexion.setDoOutput(true);
      connexion.setRequestProperty("Content-Type", type);
      OutputStream sortie = connexion.getOutputStream();
      sortie.write(donnees.getBytes("UTF-8"));
      sortie.close();
    }
    // Reading the status sends the request. The body must already be written at this point.
    statut = connexion.getResponseCode();
    location = connexion.getHeaderField("Location");
    List<String> poses = connexion.getHeaderFields().get("Set-Cookie");
    if (poses != null) {
      for (String pose : poses) {
        String paire = pose.split(";", 2)[0];
        int egal = paire.indexOf('=');
        // A cookie set to an empty value, such as "CASTGC=; Path=/", is dropped rather than stored
        // empty.
        if (paire.substring(egal + 1).isEmpty()) {
          cookies.remove(paire.substring(0, egal));
        } else {
          cookies.put(paire.substring(0, egal), paire.substring(egal + 1));
        }
      }
    }
    // getInputStream throws for 4xx and 5xx responses, so those bodies are read from the error
    // stream, which may be null.
    InputStream entree = statut >= 400 ? connexion.getErrorStream() : connexion.getInputStream();
    ByteArrayOutputStream lu = new ByteArrayOutputStream();
    if (entree != null) {
      byte[] tampon = new byte[4096];
      // read returns -1 at end of stream. It never returns 0 here, because the buffer is not
      // empty.
      for (int n; (n = entree.read(tampon)) > 0;) {
        lu.write(tampon, 0, n);
      }
      entree.close();
    }
    corps = lu.toString("UTF-8");
    return corps;
  }
}
