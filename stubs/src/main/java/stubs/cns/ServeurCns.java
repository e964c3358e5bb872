/*
 * Stand-in: tient lieu de l'hote du flux CNS (www.e-interforum.com) et du service web du portail
 * (URL_WEBSERVICE), pour que le serveur CAS tourne sur cette machine sans reseau exterieur.
 * Proxy HTTP sur 127.0.0.1 : repond lui-meme a "CONNECT www.e-interforum.com:443" en TLS (certificat
 * .cns/cns-keystore.p12, genere par keytool dans .ci/services.sh) et sert le flux de l'AAS lu dans le chemin depuis stubs/cns/flux-<numero>.xml ;
 * tout autre CONNECT est refuse (403). Un GET simple de /portail/services?wsdl sert
 * stubs/cns/portail-services.wsdl. JDK seul.
 */
package stubs.cns;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Serveur de remplacement du flux CNS et du service web du portail.
 * Usage : java -cp stubs/target/classes [-Dcns.donnees=stubs/cns] [-Dcns.cles=.cns]
 * stubs.cns.ServeurCns [port]
 */
public final class ServeurCns {

  static final String HOTE = "www.e-interforum.com";
  static final String MOT_DE_PASSE = "changeit";
  static final Pattern FLUX = Pattern.compile("/auth/casservice/fluxxmlext/aas/(\\d+)");
  static final String WSDL = "/portail/services?wsdl";

  private final Path donnees;
  private final SSLSocketFactory tls;

  ServeurCns(Path donnees, SSLSocketFactory tls) {
    this.donnees = donnees;
    this.tls = tls;
  }

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 3128;
    Path donnees = Paths.get(System.getProperty("cns.donnees", "stubs/cns")).toAbsolutePath();
    Path cles = Paths.get(System.getProperty("cns.cles", ".cns")).toAbsolutePath();
    Path keystore = cles.resolve("cns-keystore.p12");
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(keystore)) {
      ks.load(in, MOT_DE_PASSE.toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, MOT_DE_PASSE.toCharArray());
    SSLContext contexte = SSLContext.getInstance("TLS");
    contexte.init(kmf.getKeyManagers(), null, null);
    ServeurCns serveur = new ServeurCns(donnees, contexte.getSocketFactory());

    ServerSocket ecoute = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    System.out.println("ServeurCns sur 127.0.0.1:" + port + ", donnees " + donnees);
    System.out.println("keystore   " + keystore);
    while (true) {
      final Socket socket = ecoute.accept();
      new Thread(() -> serveur.traiter(socket)).start();
    }
  }

  /** Traite une connexion : tunnel CONNECT vers l'hote CNS, ou GET simple du WSDL. */
  void traiter(Socket socket) {
    String log = socket.getRemoteSocketAddress() + " ";
    try (Socket s = socket) {
      s.setSoTimeout(30000);
      String ligne = lireEntete(s.getInputStream());
      if (ligne == null) {
        return;
      }
      log += ligne;
      String[] requete = ligne.split(" ");
      OutputStream out = s.getOutputStream();
      if (requete.length < 3) {
        log += " -> " + repondre(out, 400, null);
      } else if ("CONNECT".equals(requete[0])) {
        if (!requete[1].equalsIgnoreCase(HOTE + ":443")) {
          log += " -> " + repondre(out, 403, null);
        } else {
          out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
          out.flush();
          try (SSLSocket t = (SSLSocket) tls.createSocket(s, HOTE, 443, true)) {
            t.setUseClientMode(false);
            String interne = lireEntete(t.getInputStream());
            log += " | " + interne;
            String[] r = interne == null ? new String[0] : interne.split(" ");
            Matcher m = FLUX.matcher(r.length > 1 && "GET".equals(r[0]) ? chemin(r[1]) : "");
            log += " -> " + repondre(t.getOutputStream(), 0,
                m.matches() ? donnees.resolve("flux-" + m.group(1) + ".xml") : null);
          }
        }
      } else if ("GET".equals(requete[0]) && WSDL.equals(chemin(requete[1]))) {
        log += " -> " + repondre(out, 0, donnees.resolve("portail-services.wsdl"));
      } else {
        log += " -> " + repondre(out, 404, null);
      }
    } catch (Exception e) {
      log += " -> erreur " + e;
    }
    System.out.println(log);
  }

  /** Chemin et requete d'une cible HTTP, sans schema ni hote ("http://h:p/a?b" donne "/a?b"). */
  static String chemin(String cible) {
    int i = cible.indexOf("://");
    if (i < 0) {
      return cible;
    }
    int j = cible.indexOf('/', i + 3);
    return j < 0 ? "/" : cible.substring(j);
  }

  /** Ecrit le fichier (200) s'il existe, sinon le statut donne (404 par defaut) ; rend le statut. */
  static int repondre(OutputStream out, int statut, Path fichier) throws IOException {
    byte[] corps;
    String type = "text/xml; charset=UTF-8";
    if (fichier != null && Files.isRegularFile(fichier)) {
      statut = 200;
      corps = Files.readAllBytes(fichier);
    } else {
      statut = statut == 0 ? 404 : statut;
      corps = (statut + "\n").getBytes(StandardCharsets.US_ASCII);
      type = "text/plain";
    }
    String raison = statut == 200 ? "OK" : statut == 403 ? "Forbidden" : statut == 400 ? "Bad Request" : "Not Found";
    String entete = "HTTP/1.1 " + statut + " " + raison + "\r\nContent-Type: " + type + "\r\nContent-Length: "
        + corps.length + "\r\nConnection: close\r\n\r\n";
    out.write(entete.getBytes(StandardCharsets.US_ASCII));
    out.write(corps);
    out.flush();
    return statut;
  }

  /** Lit la ligne de requete et consomme les en-tetes, octet par octet (rien n'est lu au-dela). */
  static String lireEntete(InputStream in) throws IOException {
    String premiere = lireLigne(in);
    String ligne = premiere;
    while (ligne != null && !ligne.isEmpty()) {
      ligne = lireLigne(in);
    }
    return premiere;
  }

  static String lireLigne(InputStream in) throws IOException {
    StringBuilder sb = new StringBuilder();
    int c;
    while ((c = in.read()) != -1 && c != '\n') {
      if (c != '\r') {
        sb.append((char) c);
      }
    }
    return c == -1 && sb.length() == 0 ? null : sb.toString();
  }
}
