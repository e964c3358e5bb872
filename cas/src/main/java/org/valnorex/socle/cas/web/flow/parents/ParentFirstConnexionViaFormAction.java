/*
 * Handles a parent's first-login form in a Spring Web Flow. referenceData fills the form with the
 * PorteurDto for the request's porteur code and with the parent id taken from the service
 * principal in flow scope. submit then either routes an already initialised account to the charte
 * or redirect outcome, or links the form's children, generates a password into the shared password
 * field, saves the contact data and e-mails the credentials. The business beans come from
 * SpringFactory's application context when the action is built, while the CAS collaborators and
 * the cookie generator arrive through setters.
 */
package org.valnorex.socle.cas.web.flow.parents;

import java.rmi.RemoteException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.inspektr.common.ioc.annotation.NotNull;
import org.jasig.cas.CentralAuthenticationService;
import org.jasig.cas.authentication.principal.ServicePrincipalAccessor;
import org.jasig.cas.authentication.principal.SimpleWebApplicationServiceImpl;
import org.jasig.cas.ticket.TicketException;
import org.jasig.cas.web.bind.CredentialsBinder;
import org.jasig.cas.web.support.WebUtils;
import org.valnorex.socle.api.annuaire.business.EleveBusiness;
import org.valnorex.socle.api.annuaire.business.EtablissementBusiness;
import org.valnorex.socle.api.annuaire.business.GroupeScolariteBusiness;
import org.valnorex.socle.api.annuaire.business.PersRelationBusiness;
import org.valnorex.socle.api.annuaire.business.PersonneBusiness;
import org.valnorex.socle.api.annuaire.dto.EleveDto;
import org.valnorex.socle.api.annuaire.dto.PersRelationDto;
import org.valnorex.socle.api.annuaire.dto.PersonneDto;
import org.valnorex.socle.api.annuaire.dto.PorteurDto;
import org.valnorex.socle.cas.util.ConstantesCasServer;
import org.valnorex.socle.cas.util.PasswordUtil;
import org.valnorex.socle.cas.util.Requestutils;
import org.valnorex.socle.cas.util.SpringFactory;
import org.valnorex.socle.cas.web.flow.parents.form.ParentFirstConnexionForm;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;
import org.valnorex.socle.core.utils.EmailMotPasseUtils;
import org.valnorex.socle.core.utils.config.ConfigAppli;
import org.valnorex.socle.core.utils.log.Logger;
import org.springframework.util.StringUtils;
import org.springframework.validation.DataBinder;
import org.springframework.validation.Errors;
import org.springframework.web.util.CookieGenerator;
import org.springframework.webflow.action.FormAction;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

/**
 * Gestion de la premi?re connexion pour la relation Parent-Eleve
 */

public class ParentFirstConnexionViaFormAction extends FormAction {

    public static final Logger LOGGER = Logger.getLogger(ParentFirstConnexionViaFormAction.class);

    /**
     * Looked up at field initialisation, so the SpringFactory context must be available before
     * this action is created.
     */
    private PersRelationBusiness persRelationBusiness = (PersRelationBusiness) SpringFactory
            .getInstance().getClassPathXmlApplicationContext().getBean("persRelationBusiness");
    private EtablissementBusiness etablissementBusiness = (EtablissementBusiness) SpringFactory
            .getInstance().getClassPathXmlApplicationContext().getBean("etablissementBusiness");
    private GroupeScolariteBusiness groupeScolariteBusiness = (GroupeScolariteBusiness) SpringFactory
            .getInstance().getClassPathXmlApplicationContext().getBean("groupeScolariteBusiness");
    private PersonneBusiness personneBusiness = (PersonneBusiness) SpringFactory
            .getInstance().getClassPathXmlApplicationContext().getBean("personneBusiness");
    private EleveBusiness eleveBusiness = (EleveBusiness) SpringFactory
            .getInstance().getClassPathXmlApplicationContext().getBean("eleveBusiness");


    /**
     * Written by createOrUpdateUserPortal and read afterwards in submit to save and e-mail it; as
     * an instance field it is shared by all requests on the same action, which is why submit is
     * synchronized.
     */
    String password;

    ConfigAppli configAppli = (ConfigAppli) SpringFactory
            .getInstance().getClassPathXmlApplicationContext().getBean("configAppli");

    private CredentialsBinder credentialsBinder;

    @NotNull
    private CentralAuthenticationService centralAuthenticationService;

    @NotNull
    private CookieGenerator warnCookieGenerator;


    /**
     * Constructeur.
     */
    public ParentFirstConnexionViaFormAction() {
    }

    /**
     * Binds the request to the form.
     */
    protected final void doBind(final RequestContext context,
                                final DataBinder binder) throws Exception {
        super.doBind(context, binder);
    }

    /**
     * Retire le pr?fixe de deux caract?res de l'identifiant.
     */
    private String getUserId(String userId) {
        // Keeps everything after the first LONGUEUR_USERTYPE characters; a shorter id makes
        // substring throw StringIndexOutOfBoundsException.
        return userId.substring(ConstantesCasServer.LONGUEUR_USERTYPE);
    }

    public Event referenceData(RequestContext context) throws Exception {

        // Exposes the form object name so the view can bind to the form under that name.
        context.getRequestScope().put("commandName", getFormObjectName());

        HttpServletRequest request = WebUtils.getHttpServletRequest(context);
        ParentFirstConnexionForm form = (ParentFirstConnexionForm) getFormObject(context);

        PorteurDto porteurDto = etablissementBusiness.getPorteurDto(
                Requestutils.getPorteurFromRequest(request));

        form.setPorteurDto(porteurDto);

        SimpleWebApplicationServiceImpl service = (SimpleWebApplicationServiceImpl) context
                .getFlowScope().get("service");

        // The parent id is set only when the flow holds a service whose principal has an id;
        // otherwise userIdParent keeps whatever value it had, and submit tests that value.
        if (service != null
                && ServicePrincipalAccessor.getPrincipal(service) != null && ServicePrincipalAccessor.getPrincipal(service).getId() != null) {
            String id = ServicePrincipalAccessor.getPrincipal(service).getId();
            // new Long throws NumberFormatException if what remains after the prefix is not a
            // decimal number.
            form.setUserIdParent(new Long(getUserId(id)));
        }

        return success();
    }

    /**
     * Traite la premi?re connexion d'un parent, une a la fois (le mot de passe est un champ de l'action partagee).
     */
    public final synchronized Event submit(final RequestContext context) throws Exception {

        logger.debug("ParentFirstConnexionViaFormAction.submit");

        HttpServletRequest request = WebUtils.getHttpServletRequest(context);
        ParentFirstConnexionForm form = (ParentFirstConnexionForm) getFormObject(context);

        Long parentId = form.getUserIdParent();
        // Fetched again on every submission, replacing the instance obtained at construction.
        configAppli = (ConfigAppli) SpringFactory
                .getInstance().getClassPathXmlApplicationContext().getBean("configAppli");
        // parentId is unboxed here, outside the try: a null id throws NullPointerException out of
        // submit instead of returning error(), while zero or a negative id gives error().
        if (parentId > 0) {
            try {
                PersRelationDto persRelation =
                        persRelationBusiness.getPersRelationDto(parentId);
                String codePorteur = Requestutils.getPorteurFromRequest(request);

                // Si le compte est d?j? initialis?
                if (persRelation.isCompteInitialise()) {

                    // An already initialised account gets no new password, saved contact data or
                    // e-mail; it only goes to the charte or redirect outcome.
                    boolean charteAccepte = personneBusiness.isCharteAccepte(persRelation.getPersonneId(), codePorteur);
                    List<EleveDto> listEnfantsActives = eleveBusiness.getEleveDtoSelectionneListParParent(persRelation.getPersonneId(), codePorteur);
                    List<EleveDto> listTousEnfantsParents = eleveBusiness.getEleveDtoListParParent(persRelation.getPersonneId(), codePorteur);
                    // When the parent has children but none is selected, the linking is redone
                    // from the form's children; the password generated by that call is not stored
                    // on this path.
                    if (listTousEnfantsParents != null && !listTousEnfantsParents.isEmpty() && (listEnfantsActives == null||
                            listEnfantsActives.isEmpty())){
                        logger.error("Les eleves du parent ne sont pas rattach\ufffds au parent");
                        creationGroupeRattachementEtCreationUtilisateurPortail(form, parentId, request);
                    }
                    if (charteAccepte) {
                        return redirect();
                    } else {
                        return charte();
                    }
                }

                // Must run before setMotPasse below, because this call is what fills the password
                // field through createOrUpdateUserPortal.
                creationGroupeRattachementEtCreationUtilisateurPortail(form, parentId, request);

                // Mise ? jour du compte ENT
                // D?finition du mot de passe

                persRelation.setEmail(form.getCourriel());
                persRelation.setMotPasse(password);

                // Each optional field overwrites the stored value only when non-empty; a null
                // value throws NullPointerException, which the catch below turns into error().
                if (!form.getTelephoneDomicile().equals(""))
                    persRelation.setTelephonePersonnel(form.getTelephoneDomicile());
                if (!form.getTelephonePortable().equals(""))
                    persRelation.setTelephonePortable(form.getTelephonePortable());
                if (!form.getTelephoneBureau().equals(""))
                    persRelation.setTelephoneProfessionnel(form.getTelephoneBureau());
                if (!form.getVille().equals(""))
                    persRelation.setVillePersonnelle(form.getVille());

                persRelationBusiness.majPersRelationDto(persRelation);

                // Reloaded after the update so the alias put in the mail comes from the saved
                // record.
                persRelation = persRelationBusiness.getPersRelationDto(parentId);

                PorteurDto porteur = etablissementBusiness.getPorteurDto(codePorteur);

                EmailMotPasseUtils emailMotDePasseUtils = (EmailMotPasseUtils)
                        SpringFactory.getInstance().getClassPathXmlApplicationContext().getBean("emailMotDePasseUtils");

                // The mail carries the clear password generated in this submission together with
                // the porteur's project address, name and ENT URL.
                emailMotDePasseUtils.envoyerMail(form.getCourriel(),
                        porteur.getEmailProjet(),
                        porteur.getNom(),
                        persRelation.getAlias(),
                        password,
                        porteur.getUrlAccesEnt());

                return success();

            } catch (Exception e) {
                // Any failure in the steps above is logged and mapped to the error event, after
                // whatever updates had already run.
                LOGGER.error("Erreur lors du traitement", e);
                return error();
            }

        } else {
            return error();
        }
    }

    private void creationGroupeRattachementEtCreationUtilisateurPortail(ParentFirstConnexionForm form, Long parentId, HttpServletRequest request) throws Exception {
        // A null child list throws NullPointerException in the loop; an empty list links nothing
        // but still generates a password.
        List<PersonneDto> enfantList = form.getIdEnfants();

        for (PersonneDto eleveDto : enfantList) {
            // For each child, the parent-child link is first marked valid, then the parent is
            // attached to that child's groups for the request's porteur.
            persRelationBusiness.majLienPersonneEleveValideByEleveIdPersonneId(parentId,
                    eleveDto.getPersonneId(),
                    true);

            groupeScolariteBusiness.rattacheParentGroupesApresValidation(parentId,
                    eleveDto.getPersonneId(),
                    Requestutils.getPorteurFromRequest(request));
        }

        createOrUpdateUserPortal(parentId, form.getIdEnfants(), request);
    }

    private void createOrUpdateUserPortal(Long parentId, List<PersonneDto> enfantList, HttpServletRequest request) throws RemoteException, ServiceTechniqueException, ServiceFonctionnelleException {

        // The generated password reaches submit through the shared field, not through a return
        // value.
        password = PasswordUtil.generatePassword();
    }

    /**
     * Handles the scenario when a TicketException is
     * thrown from the CentralAuthenticationService when
     * creating the Ticket Granting Ticket.
     *
     * @param context the context.
     * @param e       the thrown exception by CAS
     */
    private final void populateErrorsInstance(final RequestContext context,
                                              final TicketException e) {

        String errorName = null;

        try {
            // Any exception while fetching the form errors is logged and swallowed, leaving no
            // error registered.
            final Errors errors = getFormErrors(context);

            errorName = e.getCode();

            // The CAS error code serves both as the message key and as its default message.
            errors.reject(errorName, errorName);
        } catch (final Exception fe) {
            LOGGER.error("Erreur", fe);
        }
    }

    /**
     * Sets the warning cookie value based on the incoming request parameter.  Uses the
     * CookieGenerator set on this class.
     * <p/>
     * It is assumed that the httpRequest parameter is not null.
     *
     * @param context RequestContext for Spring Web Flow.
     */
    private void putWarnCookieIfRequestParameterPresent(
            final RequestContext context) {
        final HttpServletResponse response = WebUtils
                .getHttpServletResponse(context);

        // Any non-blank warn parameter sets the cookie to true; an absent or blank one removes it.
        if (StringUtils.hasText(context.getExternalContext()
                .getRequestParameterMap().get("warn"))) {
            this.warnCookieGenerator.addCookie(response, "true");
        } else {
            this.warnCookieGenerator.removeCookie(response);
        }

    }

    /**
     * @param centralAuthenticationService The centralAuthenticationService to
     *                                     set.
     */
    public final void setCentralAuthenticationService(
            final CentralAuthenticationService centralAuthenticationService) {
        this.centralAuthenticationService = centralAuthenticationService;
    }

    /**
     * @param credentialsBinder The credentialsBinder to set.
     */
    public final void setCredentialsBinder(
            final CredentialsBinder credentialsBinder) {
        this.credentialsBinder = credentialsBinder;
    }

    /**
     * @param warnCookieGenerator The warnCookieGenerator to set.
     */
    public final void setWarnCookieGenerator(
            final CookieGenerator warnCookieGenerator) {
        this.warnCookieGenerator = warnCookieGenerator;
    }

    /**
     * Operations d'initialisation. <p>L'implementation ne fait rien.</p>
     */
    protected void initAction() {
    }

    private Event charte() {
        // These ids are the event names the flow definition matches to its transitions.
        return result("charte");
    }

    private Event redirect() {
        return result("redirect");
    }

    private Event actif() {
        return result("actif");
    }


}
