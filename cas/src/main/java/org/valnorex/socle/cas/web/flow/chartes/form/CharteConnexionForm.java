package org.valnorex.socle.cas.web.flow.chartes.form;

import java.io.Serializable;

/**
 * Formulaire d'acceptation de la charte
 * d'utilisation.
 * 
 *
 */
public class CharteConnexionForm implements Serializable {

  private static final long serialVersionUID = -537510807359422163L;
  
  /**
   * Starts false, so a form submitted without setting accept is rejected by
   * CharteConnexionFormValidator.
   */
  private boolean accept = false;
  
  private String codePorteur;
  
  /** @return the accept */
  public boolean isAccept() {
    return accept;
  }

  
  /** @param accept the accept to set */
  public void setAccept(boolean accept) {
    this.accept = accept;
  }

  
  public void setCodePorteur(String codePorteur) {
    this.codePorteur = codePorteur;
  }

  
  public String getCodePorteur() {
    return codePorteur;
  }

  
}
