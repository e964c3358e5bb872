/*
 * Holds a directory person's identity, credentials, account dates and flags, plus the profiles the
 * person holds in each establishment. Apart from the plain getters and setters, profiles are
 * reachable only through ajouteProfil and isProfilEtab. ajouteProfil records an establishment id
 * under a profile, and isProfilEtab answers for one establishment or for any. Subclasses add
 * category-specific fields and share this profile map.
 */
package org.valnorex.socle.api.annuaire.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.valnorex.socle.api.annuaire.util.ProfilEnum;

/** Personne de l'annuaire, avec ses profils par etablissement. */
public class PersonneDto implements Serializable {

    /**
     * Fixed at 1, so serialized instances stay readable after compatible field changes. Every
     * field type is serializable, including the map from enum to sets of Long.
     */
    private static final long serialVersionUID = 1L;

    private Long personneId;
    private String login;
    private String motPasse;
    private String alias;
    private String nomUsage;
    private String prenom;
    private String email;
    private Date dateNaissance;
    private Date dateConnexion;
    private Date dateSuspension;
    private Date dateSuppression;
    /**
     * Both flags are primitives and read false until set, while the Date fields stay null.
     */
    private boolean compteInitialise;
    private boolean motPasseReinitialise;
    private String questionSecrete;
    private String reponseSecrete;
    private EtablissementDto etablissementDto;
    /**
     * Final and created with the object, so it is never null. It has no getter or setter, which
     * leaves ajouteProfil as its only writer.
     */
    private final Map<ProfilEnum, Set<Long>> profils = new HashMap<ProfilEnum, Set<Long>>();

    public Long getPersonneId() {
        return personneId;
    }

    public void setPersonneId(Long personneId) {
        this.personneId = personneId;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getMotPasse() {
        return motPasse;
    }

    public void setMotPasse(String motPasse) {
        this.motPasse = motPasse;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getNomUsage() {
        return nomUsage;
    }

    public void setNomUsage(String nomUsage) {
        this.nomUsage = nomUsage;
    }

    public String getPrenom() {
        return prenom;
    }

    public void setPrenom(String prenom) {
        this.prenom = prenom;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Date getDateNaissance() {
        return dateNaissance;
    }

    public void setDateNaissance(Date dateNaissance) {
        this.dateNaissance = dateNaissance;
    }

    public Date getDateConnexion() {
        return dateConnexion;
    }

    public void setDateConnexion(Date dateConnexion) {
        this.dateConnexion = dateConnexion;
    }

    public Date getDateSuspension() {
        return dateSuspension;
    }

    public void setDateSuspension(Date dateSuspension) {
        this.dateSuspension = dateSuspension;
    }

    public Date getDateSuppression() {
        return dateSuppression;
    }

    public void setDateSuppression(Date dateSuppression) {
        this.dateSuppression = dateSuppression;
    }

    public boolean isCompteInitialise() {
        return compteInitialise;
    }

    public void setCompteInitialise(boolean compteInitialise) {
        this.compteInitialise = compteInitialise;
    }

    public boolean isMotPasseReinitialise() {
        return motPasseReinitialise;
    }

    public void setMotPasseReinitialise(boolean motPasseReinitialise) {
        this.motPasseReinitialise = motPasseReinitialise;
    }

    public String getQuestionSecrete() {
        return questionSecrete;
    }

    public void setQuestionSecrete(String questionSecrete) {
        this.questionSecrete = questionSecrete;
    }

    public String getReponseSecrete() {
        return reponseSecrete;
    }

    public void setReponseSecrete(String reponseSecrete) {
        this.reponseSecrete = reponseSecrete;
    }

    public EtablissementDto getEtablissementDto() {
        return etablissementDto;
    }

    public void setEtablissementDto(EtablissementDto etablissementDto) {
        this.etablissementDto = etablissementDto;
    }

    /** Ajoute un profil de la personne dans un etablissement. */
    public void ajouteProfil(ProfilEnum profil, Long etablissementId) {
        Set<Long> etabs = profils.get(profil);
        // The set is created on the first use of a profile and filled right away, so a stored set
        // is never empty.
        if (etabs == null) {
            etabs = new HashSet<Long>();
            profils.put(profil, etabs);
        }
        // A HashSet ignores duplicates: adding (PROFIL_ELEVE, 3) twice leaves {3}.
        etabs.add(etablissementId);
    }

    /** Vrai si la personne a ce profil dans l'etablissement (dans un etablissement quelconque si etablissementId est null). */
    public boolean isProfilEtab(ProfilEnum profil, Long etablissementId) {
        Set<Long> etabs = profils.get(profil);
        // Example: with PROFIL_ENSEIGNANT -> {3, 8}, establishment 8 gives true, 5 gives false and
        // null gives true. A profile never added gives false for every argument, null included.
        return etabs != null && (etablissementId == null ? !etabs.isEmpty() : etabs.contains(etablissementId));
    }

    /** Vrai si la personne a ce profil dans au moins un etablissement. */
    public boolean isProfilPourAuMoinsUnEtab(ProfilEnum profil) {
        // Delegates with null, which accepts any establishment id recorded for the profile.
        return isProfilEtab(profil, null);
    }
}
