package org.valnorex.socle.cas.web.flow.auth.form;

import java.io.Serializable;
import org.jasig.cas.authentication.principal.UsernamePasswordCredentials;

/**
 * Formulaire de connexion : identifiant et mot de passe, ou établissement choisi par un correspondant déploiement.
 */
public class AuthenticationForm extends UsernamePasswordCredentials implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Set by the form when a deployment correspondent is acting.
   */
  private String traitementDeploy;

  /**
   * Code of the establishment chosen in that case; username and password come from the parent
   * class.
   */
  private String codeRne;

  public String getTraitementDeploy() {
    return traitementDeploy;
  }

  public void setTraitementDeploy(String traitementDeploy) {
    this.traitementDeploy = traitementDeploy;
  }

  public String getCodeRne() {
    return codeRne;
  }

  public void setCodeRne(String codeRne) {
    this.codeRne = codeRne;
  }
}
