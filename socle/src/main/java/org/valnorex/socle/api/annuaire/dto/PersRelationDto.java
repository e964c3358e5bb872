/*
 * Extends PersonneDto with three phone numbers and a personal city and postal code, all strings
 * with no format check.
 */
package org.valnorex.socle.api.annuaire.dto;

/** Personne en relation avec un eleve (parent). */
public class PersRelationDto extends PersonneDto {

    private static final long serialVersionUID = 1L;

    /**
     * majPersRelationDto binds these five fields in declaration order: personal, mobile and work
     * phones, then city and postal code. A new field also needs its own column and placeholder
     * there.
     */
    private String telephonePersonnel;
    private String telephonePortable;
    private String telephoneProfessionnel;
    private String villePersonnelle;
    private String codePostalPersonnelle;

    public String getTelephonePersonnel() {
        return telephonePersonnel;
    }

    public void setTelephonePersonnel(String telephonePersonnel) {
        this.telephonePersonnel = telephonePersonnel;
    }

    public String getTelephonePortable() {
        return telephonePortable;
    }

    public void setTelephonePortable(String telephonePortable) {
        this.telephonePortable = telephonePortable;
    }

    public String getTelephoneProfessionnel() {
        return telephoneProfessionnel;
    }

    public void setTelephoneProfessionnel(String telephoneProfessionnel) {
        this.telephoneProfessionnel = telephoneProfessionnel;
    }

    public String getVillePersonnelle() {
        return villePersonnelle;
    }

    public void setVillePersonnelle(String villePersonnelle) {
        this.villePersonnelle = villePersonnelle;
    }

    public String getCodePostalPersonnelle() {
        return codePostalPersonnelle;
    }

    public void setCodePostalPersonnelle(String codePostalPersonnelle) {
        this.codePostalPersonnelle = codePostalPersonnelle;
    }
}
