/*
 * Web Flow form action for the form where a user declares an establishment code. referenceData
 * publishes the form name as "commandName" in request scope and copies the short name of the
 * porteur found from the request onto the form. submit returns success without further work. The
 * business bean comes from SpringFactory's context when the action is built, and the other
 * collaborators arrive through setters.
 */
package org.valnorex.socle.cas.web.flow.deploy;

import javax.servlet.http.HttpServletRequest;

import org.inspektr.common.ioc.annotation.NotNull;
import org.jasig.cas.CentralAuthenticationService;
import org.jasig.cas.web.bind.CredentialsBinder;
import org.jasig.cas.web.support.WebUtils;
import org.valnorex.socle.api.annuaire.business.EtablissementBusiness;
import org.valnorex.socle.api.annuaire.dto.PorteurDto;
import org.valnorex.socle.cas.util.Requestutils;
import org.valnorex.socle.cas.util.SpringFactory;
import org.valnorex.socle.cas.web.flow.deploy.form.DeployForm;
import org.springframework.validation.DataBinder;
import org.springframework.web.util.CookieGenerator;
import org.springframework.webflow.action.FormAction;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

/**
 * Classe comportant les actions
 * d'initialisaion du formulaire, de binding et 
 * de soumission du formulaire de deploy.
 *
 */
public class DeployViaFormAction extends FormAction {

  private EtablissementBusiness etablissementBusiness = (EtablissementBusiness) SpringFactory
      .getInstance().getClassPathXmlApplicationContext().getBean(
          "etablissementBusiness");

  private CredentialsBinder credentialsBinder;

  @NotNull
  private CentralAuthenticationService centralAuthenticationService;

  @NotNull
  private CookieGenerator warnCookieGenerator;

 
  
  @Override
  protected final void doBind(RequestContext context, DataBinder binder) throws Exception {
        
    // Binding is passed unchanged to FormAction, and the method is final so subclasses cannot
    // alter it.
    super.doBind(context, binder);

  };

  public Event referenceData(RequestContext context) throws Exception {
    context.getRequestScope().put("commandName", getFormObjectName());
    HttpServletRequest request = WebUtils.getHttpServletRequest(context);
    DeployForm form = (DeployForm) getFormObject(context);
    // The porteur code read from the request selects which PorteurDto's short name is shown; a
    // null result would make the next line throw.
    PorteurDto porteurDto = etablissementBusiness
        .getPorteurDto(Requestutils.getPorteurFromRequest(request));
    form.setCodePorteur(porteurDto.getNomCourt());
    return success();
  }

  /**
   * Handle the submission of the deploy form.
   *
   */
  public final Event submit(RequestContext context) throws Exception {
    return success();
  }

  protected void initAction() {
  }

  public void setCredentialsBinder(CredentialsBinder credentialsBinder) {
    this.credentialsBinder = credentialsBinder;
  }

  public void setCentralAuthenticationService(
      CentralAuthenticationService centralAuthenticationService) {
    this.centralAuthenticationService = centralAuthenticationService;
  }

  public void setWarnCookieGenerator(CookieGenerator warnCookieGenerator) {
    this.warnCookieGenerator = warnCookieGenerator;
  }

}
