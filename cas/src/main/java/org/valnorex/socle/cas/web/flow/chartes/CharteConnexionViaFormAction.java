/*
 * Web Flow form action for the usage-charter step. referenceData fills the form with the short
 * name of the porteur found from the request, and submit records charter acceptance for the
 * principal held in flow scope. The principal id is a profile prefix followed by a numeric person
 * id. Only the "UT" and "AL" profiles cause a write, and any other profile still ends in success.
 * The business beans are fetched from SpringFactory's application context when the action is
 * created.
 */
package org.valnorex.socle.cas.web.flow.chartes;

import javax.servlet.http.HttpServletRequest;

import org.jasig.cas.authentication.principal.ServicePrincipalAccessor;
import org.jasig.cas.authentication.principal.SimpleWebApplicationServiceImpl;
import org.jasig.cas.ticket.TicketException;
import org.jasig.cas.web.support.WebUtils;
import org.valnorex.socle.api.annuaire.business.EtablissementBusiness;
import org.valnorex.socle.api.annuaire.business.PersonneBusiness;
import org.valnorex.socle.api.annuaire.dto.PorteurDto;
import org.valnorex.socle.cas.util.ConstantesCasServer;
import org.valnorex.socle.cas.util.Requestutils;
import org.valnorex.socle.cas.util.SpringFactory;
import org.valnorex.socle.cas.web.flow.chartes.form.CharteConnexionForm;
import org.springframework.validation.DataBinder;
import org.springframework.validation.Errors;
import org.springframework.webflow.action.FormAction;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

public class CharteConnexionViaFormAction extends FormAction {

	


  private PersonneBusiness personneBusiness = (PersonneBusiness)SpringFactory.getInstance().getClassPathXmlApplicationContext().getBean("personneBusiness");
    
  private EtablissementBusiness etablissementBusiness = (EtablissementBusiness)SpringFactory.getInstance().getClassPathXmlApplicationContext().getBean("etablissementBusiness");
  
		
  @Override
  protected final void doBind(RequestContext context, DataBinder binder) throws Exception {
	  
	super.doBind(context, binder);

  };
  
  public Event referenceData(RequestContext context) throws Exception {
	
	// The view binds against the form name that is published as "commandName" in request scope.
	context.getRequestScope().put("commandName", getFormObjectName());
	HttpServletRequest request = WebUtils.getHttpServletRequest(context);
		
	CharteConnexionForm form = (CharteConnexionForm)getFormObject(context);
	
	
	// A null PorteurDto from this lookup would make the next line throw.
	PorteurDto porteurDto = etablissementBusiness.getPorteurDto(Requestutils.getPorteurFromRequest(request));
	
	form.setCodePorteur(porteurDto.getNomCourt());
	
	return success();
  }
  
  /**
   * Handle the submission of the charter form.
   *
   */
  public final Event submit(RequestContext context) throws Exception {
	
	// With no service in flow scope, or a service carrying no principal, the step falls through to
	// error.
	SimpleWebApplicationServiceImpl service = (SimpleWebApplicationServiceImpl)context.getFlowScope().get("service");
	if (service != null) {
	  if (ServicePrincipalAccessor.getPrincipal(service) != null ) {
	    String id = ServicePrincipalAccessor.getPrincipal(service).getId();
	    String userId = getUserId(id);
	    String userProfil = getProfil(id);
	      
	    HttpServletRequest request = WebUtils.getHttpServletRequest(context);	  	
	    // equals on a two-letter code can only match when LONGUEUR_USERTYPE is 2; with that
	    // length, "UT42" splits into profile "UT" and person id "42".
	    if (userProfil.equals("UT") || userProfil.equals("AL")) {
	      try {
	        // Acceptance is written only if not already recorded, so a second submit does not
	        // write again; a non-numeric id or a failing business call becomes the error event.
	        if (!personneBusiness.isCharteAccepte(Long.parseLong(userId),Requestutils.getPorteurFromRequest(request))) {
	    	  personneBusiness.accepteCharte(Long.parseLong(userId),Requestutils.getPorteurFromRequest(request));
	    	}
	    	  
	      }
	      catch (Exception e) {
	        return error();
	      }
	    }		
	    return success();
	  }
	   
	}
	return error();
	
  }
 
  
  private Event warn() {
    return result("warn");
  }
  
  
  private final void populateErrorsInstance(
      final RequestContext context, final TicketException e) {

    try {
	  final Errors errors = getFormErrors(context);
	  errors.reject(e.getCode(), e.getCode());
    } catch (final Exception fe) {
      logger.error(fe,fe);
    }
  }

  
  
  
  protected void initAction() {
  }
  
  /**
   * Returns the leading LONGUEUR_USERTYPE characters of the principal id; an id shorter than that
   * throws StringIndexOutOfBoundsException.
   */
  private String getProfil(String userId) {
	  return userId.substring(0, ConstantesCasServer.LONGUEUR_USERTYPE) ;
  }
  
  private String getUserId(String userId) {
	  return userId.substring(ConstantesCasServer.LONGUEUR_USERTYPE);
	  
  }
  
  

  
}
