package org.valnorex.socle.api.portail.dto;

import java.io.Serializable;

/** Groupe du portail. */
public class GroupePortailDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long groupeId;
    private String nom;

    public Long getGroupeId() {
        return groupeId;
    }

    public void setGroupeId(Long groupeId) {
        this.groupeId = groupeId;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }
}
