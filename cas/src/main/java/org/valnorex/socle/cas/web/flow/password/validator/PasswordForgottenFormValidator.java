/*
 * Validates the first step of the forgotten-password flow and stores the result in the form. It
 * loads the connection record for the typed login and, only when that record's stored e-mail
 * equals the typed one ignoring case, loads the full person for the form's carrier. A lookup
 * exception, a missing record, a missing e-mail or a mismatch all end the same way: no user, first
 * step false, and one global error.
 */
package org.valnorex.socle.cas.web.flow.password.validator;

import org.valnorex.socle.api.annuaire.business.PersonneBusiness;
import org.valnorex.socle.api.annuaire.dto.PersonneDto;
import org.valnorex.socle.cas.util.SpringFactory;
import org.valnorex.socle.cas.web.flow.password.form.PasswordForgottenForm;
import org.valnorex.socle.core.utils.log.Logger;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

/**
 * Première étape du mot de passe oublié : retrouve la personne d'après son identifiant et son courriel
 * (profils du porteur du formulaire), et la garde dans le formulaire pour l'envoi du nouveau mot de passe.
 */
public class PasswordForgottenFormValidator implements Validator {

  public static final Logger LOGGER = Logger.getLogger(PasswordForgottenFormValidator.class);

  public boolean supports(Class clazz) {
    return PasswordForgottenForm.class.equals(clazz);
  }

  public void validate(Object o, Errors errors) {
    PasswordForgottenForm form = (PasswordForgottenForm) o;
    PersonneDto user = null;
    try {
      PersonneBusiness personneBusiness = (PersonneBusiness) SpringFactory.getInstance()
          .getClassPathXmlApplicationContext().getBean("personneBusiness");
      PersonneDto connexion = personneBusiness.getInfoConnectionPersonneFromLogin(form.getLogin());
      if (connexion != null && connexion.getEmail() != null && connexion.getEmail().equalsIgnoreCase(form.getCourriel())) {
        user = personneBusiness.getPersonneDto(connexion.getPersonneId(), form.getCodePorteurId());
      }
    } catch (Exception e) {
      // The exception is logged and swallowed, so a directory failure shows the user the same
      // message as a wrong login and e-mail pair.
      LOGGER.error("Erreur lors de la recherche de l'utilisateur " + form.getLogin(), e);
    }
    form.setUser(user);
    form.setFirstStepSuccess(user != null);
    if (user == null) {
      errors.reject("ent.password.error.user", "Aucun compte ne correspond \u00e0 cet identifiant et \u00e0 ce courriel.");
    }
  }
}
