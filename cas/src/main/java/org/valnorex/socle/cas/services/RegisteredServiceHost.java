/*
 * Holds the host names of external services as string constants; the class is abstract and has no
 * other members, so it is only read through these static fields.
 */
package org.valnorex.socle.cas.services;

/**
 * Cette classe liste tous les serveurs utilisés pour les services.
 */
public abstract class RegisteredServiceHost {

  public static final String WC_PARIS = "passeport-paris.onisep.fr";
  public static final String WC_CRETEIL = "passeport-creteil.onisep.fr";
  public static final String WC_VERSAILLES = "webclasseur.ac-versailles.fr";
  public static final String WC_LIMOGES = "webclasseur.ac-limoges.fr";
  public static final String PARASCHOOL = "system.paraschool.com";
  public static final String CNS = "www.e-interforum.com";
  public static final String EULER = "euler.ac-versailles.fr";
  public static final String KNE = "www.kiosque-edu.com";
  public static final String UNIVERSALIS = "www.universalis-edu.com";
  public static final String ACTUEL_CIDJ = "www.actuel-cidj.info";
  /**
   * Unlike the other values, this one begins with a dot and names no single host, only a domain
   * ending that several hosts can share.
   */
  public static final String ESIDOC = ".esidoc.fr";
  public static final String SCOLARITE = "scolarite.net";

  public static final String OMT_VIESCOLAIRE = "www.viescolaire.net";
  
  public static final String LESITETV ="www.lesite.tv";
}
