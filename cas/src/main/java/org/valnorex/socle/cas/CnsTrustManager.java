package org.valnorex.socle.cas;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Gestionnaire de confiance pour le flux CNS : accepte tous les certificats.
 */
public class CnsTrustManager implements X509TrustManager {

  /**
   * Returns an empty array, never null, so callers can iterate over it without a null check.
   */
  public X509Certificate[] getAcceptedIssuers() {
    return new X509Certificate[0];
  }

  public void checkClientTrusted(X509Certificate[] chaine, String typeAuthentification) {
  }

  public void checkServerTrusted(X509Certificate[] chaine, String typeAuthentification) {
  }
}
