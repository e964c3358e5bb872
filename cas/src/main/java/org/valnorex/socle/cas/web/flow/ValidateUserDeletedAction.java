/*
 * Maps the state of the account behind the current service principal to a web-flow event. The
 * principal id from the flow-scope service is split into a type prefix of LONGUEUR_USERTYPE
 * characters and a numeric id. For AL and UT the person is loaded for the porteur taken from the
 * ENT_PORTEUR header. The result is deleted when a deletion date is set, success for a live
 * account, warn when the account is not initialised and error when loading fails. CD and all other
 * types return success without any lookup.
 */
package org.valnorex.socle.cas.web.flow;

import javax.servlet.http.HttpServletRequest;

import org.inspektr.common.ioc.annotation.NotNull;
import org.jasig.cas.CentralAuthenticationService;
import org.jasig.cas.authentication.principal.ServicePrincipalAccessor;
import org.jasig.cas.authentication.principal.SimpleWebApplicationServiceImpl;
import org.jasig.cas.web.support.WebUtils;
import org.valnorex.socle.api.annuaire.business.PersonneBusiness;
import org.valnorex.socle.api.annuaire.dto.PersonneDto;
import org.valnorex.socle.cas.util.ConstantesCasServer;
import org.valnorex.socle.cas.util.SpringFactory;
import org.valnorex.socle.core.utils.log.Logger;
import org.springframework.webflow.action.AbstractAction;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

/**
 * Cette action teste si le compte de l'utilisateur à été supprimé
 */
public final class ValidateUserDeletedAction extends AbstractAction {

  public static final Logger LOGGER = Logger.getLogger(ValidateUserDeletedAction.class);

  @NotNull
  private CentralAuthenticationService centralAuthenticationService;

  private PersonneBusiness personneBusiness =
      (PersonneBusiness) SpringFactory.getInstance()
          .getClassPathXmlApplicationContext().getBean("personneBusiness");

  @Override
  protected Event doExecute(RequestContext context) {

    final SimpleWebApplicationServiceImpl service = (SimpleWebApplicationServiceImpl) context
        .getFlowScope().get("service");

    // Work out the remote_user
    final String remoteUser = ServicePrincipalAccessor.getPrincipal(service).getId();
    // The principal id must be at least LONGUEUR_USERTYPE characters long; the remainder after the
    // prefix is taken as the numeric id.
    final String userType = remoteUser.substring(0, ConstantesCasServer.LONGUEUR_USERTYPE);
    final String userId = remoteUser.substring(ConstantesCasServer.LONGUEUR_USERTYPE);

    // Test if the user type is PERS student (AL) or Administrative professional (UT)
    if (userType.equals("AL") || userType.equals("UT")) {
      // **************************
      // TEST IF USER IS VALID
      PersonneDto user = null;

      final HttpServletRequest request = WebUtils
          .getHttpServletRequest(context);
      try {
        user = personneBusiness
            .getPersonneDto(new Long(userId), request.getHeader("ENT_PORTEUR"));
      } catch (Exception e) {

        // Any lookup failure, including a non-numeric id rejected by new Long, ends the flow with
        // error.
        LOGGER.error("Erreur lors de la récupération de l'utilisateur");
        return error();
      }
      if (user != null) {
        if (user.isCompteInitialise()) {
          // The deletion date is only checked for initialised accounts; an uninitialised account
          // returns warn even if it has a deletion date.
          if (user.getDateSuppression() != null) {
            // la date de suppression n'est pas nulle, donc le compte doit être supprimé
            return deleted();
          } else {
            return success();
          }
        } else {
          // Compte non initialisé
          return warn();
        }
      } else {
        // Probleme lors de la recuperation de l'utilisateur
        return error();
      }
    } else if ("CD".equals(userType)) {

      return success();

    } else {
      // DO NOTHING
      return success();
    }
  }

  public void setCentralAuthenticationService(
      CentralAuthenticationService centralAuthenticationService) {
    this.centralAuthenticationService = centralAuthenticationService;
  }

  /**
   * These helpers wrap AbstractAction.result to build events with custom ids, beyond success and
   * error, for the flow definition to transition on.
   */
  private Event warn() {

    return result("warn");
  }

  private Event charte() {

    return result("charte");
  }

  private Event parent() {

    return result("parent");
  }

  private Event renew() {

    return result("renew");
  }

  private Event deleted() {

    return result("deleted");
  }
}
