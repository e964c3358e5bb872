/*
 * Handles submission of the admin profile choice form and logs the user into CAS under the chosen
 * identity. It reads the login and the answer from the form and builds the federation login by one
 * of three rules. It then creates a ticket-granting ticket for that username, stores it in request
 * scope and sets or clears the warn cookie. Parsing, lookup and ticket exceptions are not caught
 * and propagate out of submit.
 */
package org.valnorex.socle.cas.web.flow.admin;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.inspektr.common.ioc.annotation.NotNull;
import org.jasig.cas.CentralAuthenticationService;
import org.jasig.cas.authentication.principal.UsernamePasswordCredentials;
import org.jasig.cas.web.bind.CredentialsBinder;
import org.jasig.cas.web.support.WebUtils;
import org.valnorex.socle.api.annuaire.business.PersonneBusiness;
import org.valnorex.socle.api.annuaire.dto.PersonneDto;
import org.valnorex.socle.cas.util.ConstantesCasServer;
import org.valnorex.socle.cas.util.Requestutils;
import org.valnorex.socle.cas.util.SpringFactory;
import org.valnorex.socle.cas.web.flow.admin.form.AdminSelectProfileForm;
import org.springframework.util.StringUtils;
import org.springframework.web.util.CookieGenerator;
import org.springframework.webflow.action.FormAction;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

public class AdminSelectProfileViaFormAction extends FormAction {

  private PersonneBusiness personneBusiness = (PersonneBusiness) SpringFactory.getInstance()
      .getClassPathXmlApplicationContext().getBean("personneBusiness");

  @NotNull
  private CentralAuthenticationService centralAuthenticationService;

  @NotNull
  private CookieGenerator warnCookieGenerator;

  /**
   * The form action is compared case-insensitively, so "oui" or "OUI" also select the admin
   * profile.
   */
  private final String buttonYesValue = "Oui";

  private CredentialsBinder credentialsBinder;


  /**
   * @param context the context
   * @return success
   * @throws Exception thrown upon any exception
   */
  public final Event submit(
      final RequestContext context) throws Exception {

    logger.debug("AdminSelectProfileViaFormAction - submit");

    final AdminSelectProfileForm form = (AdminSelectProfileForm) getFormObject(context);
    final String formLogin = form.getLogin();
    final String formAction = form.getAction();
    logger.debug("form.login [" + formLogin + "]");
    logger.debug("form.action [" + formAction + "]");
    boolean isAdminSelected = buttonYesValue.equalsIgnoreCase(formAction);

    // transformation du login : préfixe admin si le profil admin est choisi
    logger.debug("isAdminSelected [" + isAdminSelected + "]");
    final HttpServletRequest request = WebUtils.getHttpServletRequest(context);

    String codePorteurStr = Requestutils.getPorteurFromRequest(request);

    StringBuilder loginFederation = new StringBuilder();
    // For "UT" logins the rest is parsed as a person id and the login comes from the directory;
    // for example "UT42" with admin chosen gives PREFIX_LOGIN_ADL followed by the login of person
    // 42. A non-numeric suffix throws NumberFormatException out of submit.
    if(formLogin.startsWith("UT")){
      Long personneId= Long.parseLong(formLogin.substring("UT".length()));
      PersonneDto personneDto = personneBusiness
        .getPersonneDto(personneId,codePorteurStr);
      if(isAdminSelected){
        loginFederation.append(ConstantesCasServer.PREFIX_LOGIN_ADL);
      }
      loginFederation.append(personneDto.getLogin());
    } else if ((formLogin.startsWith(ConstantesCasServer.PREFIXE_LOGIN_SHIB))&&(isAdminSelected)){
      loginFederation.append(ConstantesCasServer.PREFIXE_LOGIN_SHIB);
      loginFederation.append(ConstantesCasServer.PREFIX_LOGIN_ADL);
      loginFederation.append(formLogin.substring(ConstantesCasServer.PREFIXE_LOGIN_SHIB.length()));
    } else {
      // Federated logins without admin, and any other login whatever the choice, are used
      // unchanged.
      loginFederation.append(formLogin);
    }

    logger.debug("loginFederation [" + loginFederation.toString() + "]");

    final UsernamePasswordCredentials credentials = new UsernamePasswordCredentials();
    credentials.setUsername(loginFederation.toString());

    // Only a username is set; if CAS refuses it, the TicketException propagates and the warn
    // cookie step below is skipped.
    WebUtils.putTicketGrantingTicketInRequestScope(context,
        centralAuthenticationService.createTicketGrantingTicket(credentials));

    putWarnCookieIfRequestParameterPresent(context);

    return success();
  }

  /**
   * A non-blank "warn" request parameter sets the cookie to "true"; otherwise the cookie is
   * removed, so an earlier choice is cleared on each submit.
   */
  private void putWarnCookieIfRequestParameterPresent(final RequestContext context) {
    final HttpServletResponse response = WebUtils.getHttpServletResponse(context);

    if (StringUtils.hasText(context.getExternalContext().getRequestParameterMap().get("warn"))) {
      this.warnCookieGenerator.addCookie(response, "true");
    } else {
      this.warnCookieGenerator.removeCookie(response);
    }
  }

  public final void setCentralAuthenticationService(final CentralAuthenticationService
      centralAuthenticationService) {
    this.centralAuthenticationService = centralAuthenticationService;
  }

  public final void setWarnCookieGenerator(final CookieGenerator warnCookieGenerator) {
    this.warnCookieGenerator = warnCookieGenerator;
  }

  public void setCredentialsBinder(CredentialsBinder credentialsBinder) {
    this.credentialsBinder = credentialsBinder;
  }
}
