package org.valnorex.socle.api.annuaire.util;

/** Profils d'une personne dans un etablissement. */
public enum ProfilEnum {
    PROFIL_ELEVE,
    PROFIL_PARENT,
    PROFIL_ENSEIGNANT,
    PROFIL_PERSONNEL,
    PROFIL_INVITE,
    PROFIL_UTILISATEUR_ADMINISTRATEUR
}
