/*
 * Checks a password-change form: the password must be filled in and at least 6 characters long,
 * and the confirmation must be filled in and equal to the password. Each failed rule is recorded
 * against its own field in Spring's Errors, with a message code and default text, so both fields
 * can carry an error from one call.
 */
package org.valnorex.socle.cas.web.flow.renew.validator;

import org.valnorex.socle.cas.web.flow.renew.form.RenewPasswordForm;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

/**
 * Validator pour le formulaire du changement de mot de passe
 *
 */
public class RenewPasswordFormValidator implements Validator {

    @Override
    public boolean supports(Class clazz) {
        // Matches only this exact class, so a subclass of the form is reported as unsupported.
        return RenewPasswordForm.class.equals(clazz);
    }

    @Override
    public void validate(Object target, Errors errors) {
        // The cast relies on supports having been checked first; any other target type throws
        // ClassCastException.
        RenewPasswordForm renewLoginForm = (RenewPasswordForm) target;
        if (isBlank(renewLoginForm.getPassword())) {
            errors.rejectValue("password",
                    "ent.first.error.password",
                    "Le mot de passe doit \ufffdtre renseign\ufffd.");
        } else {
            // Reached only for a non-blank password, so a missing password yields one error rather
            // than two.
            if (renewLoginForm.getPassword().length() < 6) {
                errors.rejectValue("password",
                        "ent.first.error.password.size",
                        "Le mot de passe doit avoir au moins 6 caract\ufffdres.");
            }
        }
        if (isBlank(renewLoginForm.getConfirmPassword())) {
            errors.rejectValue("confirmPassword",
                    "ent.first.error.confirmpassword",
                    "Le mot de passe de confirmation doit \ufffdtre renseign\ufffd.");
        } else {
            // If the password is null, equals returns false, so a filled confirmation with an
            // empty password is still rejected as a mismatch.
            if (!renewLoginForm.getConfirmPassword().equals(renewLoginForm.getPassword())) {
                errors.rejectValue("confirmPassword",
                        "ent.first.error.confirmpassword.size",
                        "Le deuxi\ufffdme mot de passe saisi ne correspond pas au premier.");
            }
        }
    }

    private boolean isBlank(String string) {
        // Whitespace is not treated as blank: six spaces pass both this check and the length rule.
        return (string == null || "".equals(string));
    }
}
