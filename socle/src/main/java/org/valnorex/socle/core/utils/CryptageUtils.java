package org.valnorex.socle.core.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/** Chiffrement des mots de passe. */
public final class CryptageUtils {

    private CryptageUtils() {
    }

    /** Condensat MD5 de la chaine (UTF-8), encode en Base64 (24 caracteres). */
    public static String md5(String clair) {
        try {
            // Every Java platform must provide MD5, so the catch below is not expected to run.
            MessageDigest md = MessageDigest.getInstance("MD5");
            // A null argument throws NullPointerException.
            return Base64.getEncoder().encodeToString(md.digest(clair.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
