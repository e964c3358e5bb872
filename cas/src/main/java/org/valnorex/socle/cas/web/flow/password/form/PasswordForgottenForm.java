/*
 * Serializable state of the forgotten-password flow: the user types a login and an e-mail, and the
 * validator writes the person it finds and the first-step flag back into this same object, where
 * later steps can read them.
 */
package org.valnorex.socle.cas.web.flow.password.form;

import java.io.Serializable;
import org.valnorex.socle.api.annuaire.dto.PersonneDto;

/**
 * Formulaire de mot de passe oublié : la première étape retrouve l'utilisateur par son identifiant et son courriel.
 */
public class PasswordForgottenForm implements Serializable {

  private static final long serialVersionUID = 1L;

  private String login;

  private String courriel;

  private String codePorteur;

  /**
   * This is the carrier identifier that the validator passes to the person lookup; it does not use
   * codePorteur.
   */
  private String codePorteurId;

  private PersonneDto user;

  /**
   * False until a validation finds a person; every validation sets it again, so a failed retry
   * clears an earlier success.
   */
  private boolean firstStepSuccess = false;

  public String getLogin() {
    return login;
  }

  public void setLogin(String login) {
    this.login = login;
  }

  public String getCourriel() {
    return courriel;
  }

  public void setCourriel(String courriel) {
    this.courriel = courriel;
  }

  public String getCodePorteur() {
    return codePorteur;
  }

  public void setCodePorteur(String codePorteur) {
    this.codePorteur = codePorteur;
  }

  public String getCodePorteurId() {
    return codePorteurId;
  }

  public void setCodePorteurId(String codePorteurId) {
    this.codePorteurId = codePorteurId;
  }

  public PersonneDto getUser() {
    return user;
  }

  public void setUser(PersonneDto user) {
    this.user = user;
  }

  public boolean isFirstStepSuccess() {
    return firstStepSuccess;
  }

  public void setFirstStepSuccess(boolean firstStepSuccess) {
    this.firstStepSuccess = firstStepSuccess;
  }
}
