/*
 * Decides, after the session has been populated, whether a user must go through the extra
 * "calculette" login step or can be logged straight into CAS. It reads ENT_USERTYPE and ENT_USERID
 * from the session and only checks types AL, UT and CD; any other type passes with success. For
 * those three it loads the person for the porteur of the request and reads the per-porteur
 * login-form setting. Teachers, staff holding a listed school-life function, missing users and
 * uninitialised accounts yield error. Other initialised users get a ticket-granting ticket built
 * by setCredentials from the type and id, then success.
 */
package org.valnorex.socle.cas.web.flow;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.inspektr.common.ioc.annotation.NotNull;
import org.jasig.cas.CentralAuthenticationService;
import org.jasig.cas.authentication.principal.UsernamePasswordCredentials;
import org.jasig.cas.ticket.TicketException;
import org.jasig.cas.web.support.WebUtils;
import org.valnorex.socle.api.annuaire.business.GroupeScolariteBusiness;
import org.valnorex.socle.api.annuaire.business.PersonneBusiness;
import org.valnorex.socle.api.annuaire.dto.EtablissementDto;
import org.valnorex.socle.api.annuaire.dto.PersonneDto;
import org.valnorex.socle.api.annuaire.util.ProfilEnum;
import org.valnorex.socle.cas.util.ConstantesCasServer;
import org.valnorex.socle.cas.util.Requestutils;
import org.valnorex.socle.cas.util.SpringFactory;
import org.valnorex.socle.core.utils.config.ConfigAppli;
import org.valnorex.socle.core.utils.log.Logger;
import org.springframework.webflow.action.AbstractAction;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

public final class ValidateUserCalculetteAction extends AbstractAction {

  public static final Logger LOGGER = Logger.getLogger(
      ValidateUserCalculetteAction.class);

  @NotNull
  private CentralAuthenticationService centralAuthenticationService;

  private GroupeScolariteBusiness groupeScolariteBusiness =
      (GroupeScolariteBusiness) SpringFactory.getInstance()
          .getClassPathXmlApplicationContext().getBean("groupeScolariteBusiness");
  private PersonneBusiness personneBusiness =
      (PersonneBusiness) SpringFactory.getInstance()
          .getClassPathXmlApplicationContext().getBean("personneBusiness");
  private ConfigAppli configAppli =
      (ConfigAppli) SpringFactory.getInstance()
          .getClassPathXmlApplicationContext().getBean("configAppli");

  @Override
  protected Event doExecute(RequestContext context) {

    final HttpServletRequest request = WebUtils
        .getHttpServletRequest(context);

    // Work out the remote_user
    final String userType =
        (String) context.getExternalContext().getSessionMap().get("ENT_USERTYPE");
    final String userId =
        (String) context.getExternalContext().getSessionMap().get("ENT_USERID");
    // The CAS username is the type prefix followed by the id; for example "UT" and "1234" give
    // "UT1234".
    final String remoteUser = userType + userId;

    // Test if the user type is PERS student (AL) or Administrative professional (UT) or parent (CD)
    if (!userType.equals("AL") && !userType.equals("UT") && !userType.equals("CD")) {

      // DO NOTHING
      return success();
    }

    // **************************
    // TEST IF USER IS VALID

    PersonneDto user = null;
    // The porteur code is used both for the directory lookups and as a suffix of the configuration
    // key, so each porteur has its own login-form setting.
    String codePorteurStr = Requestutils.getPorteurFromRequest(request);
    try {
      // A non-numeric userId makes new Long throw; the exception is caught and logged, leaving
      // user null so the flow ends in error.
      user = personneBusiness.getPersonneDto(new Long(userId), codePorteurStr);
    } catch (Exception e) {
      LOGGER.error(
          "Erreur lors de la récupération de l'utilisateur d'id " + userId + " : ", e);
    }

    if (user != null) {
      LOGGER.info("L'utilisateur " + user.getLogin() + " a été récupéré avec succès");

      // On vérifie si son compte a été initialisé
      if (user.isCompteInitialise()) {
        LOGGER.info("L'utilisateur " + user.getLogin() + " est initialisé");

        // On vérifie si on utilise la calculette
        String choixMdpScol = configAppli.getProprieteStr(ConstantesCasServer.LVL2_LOGIN_FORM_TYPE
             +codePorteurStr);
        // Any value other than LOGIN_FORM_NONE enables the check, and LOGIN_FORM_NONE.equals(null)
        // is false, so a null setting also counts as enabled.
        if (!ConstantesCasServer.LOGIN_FORM_NONE.equals(choixMdpScol)) {
          LOGGER.info("Le mode de connexion " + choixMdpScol + " est activé");

          // On récupère le type de l'utilisateur
          if (user.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_ENSEIGNANT)) {
            // Calculette toujours activée pour les enseignants
            LOGGER.info("L'utilisateur " + user.getLogin() + " est un enseignant");
            // Teachers always return error here, before any ticket is created, whatever their
            // establishments or functions.
            return error();
          } else if (user.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_PERSONNEL)) {
            LOGGER.info("L'utilisateur " + user.getLogin() + " est un personnel");

            Long personneIdLg = user.getPersonneId();
            // Starts as an empty list so a failed lookup below still leaves a usable, empty list
            // of establishments.
            List<EtablissementDto> etablissementDtoList = new ArrayList<EtablissementDto>();
            try {
              etablissementDtoList =
                  groupeScolariteBusiness.getEtablissementDtoListParUtilisateurId(personneIdLg,
                      "UT", codePorteurStr);
            } catch (Exception e) {
              LOGGER.error("Erreur lors de la récupération des établissements", e);
            }


            boolean isPersVieScolaire = false;
            try {
              List<Long> etablissementIdList = new ArrayList<Long>();
              // The lookup may return null, in which case the function check runs with an empty
              // establishment id list.
              if (etablissementDtoList != null) {
                LOGGER.info(
                    "L'utilisateur " + user.getLogin() + " a des fonctions sur " +
                        etablissementDtoList.size() + " établissement(s)");
                for (EtablissementDto etablissementDto : etablissementDtoList) {
                  etablissementIdList.add(etablissementDto.getEtablissementId());
                }
              }
              // The user needs the calculette if they hold any one of these nine function codes in
              // their establishments.
              List<String> listFonction = new ArrayList<String>(9);
              listFonction.add("DIR");
              listFonction.add("EDU");
              listFonction.add("CTR");
              listFonction.add("CPD");
              listFonction.add("COR");
              listFonction.add("SUR");
              listFonction.add("AED");
              listFonction.add("ADF");
              listFonction.add("COL");

              // The check uses the session userId, not the personneId read from the DTO.
              if (groupeScolariteBusiness.isUneDesFonctionsPresentPouPersonne(Long.valueOf(userId),
                  etablissementIdList,
                  listFonction, false)) {
                LOGGER.info("L'utilisateur " + user.getLogin() +
                    " a une fonction nécessitant l'affichage de la calculette");
                isPersVieScolaire = true;
              }
            } catch (Exception e) {
              LOGGER.error(
                  "Une erreur lors du traitement des fonctions de l'utilisateur " +
                      user.getLogin() + " s'est produite " + e.getMessage());
              // If the function check fails, the code assumes the calculette is needed rather than
              // logging the user in directly.
              isPersVieScolaire = true;
            }

            if (isPersVieScolaire) {
              LOGGER.info("La calculette doit s'afficher pour l'utilisateur " + user.getLogin());
              return error();
            }
            LOGGER.info(
                "La calculette ne doit pas s'afficher pour l'utilisateur " + user.getLogin());
          } else {
            // L'utilisateur n'est ni un enseignant, ni un personnel
            LOGGER.info("L'utilisateur " + user.getLogin() +
                " n'est ni un enseignant, ni un personnel");
          }
          // Staff without a listed function and users with neither profile reach this point and
          // are logged in; a ticket failure turns the result into error.
          if (!setCredentials(remoteUser, context)) {
            return error();
          }
        } else {
          // With the login form disabled, every initialised user, teachers included, is logged in
          // directly.
          LOGGER.info("Aucuns mode de connexion (" + choixMdpScol + ") n'est activé");
          if (!setCredentials(remoteUser, context)) {
            return error();
          }
        }
        return success();
      } else {
        // L'utilisateur n'est pas initialise
        LOGGER.warn("L'utilisateur " + user.getLogin() + " n'est pas initialisé");
        return error();
      }
    } else {
      LOGGER.warn("L'utilisateur " + userId + " n'a pas été trouvé dans la base");
      return error();
    }
  }

  public void setCentralAuthenticationService(
      CentralAuthenticationService centralAuthenticationService) {
    this.centralAuthenticationService = centralAuthenticationService;
  }

  /**
   * Builds credentials holding only the username, with no password, asks CAS for a ticket-granting
   * ticket and stores it in request scope. It returns false instead of throwing when CAS raises a
   * TicketException, so callers map that case to error.
   */
  private boolean setCredentials(String remoteUser, RequestContext context) {

    final UsernamePasswordCredentials credentials = new UsernamePasswordCredentials();
    credentials.setUsername(remoteUser);
    try {
      WebUtils.putTicketGrantingTicketInRequestScope(context,
          centralAuthenticationService.createTicketGrantingTicket(credentials));
      return true;
    } catch (TicketException e) {
      LOGGER.error("Erreur lors de l'initialisation du credential", e);
      return false;
    }
  }
}
