/*
 * Carries an establishment's id, UAI and name as a plain serializable bean; PersonneDto holds one.
 * Nothing here checks the values, so every field stays null until set.
 */
package org.valnorex.socle.api.annuaire.dto;

import java.io.Serializable;

/** Etablissement scolaire. */
public class EtablissementDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long etablissementId;
    private String uai;
    private String nom;

    public Long getEtablissementId() {
        return etablissementId;
    }

    public void setEtablissementId(Long etablissementId) {
        this.etablissementId = etablissementId;
    }

    public String getUai() {
        return uai;
    }

    public void setUai(String uai) {
        this.uai = uai;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }
}
