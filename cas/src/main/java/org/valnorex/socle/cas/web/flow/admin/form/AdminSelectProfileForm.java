package org.valnorex.socle.cas.web.flow.admin.form;

import java.io.Serializable;

/**
 * Choix du profil (administrateur ou non) d'un utilisateur connecté par la fédération d'identité.
 */
public class AdminSelectProfileForm implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Federated login, possibly "UT" followed by a person id.
   */
  private String login;

  /**
   * Button value; "Oui" selects the admin profile.
   */
  private String action;

  public String getLogin() {
    return login;
  }

  public void setLogin(String login) {
    this.login = login;
  }

  public String getAction() {
    return action;
  }

  public void setAction(String action) {
    this.action = action;
  }
}
