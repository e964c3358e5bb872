/*
 * Serializable holder for the new password and its confirmation typed on the renewal page; the
 * submit action reads only the password field.
 */
package org.valnorex.socle.cas.web.flow.renew.form;

import java.io.Serializable;

/**
 * Formulaire de choix d'un nouveau mot de passe.
 */
public class RenewPasswordForm implements Serializable {

  private static final long serialVersionUID = 1L;

  private String password;

  private String confirmPassword;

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
}
