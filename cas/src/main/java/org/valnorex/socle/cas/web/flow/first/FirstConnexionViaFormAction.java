/*
 * Web Flow form action for a first connection: referenceData prefills the form, and submit
 * initialises the account and records charter acceptance. For "UT" and "AL" profiles, submit looks
 * the person up as an eleve, then as PersEducNat, then as PersRelation, then as Autre. It updates
 * the first match with the chosen email, password, secret question and answer. The password md5
 * value, a secondary password and a flag are held in instance fields that the update helpers
 * share, which is why submit is synchronized. PersEducNat records that pass the role or teacher
 * checks get a generated secondary password, which is then mailed to the form's address.
 */
package org.valnorex.socle.cas.web.flow.first;

import java.util.ArrayList;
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
import org.valnorex.socle.api.annuaire.business.AutreBusiness;
import org.valnorex.socle.api.annuaire.business.EleveBusiness;
import org.valnorex.socle.api.annuaire.business.EtablissementBusiness;
import org.valnorex.socle.api.annuaire.business.GroupeScolariteBusiness;
import org.valnorex.socle.api.annuaire.business.PersEducNatBusiness;
import org.valnorex.socle.api.annuaire.business.PersRelationBusiness;
import org.valnorex.socle.api.annuaire.business.PersonneBusiness;
import org.valnorex.socle.api.annuaire.dto.AutreDto;
import org.valnorex.socle.api.annuaire.dto.EleveDto;
import org.valnorex.socle.api.annuaire.dto.EtablissementDto;
import org.valnorex.socle.api.annuaire.dto.PersEducNatDto;
import org.valnorex.socle.api.annuaire.dto.PersRelationDto;
import org.valnorex.socle.api.annuaire.dto.PorteurDto;
import org.valnorex.socle.api.annuaire.util.ProfilEnum;
import org.valnorex.socle.cas.util.ConstantesCasServer;
import org.valnorex.socle.cas.util.Requestutils;
import org.valnorex.socle.cas.util.SpringFactory;
import org.valnorex.socle.cas.web.flow.first.form.FirstConnexionForm;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;
import org.valnorex.socle.core.utils.CryptageUtils;
import org.valnorex.socle.core.utils.EmailMotPasseUtils;
import org.springframework.util.StringUtils;
import org.springframework.validation.DataBinder;
import org.springframework.validation.Errors;
import org.springframework.web.util.CookieGenerator;
import org.springframework.webflow.action.FormAction;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

/**
 * Action Spring Web Flow gérant le formulaire de première connexion :
 * initialisation du compte (courriel, mot de passe, question secrète)
 * et acceptation de la charte.
 * 
 * This action requires a service bean with an id of 'service.'
 * 
 */

public class FirstConnexionViaFormAction extends FormAction {

  /**
   * Business services are fetched from SpringFactory's application context when the action is
   * constructed, not injected by the flow wiring.
   */
  private EleveBusiness eleveBusiness = (EleveBusiness) SpringFactory
      .getInstance().getClassPathXmlApplicationContext().getBean(
          "eleveBusiness");

  private PersEducNatBusiness persEducNatBusiness = (PersEducNatBusiness) SpringFactory
      .getInstance().getClassPathXmlApplicationContext().getBean(
          "persEducNatBusiness");

  private PersRelationBusiness persRelationBusiness = (PersRelationBusiness) SpringFactory
      .getInstance().getClassPathXmlApplicationContext().getBean(
          "persRelationBusiness");

  private GroupeScolariteBusiness groupeScolariteBusiness = (GroupeScolariteBusiness) SpringFactory
      .getInstance().getClassPathXmlApplicationContext().getBean(
          "groupeScolariteBusiness");

  private PersonneBusiness personneBusiness = (PersonneBusiness) SpringFactory
      .getInstance().getClassPathXmlApplicationContext().getBean(
          "personneBusiness");

  private AutreBusiness autreBusiness = (AutreBusiness) SpringFactory
      .getInstance().getClassPathXmlApplicationContext().getBean(
          "autreBusiness");

  private EtablissementBusiness etablissementBusiness = (EtablissementBusiness) SpringFactory
      .getInstance().getClassPathXmlApplicationContext().getBean(
          "etablissementBusiness");

  /**
   * md5 value of the submitted password; set at the start of each submit and read by every update
   * helper.
   */
  String password;

  /**
   * Plain generated secondary password; reset to "" on every submit, so only a value generated in
   * the current submission can reach the mail.
   */
  String passwordScol;

  /**
   * Set true only by updatePersonnel, alongside passwordScol; it decides whether submit sends the
   * mail.
   */
  boolean isPersonnelScol;
  
  private CredentialsBinder credentialsBinder;

  @NotNull
  private CentralAuthenticationService centralAuthenticationService;

  @NotNull
  private CookieGenerator warnCookieGenerator;

  private String mailSubjectConfigStr = "MAIL_SUBJECT_FIRST_CONNECTION_SCOL";
  private String nomEntConfigStr = "NOM_ENT";
  private String urlContextConfigStr = "URLCONTEXT";

	
  @Override
  protected final void doBind(RequestContext context, DataBinder binder) throws Exception {
    
	super.doBind(context, binder);
  };
  
  /**
   * Prefills the form before it is displayed; the view binds to the name published as
   * "commandName" in request scope.
   */
  public Event referenceData(RequestContext context) throws Exception {

    context.getRequestScope().put("commandName", getFormObjectName());
    FirstConnexionForm form = (FirstConnexionForm) getFormObject(context);
    // A service with a principal must be in flow scope, and the part of its id after the prefix
    // must parse as a long.
    SimpleWebApplicationServiceImpl service = (SimpleWebApplicationServiceImpl) context
        .getFlowScope().get("service");
    HttpServletRequest request = WebUtils.getHttpServletRequest(context);
    String id = ServicePrincipalAccessor.getPrincipal(service).getId();
    String userId = getUserId(id);
    
    // Only a PersRelation record supplies an email to prefill; for any other person both email
    // fields stay as bound.
    PersRelationDto persRelation = persRelationBusiness.getPersRelationDto(new Long(userId));

    if (persRelation != null) {
      form.setCourriel(persRelation.getEmail());
      form.setConfirmCourriel(persRelation.getEmail());
    }
    PorteurDto porteurDto = etablissementBusiness.getPorteurDto(Requestutils.getPorteurFromRequest(request));
    form.setCodePorteur(porteurDto.getNomCourt());
    return success();
  }

  /**
   * Handle the submission of the first connection form, one at a time (the passwords are fields of the
   * shared action).
   *
   */
  public final synchronized Event submit(RequestContext context) throws Exception {
    FirstConnexionForm form = (FirstConnexionForm) getFormObject(context);
    
    SimpleWebApplicationServiceImpl service = (SimpleWebApplicationServiceImpl) context
        .getFlowScope().get("service");
    // Computed once per submission; the update helpers read it from the field rather than from a
    // parameter.
    password = CryptageUtils.md5(form.getPassword());
    // Uniquement pour etre reinjecte pour chaque branche
    passwordScol = "";
    // Clearing both values before any lookup keeps the previous submission's outcome out of this
    // one's mail decision.
    isPersonnelScol = false;
    
    String id = ServicePrincipalAccessor.getPrincipal(service).getId();
    String userId = getUserId(id);
    // The "UT"/"AL" tests can only match when LONGUEUR_USERTYPE is 2; with that length, "AL42"
    // gives profile "AL" and person id "42".
    String userProfil = getProfil(id);
    
		HttpServletRequest request = WebUtils.getHttpServletRequest(context);
		
    // Other profiles skip the account update but still reach charter acceptance and success.
    if (userProfil.equals("UT") || userProfil.equals("AL")) {
      try {
        // The lookup order decides which record wins when an id matches several kinds. If none
        // matches, nothing is updated and the step still goes on to success.
        EleveDto eleve = eleveBusiness.getEleveDto(new Long(userId));
        if (eleve == null) {
          PersEducNatDto persEducNat = persEducNatBusiness.getPersEducNatDto(
              new Long(userId), Requestutils.getPorteurFromRequest(request));
          if (persEducNat == null) {
            PersRelationDto persRelation = persRelationBusiness
                .getPersRelationDto(new Long(userId));
            if (persRelation != null) {
              updateParent(persRelation, form);
            } else {
              AutreDto autreDto = autreBusiness.getAutreDtoParId(new Long(
                  userId));
              if (autreDto != null) {
                updateAutre(autreDto, form);
              }
            }
          } else {
            updatePersonnel(persEducNat, form, request);
          }
        } else {
          updateEleve(eleve, form);
        }
      }

      catch (Exception e) {
        // Any failure in the lookups or updates, including a non-numeric id, returns error before
        // the charter is accepted or a mail is sent.
        return error();
      }
    }
    // This call is outside the try, so a failure here propagates as an exception instead of
    // becoming the error event.
    personneBusiness.accepteCharte(Long.parseLong(userId),Requestutils.getPorteurFromRequest(request));
    /*
     * Envoi du mail
     */
    if (isPersonnelScol) {
      // The mail goes to the address typed in the form, together with the porteur's project email
      // and name and the plain secondary password.
      String codePorteur = Requestutils.getPorteurFromRequest(request);
      PorteurDto porteur = etablissementBusiness
          .getPorteurDto(codePorteur);
      EmailMotPasseUtils emailMotDePasseUtils = (EmailMotPasseUtils) SpringFactory
      .getInstance().getClassPathXmlApplicationContext().getBean(
          "emailMotDePasseUtils");
      emailMotDePasseUtils.envoyerMailScolarite(form.getCourriel(), porteur
          .getEmailProjet(), porteur.getNom(), passwordScol);
    }
    return success();
  }

    
  /**
   * Marks the account initialised and stores the form's email, the shared password value, the
   * question and the md5 of the upper-cased answer, so "paris" and "Paris" store the same value.
   */
  private void updateParent(PersRelationDto persRelation,
      FirstConnexionForm form) throws ServiceTechniqueException,
      ServiceFonctionnelleException {
    persRelation.setCompteInitialise(true);
    persRelation.setEmail(form.getCourriel());
    persRelation.setMotPasse(password);
    persRelation.setQuestionSecrete(form.getQuestion());
    persRelation.setReponseSecrete(CryptageUtils.md5(form.getReponse().toUpperCase()));
    persRelationBusiness.majPersRelationDto(persRelation);

  }

  /**
   * Same initialisation as for PersRelation, saved through the Autre business service.
   */
  private void updateAutre(AutreDto autreDto, FirstConnexionForm form)
      throws ServiceTechniqueException, ServiceFonctionnelleException {
    autreDto.setCompteInitialise(true);
    autreDto.setEmail(form.getCourriel());
    autreDto.setMotPasse(password);
    autreDto.setQuestionSecrete(form.getQuestion());
    autreDto.setReponseSecrete(CryptageUtils.md5(form.getReponse().toUpperCase()));
    autreBusiness.majAutreDto(autreDto);

  }

  /**
   * Gathers the ids of the establishments returned for the person under "UT" and the request's
   * porteur. It then runs the listed role checks against them, stopping at the first true one. If
   * all of them fail, a teacher profile in at least one establishment also qualifies.
   */
  private void updatePersonnel(PersEducNatDto persEducNat,
      FirstConnexionForm form, HttpServletRequest request)
      throws ServiceTechniqueException, ServiceFonctionnelleException {
    List<EtablissementDto> etablissementDtoList = groupeScolariteBusiness
        .getEtablissementDtoListParUtilisateurId(persEducNat.getPersonneId(),
            "UT", Requestutils.getPorteurFromRequest(request));
    boolean isPersVieScolaire = false;
    List<Long> etablissementIdList = new ArrayList<Long>();
    // A null list leaves the id list empty, and the role checks still run with it.
    if (etablissementDtoList != null) {
      for (EtablissementDto etablissementDto : etablissementDtoList) {
        etablissementIdList.add(etablissementDto.getEtablissementId());
      }
    }
    if (groupeScolariteBusiness.isPersonnelDeDirection(persEducNat
        .getPersonneId(), etablissementIdList,
        Requestutils.getPorteurFromRequest(request))
        || groupeScolariteBusiness.isPersonnelVieScolaire(persEducNat
            .getPersonneId(), etablissementIdList,
            Requestutils.getPorteurFromRequest(request))
        || groupeScolariteBusiness.isChefTravaux(persEducNat.getPersonneId(),
            etablissementIdList, Requestutils.getPorteurFromRequest(request))
        || groupeScolariteBusiness.isCoordinnateurPedagogique(persEducNat
            .getPersonneId(), etablissementIdList,
            Requestutils.getPorteurFromRequest(request))
        || groupeScolariteBusiness.isCoordonnateurPedagogiqueCfa(persEducNat
            .getPersonneId(), etablissementIdList,
            Requestutils.getPorteurFromRequest(request))
        || groupeScolariteBusiness.isPersonnelSurveillance(persEducNat
            .getPersonneId(), etablissementIdList,
            Requestutils.getPorteurFromRequest(request))
        || groupeScolariteBusiness.isAssistantEducation(persEducNat
            .getPersonneId(), etablissementIdList,
            Requestutils.getPorteurFromRequest(request))
        || groupeScolariteBusiness.isPersonnelAdministratif(persEducNat
            .getPersonneId(), etablissementIdList,
            Requestutils.getPorteurFromRequest(request))
        || groupeScolariteBusiness.isPersonnelCollectivite(persEducNat
            .getPersonneId(), etablissementIdList,
            Requestutils.getPorteurFromRequest(request))) {
      isPersVieScolaire = true;
    } else {
      if (persEducNat.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_ENSEIGNANT)) {
        isPersVieScolaire = true;
      }
    }
    // For a qualifying person, the plain secondary password stays in passwordScol for the mail,
    // and only its md5 value is stored on the record.
    if (isPersVieScolaire) {
      isPersonnelScol = true;
      passwordScol = personneBusiness.genereMotDePasseSecondaire();
      persEducNat.setSecondPassword(CryptageUtils.md5(passwordScol));
    }
    persEducNat.setRelDisciplineFonctionEtablissementPersEducNatDtoList(null);
    persEducNat.setCompteInitialise(true);
    persEducNat.setEmail(form.getCourriel());
    persEducNat.setMotPasse(password);
    persEducNat.setQuestionSecrete(form.getQuestion());
    persEducNat.setReponseSecrete(CryptageUtils.md5(form.getReponse().toUpperCase()));
    persEducNatBusiness.majPersEducNatDto(persEducNat);

  }

  /**
   * Same initialisation for an eleve record; this branch never sets a secondary password or the
   * mail flag.
   */
  private void updateEleve(EleveDto eleve, FirstConnexionForm form)
      throws ServiceTechniqueException, ServiceFonctionnelleException {
    eleve.setCompteInitialise(true);
    eleve.setEmail(form.getCourriel());
    eleve.setMotPasse(password);
    eleve.setQuestionSecrete(form.getQuestion());
    eleve.setReponseSecrete(CryptageUtils.md5(form.getReponse().toUpperCase()));
    eleveBusiness.majEleveDto(eleve);
  }

  private Event warn() {
    return result("warn");
  }

  /**
   * Records the ticket exception's code as a global form error, also used as the default message;
   * a failure to reach the form errors is only logged.
   */
  private final void populateErrorsInstance(final RequestContext context,
      final TicketException e) {

    try {
      final Errors errors = getFormErrors(context);
      errors.reject(e.getCode(), e.getCode());
    } catch (final Exception fe) {
      logger.error(fe, fe);
    }
  }

  /**
   * A "warn" request parameter with text sets the warn cookie to "true"; an absent or
   * whitespace-only one removes the cookie.
   */
  private void putWarnCookieIfRequestParameterPresent(RequestContext context) {
    final HttpServletResponse response = WebUtils
        .getHttpServletResponse(context);
    if (StringUtils.hasText(context.getExternalContext()
        .getRequestParameterMap().get("warn"))) {
      warnCookieGenerator.addCookie(response, "true");
    } else {
      warnCookieGenerator.removeCookie(response);
    }
  }

  public final void setCentralAuthenticationService(
      CentralAuthenticationService centralAuthenticationService) {
    this.centralAuthenticationService = centralAuthenticationService;
  }

  public final void setCredentialsBinder(CredentialsBinder credentialsBinder) {
    this.credentialsBinder = credentialsBinder;
  }

  public final void setWarnCookieGenerator(CookieGenerator warnCookieGenerator) {
    this.warnCookieGenerator = warnCookieGenerator;
  }

  protected void initAction() {
  }
  
  /**
   * Returns the leading LONGUEUR_USERTYPE characters of the principal id; a shorter id throws
   * StringIndexOutOfBoundsException.
   */
  private String getProfil(String userId) {
	  return userId.substring(0, ConstantesCasServer.LONGUEUR_USERTYPE) ;
  }
  
  /**
   * Returns the remainder after the prefix, which the callers parse as the numeric person id.
   */
  private String getUserId(String userId) {
	  return userId.substring(ConstantesCasServer.LONGUEUR_USERTYPE);
	  
  }
  
}
