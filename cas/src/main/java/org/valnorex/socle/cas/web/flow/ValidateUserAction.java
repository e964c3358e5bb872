/*
 * Web-flow action that decides where a freshly authenticated user goes next, returning an Event
 * whose id selects the next transition. It reads the principal id of the flow's service and splits
 * it into a type prefix and a numeric id. For types "AL" and "UT" it loads the person and, for
 * parents, their children through the three business beans. The checks run in a fixed order:
 * unselected children (register), uninitialised account (warn), reset password (renew), unaccepted
 * charter (parent or charte), then parent children again (parent). A user who passes every check,
 * and every other user type, gets success.
 */
package org.valnorex.socle.cas.web.flow;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.inspektr.common.ioc.annotation.NotNull;
import org.jasig.cas.CentralAuthenticationService;
import org.jasig.cas.authentication.principal.ServicePrincipalAccessor;
import org.jasig.cas.authentication.principal.SimpleWebApplicationServiceImpl;
import org.jasig.cas.web.support.WebUtils;
import org.valnorex.socle.api.annuaire.business.EleveBusiness;
import org.valnorex.socle.api.annuaire.business.PersRelationBusiness;
import org.valnorex.socle.api.annuaire.business.PersonneBusiness;
import org.valnorex.socle.api.annuaire.dto.EleveDto;
import org.valnorex.socle.api.annuaire.dto.PersRelationDto;
import org.valnorex.socle.api.annuaire.dto.PersonneDto;
import org.valnorex.socle.api.annuaire.util.ProfilEnum;
import org.valnorex.socle.cas.util.ConstantesCasServer;
import org.valnorex.socle.cas.util.Requestutils;
import org.valnorex.socle.cas.util.SpringFactory;
import org.springframework.webflow.action.AbstractAction;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

public final class ValidateUserAction
        extends AbstractAction {

    @NotNull
    private CentralAuthenticationService centralAuthenticationService;

    /**
     * The business beans are looked up from the SpringFactory context when the action is
     * instantiated, unlike centralAuthenticationService, which is set through its setter.
     */
    private PersonneBusiness personneBusiness
            = (PersonneBusiness) SpringFactory.getInstance()
            .getClassPathXmlApplicationContext().getBean("personneBusiness");

    private PersRelationBusiness persRelationBusiness
            = (PersRelationBusiness) SpringFactory.getInstance()
            .getClassPathXmlApplicationContext().getBean("persRelationBusiness");

    private EleveBusiness eleveBusiness
            = (EleveBusiness) SpringFactory.getInstance()
            .getClassPathXmlApplicationContext().getBean("eleveBusiness");

    protected Event doExecute(RequestContext context) {
        logger.debug("ValidateUserAction doExecute start");

        // The flow must hold a SimpleWebApplicationServiceImpl under "service"; any other type
        // makes this cast throw ClassCastException.
        SimpleWebApplicationServiceImpl service = (SimpleWebApplicationServiceImpl)
                context.getFlowScope().get("service");

        String remoteUser = ServicePrincipalAccessor.getPrincipal(service).getId();

        logger.debug("remoteUser [" + remoteUser + "]");

        // The first LONGUEUR_USERTYPE characters give the user type and the rest give the id; with
        // a length of 2, "UT1234" yields type "UT" and id "1234". A shorter principal id makes
        // substring throw outside any catch.
        String userType = remoteUser.substring(0, ConstantesCasServer.LONGUEUR_USERTYPE);
        String userId = remoteUser.substring(ConstantesCasServer.LONGUEUR_USERTYPE);

        if (userType.equals("AL") || userType.equals("UT")) {

            List<EleveDto> enfantsActifsList = null;
            List<EleveDto> enfantsList = null;
            PersonneDto user = null;

            HttpServletRequest request =
                    WebUtils.getHttpServletRequest(context);

            String codePorteur = Requestutils.getPorteurFromRequest(request);
            
            // A non-numeric id, a null user or any business failure lands in the catch and ends
            // this step with the error event.
            try {
                user = personneBusiness.getPersonneDto(new Long(userId), codePorteur);

                // Children are loaded only for parents, so for other profiles both lists stay null
                // and the register check below cannot fire.
                if (user.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_PARENT)) {
                    logger.debug("profil parent");
                    PersRelationDto persRelation = persRelationBusiness.getPersRelationDto(user.getPersonneId());
                    enfantsList = eleveBusiness.getEleveDtoListParParent(persRelation.getPersonneId(), codePorteur);
                    enfantsActifsList = eleveBusiness.getEleveDtoSelectionneListParParent(persRelation.getPersonneId(), codePorteur);
                }

            } catch (Exception e) {
                logger.error("Erreur lors de la r\ufffdcup\ufffdration de l'utilisateur");
                return error();
            }

            if (user != null) {
                // A parent with children of whom none is selected must register first: 2 children
                // and an empty selected list give "register" before the account and charter
                // checks.
                if((enfantsList != null && !enfantsList.isEmpty()) && (enfantsActifsList == null || enfantsActifsList.isEmpty())) {
                    return result("register");
                }

                if (user.isCompteInitialise() == true) {
                    // Stays false if the lookup fails, so a lookup error is treated as a charter
                    // not yet accepted.
                    Boolean isCharteAccepte = false;

                    try {
                        isCharteAccepte =
                                personneBusiness.isCharteAccepte(new Long(userId), Requestutils.getPorteurFromRequest(request));
                    } catch (Exception e) {
                        logger.error("Erreur lors de la r\ufffdcup\ufffdration de la charte");
                    }

                    // A reset password takes priority over the charter, so such a user is sent to
                    // renew even if the charter is unaccepted.
                    if (user.isMotPasseReinitialise() == true) {
                        return renew();
                    }

                    if (isCharteAccepte == false) {
                        if (user.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_PARENT)) {
                            logger.error("charte non accepte pour parent affichage vue parent");
                            return parent();
                        } else {
                            logger.warn("CHARTE NON ACCEPTE");
                            return charte();
                        }
                    }

                    // Unlike the first check, these queries use the user's own id rather than the
                    // id from PersRelationDto. A failure here is only logged, and the user
                    // proceeds to success.
                    if (user.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_PARENT)) {
                        List<EleveDto> listEnfantsActives    = null;
                        List<EleveDto> listTousEnfantsParents = null;
                        try {
                            listTousEnfantsParents = eleveBusiness.
                                getEleveDtoListParParent(user.getPersonneId(), codePorteur);
                            listEnfantsActives    = eleveBusiness.
                                getEleveDtoSelectionneListParParent(user.getPersonneId(), codePorteur);
                            
                            // Fires when the parent has at least one child and the selected list
                            // is null or empty.
                            if (listTousEnfantsParents != null &&
                                listTousEnfantsParents.size() != 0 &&
                                (listEnfantsActives == null ||
                                     (listEnfantsActives != null &&
                                      listEnfantsActives.size() == 0))){
                                logger.error("Les eleves du parent ne sont pas rattach\ufffds au parent");
                                return parent();
                            }
                        } catch (Exception e) {
                            logger.error("Erreur lors de la r\ufffdcup\ufffdration des enfants d'un parent");
                        }
                    }
                    return success();
                } else {
                    // An account not yet initialised gets the warn event without any password or
                    // charter check.
                    return warn();
                }
            }
        } else if ("CD".equals(userType)) {
            return success();
        }
        // Reached for "CD" through the branch above and for any other type prefix, all of which
        // succeed without lookups.
        return success();
    }

    public void setCentralAuthenticationService(
            final CentralAuthenticationService centralAuthenticationService) {
        this.centralAuthenticationService = centralAuthenticationService;
    }

    /**
     * Each helper wraps result(String), which builds an Event with that id and this action as
     * source.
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
