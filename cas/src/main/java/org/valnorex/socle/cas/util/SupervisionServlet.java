package org.valnorex.socle.cas.util;

import com.ibatis.sqlmap.client.SqlMapClient;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URL;
import java.sql.Connection;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.valnorex.socle.api.annuaire.business.TestBusiness;
import org.valnorex.socle.core.utils.config.ConfigAppli;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Classe qui permet de réaliser la supervision d'une application Valnorex. La désignation de l'application supervisée est récupérée à partir du
 * POM.
 */

public class SupervisionServlet extends HttpServlet {

  /**
   * Static fields are shared by every instance and request, so values set by one request are seen
   * by the others.
   */
  protected static String nomMachineStr;

  private static String nomApplicationStr;

  private static String versionStr;

  private static String dateStr;

  // nom du bean SqlMap
  private static final String SQL_MAP = "sqlMap";

  // propriété version dans le pom
  private static final String PROPRIETE_VERSION = "version";

  private static final String PROPRIETE_NOM = "artifactId";

  private static final long serialVersionUID = -5380677179109550397L;

  /**
   * A name given here takes priority over the artifactId read from pom.properties.
   */
  public SupervisionServlet(String nomApplicationStr) {
    SupervisionServlet.nomApplicationStr = nomApplicationStr;
  }

  public SupervisionServlet() {
  }

  // contexte Spring
  protected ClassPathXmlApplicationContext webApplicationContext = null;

  public static ConfigAppli configAppli;

  // flux de sortie
  protected PrintWriter out;

  private static final String LABEL_OK = "OK";

  private static final String LABEL_KO = "ECHEC";

  /**
   * These switches are static, so each setter changes every servlet instance in the JVM.
   */
  private static boolean testAdministration = true;

  private static boolean testAnnuaire = true;

  private static boolean testConfig = true;

  private static boolean testServeur = true;

  private static boolean testSqlMap = true;

  /**
   * initialisation du flux de sortie du contexte Spring
   * 
   * @param resp
   * @throws Exception
   */
  protected void initialisationContextEtSortie(HttpServletResponse resp)
      throws Exception {
    // Reuses the shared singleton context rather than building a new one for each request.
    webApplicationContext = SpringFactory.getInstance().getClassPathXmlApplicationContext();
    resp.setContentType("text/html");
    out = resp.getWriter();
    // Sets the first field of every output line; it must run before ajouterTest.
    nomMachineStr = InetAddress.getLocalHost().getHostName();
  }

  /**
   * Test sur la base annuaire.
   * 
   * @return résultat du test
   */
  private boolean testAnnuaire() {
    try {
      TestBusiness testBusiness = (TestBusiness) webApplicationContext
          .getBean("testAnnuaireBusiness");
      return testBusiness.testAnnuaire();
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Test le bon fonctionnement de la base administration.
   * 
   * @return
   */
  private boolean testAdministration() {
    try {
      org.valnorex.socle.api.admin.business.TestBusiness testBusiness = (org.valnorex.socle.api.admin.business.TestBusiness) webApplicationContext
          .getBean("testAdministrationBusiness");
      return testBusiness.testAdministration();
    } catch (Exception e) {
      return false;
    } 
  }

  /**
   * Test sur le service SqlMap.
   * 
   * @return résultat du test
   */
  private boolean testSqlMap() {
    try {
      SqlMapClient sqlMapClient = (SqlMapClient) webApplicationContext.getBean(SQL_MAP);
      // The connection and the statement are never closed, so each check uses up a pooled
      // connection.
      Connection connection = sqlMapClient.getDataSource().getConnection();
      Statement statement = connection.createStatement();
      // The query reads pg_tables, which exists only on PostgreSQL.
      statement.executeQuery("select count(1) from pg_tables");
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Test sur l'écriture de fichier sur le serveur de fichiers.
   * 
   * @return résultat du test
   */
  private boolean testServeurFichier() {
    // Relies on configAppli having already been set by testChargementConfig.
    try {
      String cheminStr = configAppli.getProprieteStr(
          "CHEMIN_FICHIERS_COMMUN", "fmk-core-ent", null);
      File fichier = new File(cheminStr+"/test.txt");
      FileWriter writer = new FileWriter(fichier);
      writer.write("test");
      writer.close();
      fichier.deleteOnExit();
      // deleteOnExit is still registered when the immediate delete fails.
      fichier.delete();
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * L'appel au bean ConfigAppli suffit à charger l'ensemble correct des paramètres de configuration.
   * 
   * @return résultat du test
   */
  private boolean testChargementConfig() {
    try {
      // Sets the static field that autreTest and testServeurFichier rely on, so this check must
      // run before them.
      configAppli = (ConfigAppli) webApplicationContext.getBean("configAppli");
      if (configAppli != null && configAppli.isConfigCharge()) {
        return true;
      } else {
        return false;
      }
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Permet le parcours du dossier META-INF afin d'atteindre le fichier pom.properties.
   * 
   * @param file
   * @return
   */
  private File parcoursDossierPom(File file) {
    // Depth-first search that returns the first pom.properties found; a missing path or an empty
    // folder gives null.
    if (file.exists()) {
      if (file.isDirectory()) {
        File[] listFils = file.listFiles();
        if (listFils.length > 0) {
          for (File fils : listFils) {
            File retourFile = parcoursDossierPom(fils);
            if (retourFile != null) {
              return retourFile;
            }
          }
        }
      } else {
        if (file.getName().endsWith("pom.properties")) {
          return file;
        }
      }
    }
    return null;
  }

  /**
   * Récupération des informations contenues dans le fichier pom.properties.
   * 
   */
  private void testRecupererPom() {
    try {
      // getRealPath returns null in an unpacked-less deployment; new File(null) then throws and
      // the error is ignored.
      String url = getServletContext().getRealPath("/META-INF/maven");
      File file = new File(url);
      File pomPropertiesFile = parcoursDossierPom(file);
      if (pomPropertiesFile != null) {
        Properties proprietePom = new Properties();
        FileInputStream pomStream = new FileInputStream(pomPropertiesFile);
        proprietePom.load(pomStream);
        pomStream.close();
        versionStr = proprietePom.getProperty(PROPRIETE_VERSION);
        // An artifactId is used only when no name was given to the constructor.
        if (nomApplicationStr == null || nomApplicationStr.length() <= 0) {
          nomApplicationStr = proprietePom.getProperty(PROPRIETE_NOM);
        }
        dateStr = "";
        FileInputStream fstream = new FileInputStream(pomPropertiesFile);
        // Get the object of DataInputStream
        DataInputStream in = new DataInputStream(fstream);
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        String strLine;
        while ((strLine = br.readLine()) != null) {
          // Any line containing "#" is taken as the build date comment; the last one that parses
          // wins, and a parse failure clears the date.
          if (strLine.indexOf("#") >= 0) {
            DateFormat dateFormat = new SimpleDateFormat(
                "EEE MMM dd HH:mm:ss z yyyy", Locale.US);
            try {
              Date datePom = dateFormat.parse(strLine.substring(1));
              dateFormat = new SimpleDateFormat("dd/MM/yyyy");
              dateStr = dateFormat.format(datePom);
            } catch (Exception e) {
              dateStr = "";
            }
          }
        }
        // Close the input stream
        in.close();
      }
    } catch (Exception e) {
      // ceci ne bloque rien
    }
  }

  /**
   * Wrapper : Mise en forme et ajout automatique du test à la chaine de retour.
   * 
   * @param titreStr : Titre du test
   * @param testBln : Résultat du test
   * @throws Exception
   */
  protected void ajouterTest(String titreStr, boolean testBln) throws Exception {
    out.print(nomMachineStr);
    out.print(";");
    // Empty fields are skipped rather than left blank, so the number of columns per line can vary.
    if (nomApplicationStr != null && nomApplicationStr.length() > 0) {
      out.print(nomApplicationStr);
      out.print(";");
    }
    if (versionStr != null && versionStr.length() > 0) {
      out.print(versionStr);
      out.print(";");
    }
    if (dateStr != null && dateStr.length() > 0) {
      out.print(dateStr);
      out.print(";");
    }
    out.print(titreStr);
    out.print(";");
    if (testBln) {
      out.print(LABEL_OK);
    } else {
      out.print(LABEL_KO);
    }
    // Each line ends with a ";", e.g. "host;app;1.0;01/02/2020;Base annuaire;OK;".
    out.println(";");
  }

  /**
   * Méthode principale ; une demande à la fois, les champs (flux de sortie, nom de machine...) étant partagés
   * 
   * @param req
   * @param resp
   * @throws Exception
   */
  private synchronized void main(HttpServletRequest req, HttpServletResponse resp)
      throws Exception {
    // The order matters: the output and host name are needed by ajouterTest, and the config check
    // must come before autreTest.
    initialisationContextEtSortie(resp);
    testRecupererPom();
    if (testAnnuaire) {
      ajouterTest("Base annuaire", testAnnuaire());
    }
    if (testAdministration) {
      ajouterTest("Base administration", testAdministration());
    }
    if (testConfig) {
      ajouterTest("Chargement de la config", testChargementConfig());
    }
    if (testServeur) {
      ajouterTest("Serveur de fichiers", testServeurFichier());
    }

    // Runs unconditionally; testSqlMap is not checked here.
    autreTest();
  }

  /**
   * test webservice
   * 
   * @throws Exception
   */
  protected void autreTest() throws Exception {
    boolean wsBln = false;
    BufferedReader br = null;
    try {
      // Throws when the config check failed, which reports the web service as ECHEC instead of
      // stopping.
      URL url = new URL(configAppli
          .getProprieteStr(ConstantesCasServer.URL_WEBSERVICE));
      br = new BufferedReader(new InputStreamReader(url
          .openConnection().getInputStream()));
      String line;
      while ((line = br.readLine()) != null) {
        // The check passes when any line of the response contains the service name.
        if (line.indexOf("Portal_UserService") >= 0) {
          wsBln = true;
        }
      }
    } catch (Exception e) {
      wsBln = false;
    } finally {
      if (br != null) {
        br.close();
      }
    }
    ajouterTest("WebService Portal_UserService", wsBln);
  }

  /**
   * @param req
   * @param resp
   * @throws ServletException
   * @throws IOException
   */
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    try {
      // An error is passed on to the container, which answers with an error status.
      main(req, resp);
    } catch (Exception e) {
      throw new ServletException(e);
    }
  }

  /**
   * @param req
   * @param resp
   * @throws ServletException
   * @throws IOException
   */
  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    try {
      main(req, resp);
    } catch (Exception e) {
      throw new ServletException(e);
    }
  }

  public void setTestAdministration(boolean testAdministration) {
    SupervisionServlet.testAdministration = testAdministration;
  }

  public void setTestAnnuaire(boolean testAnnuaire) {
    SupervisionServlet.testAnnuaire = testAnnuaire;
  }

  public void setTestConfig(boolean testConfig) {
    SupervisionServlet.testConfig = testConfig;
  }

  public void setTestServeur(boolean testServeur) {
    SupervisionServlet.testServeur = testServeur;
  }

}
