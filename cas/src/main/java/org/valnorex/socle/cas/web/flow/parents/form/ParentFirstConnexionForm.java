package org.valnorex.socle.cas.web.flow.parents.form;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.valnorex.socle.api.annuaire.dto.PersonneDto;
import org.valnorex.socle.api.annuaire.dto.PorteurDto;

/**
 * Form bean for a parent's first connection. It is Serializable so it can be stored between
 * requests; every field therefore has to stay serializable.
 */
public class ParentFirstConnexionForm implements Serializable {

    /**
     * This value is fixed, so stored instances can still be read after compatible changes.
     * Changing a field's type breaks reading older stored forms.
     */
    private static final long serialVersionUID = -5334208617613790346L;

    /**
     * Text fields start as empty strings, so getters return "" rather than null until set. Setters
     * still accept null.
     */
    private String courriel = "";

    /**
     * This class never compares this value with courriel.
     */
    private String confirmCourriel = "";

    private String nom = "";

    private String prenom = "";

    private String ville = "";

    private String codePostal = "";

    private String telephoneDomicile = "";

    private String telephonePortable = "";

    private String telephoneBureau = "";

    /**
     * Starts at 0 rather than null. Compare it with equals, not ==, because new Long(0) is a
     * distinct boxed instance.
     */
    private Long userIdParent = new Long(0);

    /**
     * Holds PersonneDto objects, not plain identifiers. It starts as an empty list so it can be
     * iterated before being set.
     */
    private List<PersonneDto> idEnfants = new ArrayList<PersonneDto>();

    private String userIdEnfant = "";

    private String request = "";

    /**
     * Unlike the other fields, this one has no default and stays null until set.
     */
    private PorteurDto porteurDto;

    /**
     * @return the porteurDto
     */
    public PorteurDto getPorteurDto() {
        return porteurDto;
    }

    /**
     * @param porteurDto the porteurDto to set
     */
    public void setPorteurDto(PorteurDto porteurDto) {
        this.porteurDto = porteurDto;
    }

    /**
     * @return the courriel
     */
    public String getCourriel() {
        return courriel;
    }

    /**
     * @param courriel the courriel to set
     */
    public void setCourriel(String courriel) {
        this.courriel = courriel;
    }

    /**
     * @return the confirmCourriel
     */
    public String getConfirmCourriel() {
        return confirmCourriel;
    }

    /**
     * @param confirmCourriel the confirmCourriel to set
     */
    public void setConfirmCourriel(String confirmCourriel) {
        this.confirmCourriel = confirmCourriel;
    }

    /**
     * @return the nom
     */
    public String getNom() {
        return nom;
    }

    /**
     * @param nom the nom to set
     */
    public void setNom(String nom) {
        this.nom = nom;
    }

    /**
     * @return the prenom
     */
    public String getPrenom() {
        return prenom;
    }

    /**
     * @param prenom the prenom to set
     */
    public void setPrenom(String prenom) {
        this.prenom = prenom;
    }

    /**
     * @return the ville
     */
    public String getVille() {
        return ville;
    }

    /**
     * @param ville the ville to set
     */
    public void setVille(String ville) {
        this.ville = ville;
    }

    /**
     * @return the codePostal
     */
    public String getCodePostal() {
        return codePostal;
    }

    /**
     * @param codePostal the codePostal to set
     */
    public void setCodePostal(String codePostal) {
        this.codePostal = codePostal;
    }

    /**
     * @return the telephoneDomicile
     */
    public String getTelephoneDomicile() {
        return telephoneDomicile;
    }

    /**
     * @param telephoneDomicile the telephoneDomicile to set
     */
    public void setTelephoneDomicile(String telephoneDomicile) {
        this.telephoneDomicile = telephoneDomicile;
    }

    /**
     * @return the idEnfants
     */
    public List<PersonneDto> getIdEnfants() {
        // Returns the form's own list, so changes made by callers change the form.
        return idEnfants;
    }

    /**
     * @param idEnfants the idEnfants to set
     */
    public void setIdEnfants(List<PersonneDto> idEnfants) {
        // Keeps the given list reference as is, including null.
        this.idEnfants = idEnfants;
    }

    /**
     * @param request the request to set
     */
    public void setRequest(String request) {
        this.request = request;
    }

    /**
     * @return the request
     */
    public String getRequest() {
        return request;
    }

    /**
     * @return the userIdEnfant
     */
    public String getUserIdEnfant() {
        return userIdEnfant;
    }

    /**
     * @param userIdEnfant the userIdEnfant to set
     */
    public void setUserIdEnfant(String userIdEnfant) {
        this.userIdEnfant = userIdEnfant;
    }

    public Long getUserIdParent() {
        return userIdParent;
    }

    public void setUserIdParent(Long userIdParent) {
        this.userIdParent = userIdParent;
    }

    public String getTelephonePortable() {
        return telephonePortable;
    }

    public void setTelephonePortable(String telephonePortable) {
        this.telephonePortable = telephonePortable;
    }

    public String getTelephoneBureau() {
        return telephoneBureau;
    }

    public void setTelephoneBureau(String telephoneBureau) {
        this.telephoneBureau = telephoneBureau;
    }

}
