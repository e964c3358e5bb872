/*
 * Handles the forgotten-password form of a Spring Web Flow. referenceData fills the form with the
 * porteur named in the request. Once the form's first step has succeeded, submit generates a
 * password and stores its MD5 digest on the user's directory record. The record type is chosen by
 * profile, and the clear password is then mailed. Each update helper saves the record before
 * sending the mail, and writes back the previous digest if the mail step throws. The clear
 * password, the digest and the porteur code sit in fields that submit sets before calling a
 * helper, so the helpers only work when called from submit.
 */
package org.valnorex.socle.cas.web.flow.password;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.inspektr.common.ioc.annotation.NotNull;
import org.jasig.cas.CentralAuthenticationService;
import org.jasig.cas.ticket.TicketException;
import org.jasig.cas.web.bind.CredentialsBinder;
import org.jasig.cas.web.support.WebUtils;
import org.valnorex.socle.api.annuaire.business.AutreBusiness;
import org.valnorex.socle.api.annuaire.business.EleveBusiness;
import org.valnorex.socle.api.annuaire.business.EtablissementBusiness;
import org.valnorex.socle.api.annuaire.business.PersEducNatBusiness;
import org.valnorex.socle.api.annuaire.business.PersRelationBusiness;
import org.valnorex.socle.api.annuaire.dto.AutreDto;
import org.valnorex.socle.api.annuaire.dto.EleveDto;
import org.valnorex.socle.api.annuaire.dto.PersEducNatDto;
import org.valnorex.socle.api.annuaire.dto.PersRelationDto;
import org.valnorex.socle.api.annuaire.dto.PersonneDto;
import org.valnorex.socle.api.annuaire.dto.PorteurDto;
import org.valnorex.socle.api.annuaire.util.ProfilEnum;
import org.valnorex.socle.cas.util.PasswordUtil;
import org.valnorex.socle.cas.util.Requestutils;
import org.valnorex.socle.cas.util.SpringFactory;
import org.valnorex.socle.cas.web.flow.password.form.PasswordForgottenForm;
import org.valnorex.socle.core.utils.CryptageUtils;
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
 * Classe d'action gérant le mot de passe oublié via le formulaire.
 */
public class PasswordForgottenViaFormAction extends FormAction {

  public static final Logger LOGGER = Logger.getLogger(PasswordForgottenViaFormAction.class);
  /**
   * The business beans are fetched by name from the SpringFactory application context once, when
   * the action is constructed, rather than through setters like the CAS collaborators below.
   */
  private EleveBusiness eleveBusiness = (EleveBusiness) SpringFactory.getInstance()
      .getClassPathXmlApplicationContext().getBean("eleveBusiness");
  private PersEducNatBusiness persEducNatBusiness = (PersEducNatBusiness) SpringFactory.getInstance()
      .getClassPathXmlApplicationContext().getBean("persEducNatBusiness");
  private PersRelationBusiness persRelationBusiness = (PersRelationBusiness) SpringFactory.getInstance()
      .getClassPathXmlApplicationContext().getBean("persRelationBusiness");
  private AutreBusiness autreBusiness = (AutreBusiness) SpringFactory.getInstance()
      .getClassPathXmlApplicationContext().getBean("autreBusiness");
  private EtablissementBusiness etablissementBusiness = (EtablissementBusiness) SpringFactory.getInstance()
      .getClassPathXmlApplicationContext().getBean("etablissementBusiness");
  private CredentialsBinder credentialsBinder;
  @NotNull
  private CentralAuthenticationService centralAuthenticationService;
  @NotNull
  private CookieGenerator warnCookieGenerator;
  /**
   * Holds the digest read from the record just before it is overwritten, so that a failed mail can
   * put it back.
   */
  private String oldPassword;
  /**
   * The clear text goes only into the mail. The record receives passwordCrypte, its MD5 digest,
   * set on the next line of submit.
   */
  private String password;
  private String passwordCrypte;
  private String subject;
  private String nomEnt;
  private String urlContext;
  private String subjectMail;
  private StringBuffer bodyMail;
  /**
   * Static, so one value is shared by every instance of this action. submit sets it from the
   * request, and the update helpers read it to load the porteur.
   */
  private static String codePorteur;

  @Override
  protected final void doBind(RequestContext context, DataBinder binder) throws Exception {
    super.doBind(context, binder);
  }

  public Event referenceData(RequestContext context) throws Exception {
    // Exposes the form object name under "commandName" so the view can bind to it.
    context.getRequestScope().put("commandName", this.getFormObjectName());
    HttpServletRequest request = WebUtils.getHttpServletRequest(context);
    PasswordForgottenForm form = (PasswordForgottenForm) getFormObject(context);
    // The porteur is resolved from the request. Its short name goes into codePorteur and its code
    // into codePorteurId of the form.
    PorteurDto porteurDto = etablissementBusiness.getPorteurDto(Requestutils.getPorteurFromRequest(request));
    form.setCodePorteur(porteurDto.getNomCourt());
    form.setCodePorteurId(porteurDto.getCode());
    return success();
  }

  // une demande à la fois : le mot de passe, son empreinte et le porteur sont des champs de l'action partagée
  public final synchronized Event submit(RequestContext context) throws Exception {

    PasswordForgottenForm form = (PasswordForgottenForm) getFormObject(context);

    // A form whose first step has not succeeded gets the "begin" event and no password is
    // generated.
    if (!form.isFirstStepSuccess()) {
      return begin();
    }

    // Generated before the user is checked, so these fields change even when no record is updated.
    password = PasswordUtil.generatePassword();
    passwordCrypte = CryptageUtils.md5(password);
    PersonneDto user = form.getUser();

    // The mail settings are read from configAppli on each call to submit.
    ConfigAppli configAppli = (ConfigAppli) SpringFactory.getInstance()
        .getClassPathXmlApplicationContext().getBean("configAppli");
    subject = configAppli.getProprieteStr("MAIL_SUBJECT_PASSWORD_FORGOTTEN");
    nomEnt = configAppli.getProprieteStr("NOM_ENT");
    urlContext = configAppli.getProprieteStr("URLCONTEXT");
    subjectMail = subject;
    bodyMail = new StringBuffer();
    String login = "";
    oldPassword = "";
    // Defaults to success. A null user, or a user with none of the four profiles tested below,
    // gets success with nothing changed.
    Event resultat = this.success();
    if (user != null) {
      login = user.getLogin();
      bodyMail.append("Bonjour,\n\n" +
          "Ceci est une notification automatique, veuillez ne pas r\ufffdpondre directement \ufffd ce courriel.\n\n");
      bodyMail.append("Voici le r\ufffdcapitulatif des informations personnelles qui vous permettront d\'utiliser "
          + nomEnt + " :");
      bodyMail.append("\n\n ----------------------- \n");
      bodyMail.append("\tIdentifiant : ");
      bodyMail.append(login);
      bodyMail.append("\n");
      bodyMail.append("\tMot de passe : ");
      bodyMail.append(password);
      bodyMail.append("\n ----------------------- \n\n");
      bodyMail.append(
          "Vous pouvez \ufffd tout moment vous connecter en utilisant une des adresses ci-dessous :\n");
      bodyMail.append(urlContext + "\n\n");
      bodyMail.append("A tr\ufffds bient\ufffdt,\n");
      bodyMail.append("L'\ufffdquipe " + nomEnt + ".\n\n-\n");

      HttpServletRequest request = WebUtils.getHttpServletRequest(context);
      // Stored in the static field before branching, because each update helper looks the porteur
      // up again by this code.
      codePorteur = Requestutils.getPorteurFromRequest(request);
      // Only the first matching profile is handled. A user with both the student and parent
      // profiles gets only the student record updated.
      if (user.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_ELEVE)) {
        EleveDto eleve = eleveBusiness.getEleveDto(user.getPersonneId());
        resultat = updateEleve(eleve, form);

      } else if (user.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_PERSONNEL) ||
          user.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_ENSEIGNANT)) {
        // The only lookup that also takes the porteur code.
        PersEducNatDto persEducNat = persEducNatBusiness.getPersEducNatDto(user.getPersonneId(), codePorteur);
        resultat = updatePersonnel(persEducNat, form);

      } else if (user.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_PARENT)) {
        PersRelationDto persRelation = persRelationBusiness.getPersRelationDto(user.getPersonneId());
        resultat = updateParent(persRelation, form);

      } else if (user.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_INVITE)) {
        AutreDto autreDto = autreBusiness.getAutreDtoParId(user.getPersonneId());
        resultat = updateAutre(autreDto, form);

      }
    }

    form = new PasswordForgottenForm();
    return resultat;
  }

  private Event updateParent(PersRelationDto persRelation, PasswordForgottenForm form) {
    // The same save-then-mail sequence as the other helpers. The reset flag is set to true
    // together with the new digest.
    oldPassword = persRelation.getMotPasse();
    persRelation.setMotPasse(passwordCrypte);
    persRelation.setMotPasseReinitialise(true);
    try {
      // If this first save throws, the outer catch logs and returns error, and no mail is
      // attempted.
      persRelationBusiness.majPersRelationDto(persRelation);
      try {
        // Runs only after the save succeeded. Any exception from the porteur lookup, the bean
        // lookup or the sending is handled by the rollback below.
        PorteurDto porteur = etablissementBusiness.getPorteurDto(codePorteur);

        EmailMotPasseUtils emailMotDePasseUtils = (EmailMotPasseUtils) SpringFactory.getInstance()
            .getClassPathXmlApplicationContext().getBean("emailMotDePasseUtils");

        // Sends the form's address, the porteur's project email, name and access URL, the record's
        // alias and the clear password.
        emailMotDePasseUtils.envoyerMail(form.getCourriel(), porteur.getEmailProjet(),
            porteur.getNom(), persRelation.getAlias(), password, porteur.getUrlAccesEnt());

      } catch (Exception email) {
        // Restauration de l'ancien mot de passe si l'envoi du mail échoue
        persRelation.setMotPasse(oldPassword);
        persRelation.setMotPasseReinitialise(false);
        // If this restoring save throws, the exception reaches the outer catch, which logs it and
        // returns error.
        persRelationBusiness.majPersRelationDto(persRelation);
        return this.error();
      }
    } catch (Exception e) {
      LOGGER.error("renouvellement de mot de passe erreur", e);
      return this.error();
    }
    return this.success();
  }

  private Event updateAutre(AutreDto autreDto, PasswordForgottenForm form) {
    // Same pattern as updateParent, but the mail outcome is also logged: debug on success, error
    // with the message only on failure.
    oldPassword = autreDto.getMotPasse();
    autreDto.setMotPasse(passwordCrypte);
    autreDto.setMotPasseReinitialise(true);
    try {
      autreBusiness.majAutreDto(autreDto);
      try {
        PorteurDto porteur = etablissementBusiness.getPorteurDto(codePorteur);

        EmailMotPasseUtils emailMotDePasseUtils = (EmailMotPasseUtils) SpringFactory.getInstance()
            .getClassPathXmlApplicationContext().getBean("emailMotDePasseUtils");

        emailMotDePasseUtils.envoyerMail(form.getCourriel(), porteur.getEmailProjet(),
            porteur.getNom(), autreDto.getAlias(), password, porteur.getUrlAccesEnt());
        LOGGER.debug("Envoie du mail renouvellement de mot de passe reussi");
      } catch (Exception email) {
        LOGGER.error("renouvellement de mot de passe erreur : " + email.getMessage());
        autreDto.setMotPasse(oldPassword);
        autreDto.setMotPasseReinitialise(false);
        // Restores the old digest and clears the reset flag, so the stored record matches its
        // state before submit.
        autreBusiness.majAutreDto(autreDto);
        return this.error();
      }
    } catch (Exception e) {
      LOGGER.error("renouvellement de mot de passe erreur", e);
      return this.error();
    }
    return this.success();
  }

  private Event updatePersonnel(PersEducNatDto persEducNat, PasswordForgottenForm form) {
    oldPassword = persEducNat.getMotPasse();
    persEducNat.setMotPasse(passwordCrypte);
    persEducNat.setMotPasseReinitialise(true);
    // The list is set to null before both the first save and the restoring save. Each save
    // therefore receives the record without it.
    persEducNat.setRelDisciplineFonctionEtablissementPersEducNatDtoList(null);
    try {
      // A failure here returns error before any mail is tried.
      persEducNatBusiness.majPersEducNatDto(persEducNat);
      try {
        PorteurDto porteur = etablissementBusiness.getPorteurDto(codePorteur);

        EmailMotPasseUtils emailMotDePasseUtils = (EmailMotPasseUtils) SpringFactory.getInstance()
            .getClassPathXmlApplicationContext().getBean("emailMotDePasseUtils");

        emailMotDePasseUtils.envoyerMail(form.getCourriel(), porteur.getEmailProjet(),
            porteur.getNom(), persEducNat.getAlias(), password, porteur.getUrlAccesEnt());

      } catch (Exception email) {
        // Rolls back to the digest read at the start of this method.
        persEducNat.setMotPasse(oldPassword);
        persEducNat.setMotPasseReinitialise(false);
        persEducNat.setRelDisciplineFonctionEtablissementPersEducNatDtoList(null);
        persEducNatBusiness.majPersEducNatDto(persEducNat);

        return this.error();
      }
    } catch (Exception e) {
      LOGGER.error("renouvellement de mot de passe erreur", e);
      return this.error();
    }
    return this.success();
  }

  private Event updateEleve(EleveDto eleve, PasswordForgottenForm form) {
    // Same save-then-mail sequence for a student record, with rollback of the digest and reset
    // flag if the mail step throws.
    oldPassword = eleve.getMotPasse();
    eleve.setMotPasse(passwordCrypte);
    eleve.setMotPasseReinitialise(true);
    try {
      // If this save throws, nothing is mailed and the outer catch returns error.
      eleveBusiness.majEleveDto(eleve);

      try {
        PorteurDto porteur = etablissementBusiness.getPorteurDto(codePorteur);

        EmailMotPasseUtils emailMotDePasseUtils = (EmailMotPasseUtils) SpringFactory.getInstance()
            .getClassPathXmlApplicationContext().getBean("emailMotDePasseUtils");

        emailMotDePasseUtils.envoyerMail(form.getCourriel(), porteur.getEmailProjet(),
            porteur.getNom(), eleve.getAlias(), password, porteur.getUrlAccesEnt());

      } catch (Exception email) {
        // The restoring save below is outside the inner try. If it fails, the outer catch logs the
        // exception and returns error.
        eleve.setMotPasse(oldPassword);
        eleve.setMotPasseReinitialise(false);
        eleveBusiness.majEleveDto(eleve);
        return this.error();
      }
    } catch (Exception e) {
      LOGGER.error("renouvellement de mot de passe erreur", e);
      return this.error();
    }
    return this.success();
  }

  private Event warn() {
    // Builds an event whose id is "warn".
    return result("warn");
  }

  /**
   * Adds a global error to the form errors, using the ticket exception code as both the error code
   * and the default message. A failure while getting the errors is logged and not rethrown.
   */
  private final void populateErrorsInstance(RequestContext context, TicketException e) {
    try {
      Errors errors = getFormErrors(context);
      errors.reject(e.getCode(), e.getCode());
    } catch (Exception fe) {
      LOGGER.error("Erreur", fe);
    }
  }

  private void putWarnCookieIfRequestParameterPresent(RequestContext context) {
    HttpServletResponse response = WebUtils.getHttpServletResponse(context);
    // Any non-blank "warn" request parameter sets the cookie to "true". A missing or blank one
    // removes it.
    if (StringUtils.hasText(context.getExternalContext().getRequestParameterMap().get("warn"))) {
      this.warnCookieGenerator.addCookie(response, "true");
    } else {
      this.warnCookieGenerator.removeCookie(response);
    }
  }

  public final void setCentralAuthenticationService(
      CentralAuthenticationService centralAuthenticationService) {
    this.centralAuthenticationService = centralAuthenticationService;
  }

  /**
   * Setter for container injection of the credentials binder.
   */
  public final void setCredentialsBinder(CredentialsBinder credentialsBinder) {
    this.credentialsBinder = credentialsBinder;
  }

  /**
   * Setter for container injection. The generator writes and removes the warn cookie above.
   */
  public final void setWarnCookieGenerator(CookieGenerator warnCookieGenerator) {
    this.warnCookieGenerator = warnCookieGenerator;
  }

  /**
   * Empty override: this action does nothing at initialization.
   */
  protected void initAction() {
  }

  private Event begin() {
    // Event id "begin", returned by submit when the first step of the form has not succeeded.
    return result("begin");
  }
}
