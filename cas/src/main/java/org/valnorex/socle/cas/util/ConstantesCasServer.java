package org.valnorex.socle.cas.util;

/**
 * Cette classe contient la valeur de constantes liés au serveur CAS
 *
 */

public final class ConstantesCasServer {

  /**
   * Private so the class only holds constants and is never instantiated.
   */
  private ConstantesCasServer() {
  }

  // Fichier de gestion du contexte Spring
  public static final String FICHIER_APPLICATION_CONTEXT = "spring/applicationContext.xml";


    //Propriété pour l'envoi de mail pour les administrateurs
    public static final String PROP_MAIL_ADMIN = "CREDENTIAL.USER_CONNEXION_NAME";

    // Prefixe de login du compte admin d'une academie
    public static final String PREFIX_LOGIN_ADL = "admin.";
    /**
     * Each prefix ends with a dot, so a test on the start of a login will not also match a name
     * that merely begins with the same letters.
     */
    public static final String PREFIX_LOGIN_ADC = "adm.";
    public static final String PREFIX_LOGIN_DEP = "deploi.";


  // Noms des attributs du déploiement Ajax
  public static final String AJAX_DEPLOY_ATTRIBUTE_ETAB = "nomEtablissement";
  public static final String AJAX_DEPLOY_ATTRIBUTE_LISTETAB = "etablissementList";


  // ENT : Parametres spécifiques aux formulaires
  public static final String MODEL_TICKET = "ticket";
  // ENT : Parametres spécifiques aux formulaires
  public static final String MODEL_RNE_CD = "codeRneCd";
  // ENT : Parametres spécifiques aux formulaires
  public static final String MODEL_RNE_ENT = "codeRneEnt";
  // ENT : Parametres spécifiques aux formulaires
  public static final String MODEL_PROFIL_ENT = "profilEnt";
  // ENT : Parametres spécifiques aux formulaires
  public static final String MODEL_ID_ENS_ENT = "idEnsEnt";


  // Nombre d'identification KO autorisé.
  public static final int NB_IDENTIFICATION_KO = 3;
  // Longueur du Md5 généré
  public static final int LONGUEUR_MD5 = 24;
  // Longueur du UserType
  public static final int LONGUEUR_USERTYPE = 2;
  
  /**
   * Divers
   */

  public static final String MAIL_SERVER = "MAIL_SERVER";
  public static final String MAIL_USER = "MAIL_USER";
  public static final String MAIL_PASSWORD = "MAIL_PASSWORD";
  public static final String MAIL_PROTECTED = "MAIL_PROTECTED";
  public static final String MAIL_ADRESSE = "MAIL_ADRESSE";
  /**
   * Uses upper-case classes only, so callers must upper-case the address first, as verifMail does;
   * the TLD is limited to 2 to 4 letters.
   */
  public static final String MAIL_PATTERN = "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}$";
  //parametres d'envoie de mail
  public static final String MAIL_PROTOCOL_NAME = "mail.transport.protocol";
  /**
   * The four keys below are JavaMail session property names, not keys of the application
   * configuration.
   */
  public static final String MAIL_PROTOCOL_SMTP = "smtp";
  public static final String MAIL_HOST = "mail.host";
  public static final String MAIL_USER_NAME = "mail.user";
  public static final String MAIL_PASSWORD_NAME = "mail.password";


  /**
   * The keys from here down are configuration property names read through ConfigAppli, not literal
   * values.
   */
  public static final String URL_WEBSERVICE = "URL_WEBSERVICE";
  public static final String ASSISTANCE = "ASSISTANCE";
  public static final String IS_PRE_PROD = "IS_PRE_PROD";

  public static final String USE_PROXY = "USE_PROXY";

  public static final String PROXY_SERVER = "PROXY_SERVER";

  public static final String PROXY_EXCEPTIONS = "PROXY_EXCEPTIONS";

  public static final String PROXY_PORT = "PROXY_PORT";

  /**
   * Same text as MODEL_ID_ENS_ENT, so renaming one does not rename the other.
   */
  public static final String CAS_REQUEST_ID_ENS_ENT = "idEnsEnt";

  public static final String FREDUVECTEUR_SEPARATEUR = "FREDUVECTEUR_SEPARATEUR";

  public static final String FREDUVECTEUR_PATTERN = "FREDUVECTEUR_PATTERN";

  public static final String CTEMAIL_PATTERN = "CTEMAIL_PATTERN";
  
  public static final String DRAAF_PATTERN = "DRAAF_PATTERN";
  
  public static final String ENTID_PATTERN = "ENTID_PATTERN";



    // Profil Parent_Elève  & Elève


    public static final String PROFIL_PARENT_ELEVE_1 = "1";

    /**
     * Profile codes are compared as strings, so "1" and " 1" are different values.
     */
    public static final String PROFIL_PARENT_ELEVE_2 = "2";

    public static final String PROFIL_ELEVE_1 = "3";

    public static final String PROFIL_ELEVE_2 = "4"; 


    public static final String PREFIXE_LOGIN_SHIB = "SHIBBOLETH_";
	
	public static final String FREDUVECTEUR_HEADER = "FrEduVecteur";
	
	public static final String ENTPERSONJOINTURE_HEADER = "ENTPersonJointure";
    
    public static final String CTEMAIL_HEADER = "ctemail";
    
    public static final String ENTPERSONID_HEADER = "ENTPersonID";
    
    public static final String ACADEMIE_AGRICOLE_LIBELLE = "Agricole";

    
    /**
     * Ends with a dot because a suffix is appended to form the full property key.
     */
    public static final String LVL2_LOGIN_FORM_TYPE = "cas.lvl2.login.form.type.";
    
    public static final String LOGIN_FORM_CALC = "CALC";
    
    public static final String LOGIN_FORM_TEXT = "TEXT";
    
    public static final String LOGIN_FORM_NONE = "NONE";

}
