/*
 * Web Flow action that saves the password chosen on the renewal page for the account behind the
 * current service. It takes the numeric person id from the principal of the service held in flow
 * scope. It then tries the pupil, education staff, relative and other directories in that order.
 * The first directory that knows the id gets back its own DTO with the hashed password and the
 * reset flag cleared, and the flow receives success; if none knows the id, the flow receives
 * error.
 */
package org.valnorex.socle.cas.web.flow.renew;

import org.jasig.cas.authentication.principal.AbstractWebApplicationService;
import org.jasig.cas.authentication.principal.ServicePrincipalAccessor;
import org.valnorex.socle.api.annuaire.business.AutreBusiness;
import org.valnorex.socle.api.annuaire.business.EleveBusiness;
import org.valnorex.socle.api.annuaire.business.PersEducNatBusiness;
import org.valnorex.socle.api.annuaire.business.PersRelationBusiness;
import org.valnorex.socle.api.annuaire.dto.AutreDto;
import org.valnorex.socle.api.annuaire.dto.EleveDto;
import org.valnorex.socle.api.annuaire.dto.PersEducNatDto;
import org.valnorex.socle.api.annuaire.dto.PersRelationDto;
import org.valnorex.socle.api.annuaire.dto.PersonneDto;
import org.valnorex.socle.cas.util.ConstantesCasServer;
import org.valnorex.socle.cas.util.SpringFactory;
import org.valnorex.socle.cas.web.flow.renew.form.RenewPasswordForm;
import org.valnorex.socle.core.utils.CryptageUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.webflow.action.FormAction;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

/**
 * Enregistre le nouveau mot de passe (MD5) d'un compte au mot de passe réinitialisé et lève la réinitialisation.
 */
public class RenewPasswordViaFormAction extends FormAction {

  /**
   * Resolved once, when the action is built; each lookup below asks this context for a business
   * bean by name.
   */
  private final ApplicationContext ctx = SpringFactory.getInstance().getClassPathXmlApplicationContext();

  public final Event submit(RequestContext context) throws Exception {
    RenewPasswordForm form = (RenewPasswordForm) getFormObject(context);
    // Drops the first LONGUEUR_USERTYPE characters of the principal id and parses the rest as a
    // Long. If the rest is not numeric, NumberFormatException is thrown before any directory is
    // read.
    Long id = new Long(ServicePrincipalAccessor.getPrincipal(
        (AbstractWebApplicationService) context.getFlowScope().get("service")).getId().substring(ConstantesCasServer.LONGUEUR_USERTYPE));
    EleveBusiness eleveBusiness = (EleveBusiness) ctx.getBean("eleveBusiness");
    EleveDto eleve = eleveBusiness.getEleveDto(id);
    // The order of these checks matters: an id known to several directories is updated only in the
    // first one that returns it.
    if (eleve != null) {
      eleveBusiness.majEleveDto(nouveau(eleve, form));
      return success();
    }
    PersEducNatBusiness persEducNatBusiness = (PersEducNatBusiness) ctx.getBean("persEducNatBusiness");
    PersEducNatDto pers = persEducNatBusiness.getPersEducNatDtoParId(id);
    if (pers != null) {
      persEducNatBusiness.majPersEducNatDto(nouveau(pers, form));
      return success();
    }
    PersRelationBusiness persRelationBusiness = (PersRelationBusiness) ctx.getBean("persRelationBusiness");
    PersRelationDto parent = persRelationBusiness.getPersRelationDto(id);
    if (parent != null) {
      persRelationBusiness.majPersRelationDto(nouveau(parent, form));
      return success();
    }
    AutreBusiness autreBusiness = (AutreBusiness) ctx.getBean("autreBusiness");
    AutreDto autre = autreBusiness.getAutreDtoParId(id);
    if (autre != null) {
      autreBusiness.majAutreDto(nouveau(autre, form));
      return success();
    }
    return error();
  }

  /**
   * Changes the given DTO in place and returns that same object, so each directory's update call
   * receives the instance its own getter produced. Clearing the reset flag means the next login no
   * longer goes to the renewal page.
   */
  private static <T extends PersonneDto> T nouveau(T personne, RenewPasswordForm form) {
    personne.setMotPasse(CryptageUtils.md5(form.getPassword()));
    personne.setMotPasseReinitialise(false);
    return personne;
  }
}
