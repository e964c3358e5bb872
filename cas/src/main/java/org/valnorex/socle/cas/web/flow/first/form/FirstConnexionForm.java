/*
 * Serializable bean that carries the fields of the first-connection page between the form and the
 * flow: a new password and its confirmation, an e-mail and its confirmation, a secret question
 * with its answer, the charter acceptance flag and a carrier code. It only holds values and checks
 * none of them; in the integration test, a submission without acceptance comes back to the same
 * page with errors.
 */
package org.valnorex.socle.cas.web.flow.first.form;

import java.io.Serializable;

/**
 * Formulaire de première connexion : mot de passe, courriel, question secrète et charte.
 */
public class FirstConnexionForm implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Starts false, so a submission that omits the accept field leaves the charter unaccepted.
   */
  private boolean accept = false;

  private String password;

  private String confirmPassword;

  private String courriel;

  private String confirmCourriel;

  private String question;

  private String reponse;

  private String codePorteur;

  public boolean isAccept() {
    return accept;
  }

  public void setAccept(boolean accept) {
    this.accept = accept;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getConfirmPassword() {
    return confirmPassword;
  }

  public void setConfirmPassword(String confirmPassword) {
    this.confirmPassword = confirmPassword;
  }

  public String getCourriel() {
    return courriel;
  }

  public void setCourriel(String courriel) {
    this.courriel = courriel;
  }

  public String getConfirmCourriel() {
    return confirmCourriel;
  }

  public void setConfirmCourriel(String confirmCourriel) {
    this.confirmCourriel = confirmCourriel;
  }

  public String getQuestion() {
    return question;
  }

  public void setQuestion(String question) {
    this.question = question;
  }

  public String getReponse() {
    return reponse;
  }

  public void setReponse(String reponse) {
    this.reponse = reponse;
  }

  public String getCodePorteur() {
    return codePorteur;
  }

  public void setCodePorteur(String codePorteur) {
    this.codePorteur = codePorteur;
  }
}
