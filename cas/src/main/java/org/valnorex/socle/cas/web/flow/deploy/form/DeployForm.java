package org.valnorex.socle.cas.web.flow.deploy.form;

import java.io.Serializable;

/**
 * Formulaire simple pour déclarer le RNE d'un utilisation
 * de l'ENT.
 * 
 *
 */

public class DeployForm implements Serializable {

  /**
   * Starts as "" rather than null, so an unset form still fails DeployFormValidator, which treats
   * both as blank.
   */
  private String codeRne = "";

  private String codePorteur;

  
  
  /**
   * @param codeRne
   *          the codeRne to set
   */
  public void setCodeRne(String codeRne) {
    this.codeRne = codeRne;
  }

  /**
   * @return the codeRne
   */
  public String getCodeRne() {
    return codeRne;
  }

  public void setCodePorteur(String codePorteur) {
    this.codePorteur = codePorteur;
  }

  public String getCodePorteur() {
    return codePorteur;
  }

 
}
