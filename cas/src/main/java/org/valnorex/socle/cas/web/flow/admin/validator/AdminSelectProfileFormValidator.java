package org.valnorex.socle.cas.web.flow.admin.validator;

import org.valnorex.socle.cas.web.flow.admin.form.AdminSelectProfileForm;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

/**
 * Validation du profil pour lequel conneter un utilisateur
 * en tant que privilége.
 *
 * Aucune règle de validation n'est appliquée.
 *
 */
public class AdminSelectProfileFormValidator implements Validator {


  /**
   * Accepts AdminSelectProfileForm and any of its subclasses.
   */
  public boolean supports(Class clazz) {
    return AdminSelectProfileForm.class.isAssignableFrom(clazz);
  }

  /**
   * Adds no errors, so every profile selection passes validation.
   */
  public void validate(Object target, Errors errors) {

  }
}
