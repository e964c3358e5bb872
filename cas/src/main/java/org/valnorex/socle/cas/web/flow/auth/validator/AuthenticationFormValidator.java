/*
 * Checks the login form in one of two modes, chosen by its deploy-treatment field: a non-empty
 * value checks only the establishment code, and anything else checks the username and password.
 */
package org.valnorex.socle.cas.web.flow.auth.validator;

import org.valnorex.socle.cas.web.flow.auth.form.AuthenticationForm;
import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

public class AuthenticationFormValidator implements Validator {

  public boolean supports(Class clazz) {
    return AuthenticationForm.class.isAssignableFrom(clazz);
  }

  public void validate(Object o, Errors errors) {
    AuthenticationForm authenticationForm = (AuthenticationForm)o;
    String traitementStr = authenticationForm.getTraitementDeploy();
        // Null and "" both fall back to the login check, while a value of only spaces counts as
        // non-empty and selects the deploy check.
        if (traitementStr != null && !traitementStr.equals("")) {
            validateDeploy(o, errors);
        }
        else {
            validateAuthentication(o, errors);
        }
  }
  public void validateAuthentication(Object o, Errors errors) {
    ValidationUtils.rejectIfEmptyOrWhitespace(errors, "username", "required.username");
    ValidationUtils.rejectIfEmptyOrWhitespace(errors, "password", "required.password");
  }

  public void validateDeploy(Object o, Errors errors) {
    ValidationUtils.rejectIfEmptyOrWhitespace(errors, "codeRne", "required.codeRne");
  }
}
