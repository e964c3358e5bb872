/*
 * Carries a carrier's code, full and short names, project email and access URL as a serializable
 * bean with no checks, so all five strings stay null until set.
 */
package org.valnorex.socle.api.annuaire.dto;

import java.io.Serializable;

/** Porteur de l'ENT (collectivite). */
public class PorteurDto implements Serializable {

    /**
     * Fixed at 1, so adding a field keeps older serialized forms readable, with the new field
     * coming back null.
     */
    private static final long serialVersionUID = 1L;

    private String code;
    private String nom;
    private String nomCourt;
    private String emailProjet;
    private String urlAccesEnt;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public String getNomCourt() {
        return nomCourt;
    }

    public void setNomCourt(String nomCourt) {
        this.nomCourt = nomCourt;
    }

    public String getEmailProjet() {
        return emailProjet;
    }

    public void setEmailProjet(String emailProjet) {
        this.emailProjet = emailProjet;
    }

    public String getUrlAccesEnt() {
        return urlAccesEnt;
    }

    public void setUrlAccesEnt(String urlAccesEnt) {
        this.urlAccesEnt = urlAccesEnt;
    }
}
