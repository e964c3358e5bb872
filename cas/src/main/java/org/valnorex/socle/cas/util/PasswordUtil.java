package org.valnorex.socle.cas.util;

import java.security.SecureRandom;

/**
 * Génération de mots de passe en clair.
 */
public final class PasswordUtil {

  /**
   * Look-alike characters (i, l, o, I, O, 0, 1) are left out, which leaves 55 characters: 23
   * lowercase, 24 uppercase and 8 digits.
   */
  private static final String CARACTERES = "abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";

  private static final int LONGUEUR = 8;

  private static final SecureRandom ALEA = new SecureRandom();

  private PasswordUtil() {
  }

  /**
   * @return un mot de passe aléatoire de huit caractères
   */
  public static String generatePassword() {
    StringBuilder motPasse = new StringBuilder(LONGUEUR);
    for (int i = 0; i < LONGUEUR; i++) {
      motPasse.append(CARACTERES.charAt(ALEA.nextInt(CARACTERES.length())));
    }
    return motPasse.toString();
  }
}
