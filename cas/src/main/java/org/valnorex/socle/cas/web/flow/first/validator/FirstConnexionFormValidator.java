/*
 * Checks a first-login form for Spring validation: validate reads each field in a fixed order and
 * records a field error, with a message key and default text, for every rule broken. Apart from
 * the terms check itself, each rejection also sets the form's accept flag back to false, so the
 * user must tick it again after any other error.
 */
package org.valnorex.socle.cas.web.flow.first.validator;

import org.valnorex.socle.cas.util.MailUtil;
import org.valnorex.socle.cas.web.flow.first.form.FirstConnexionForm;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

/**
 * Validateur de formulaire de premi?re connexion
 *
 */

public class FirstConnexionFormValidator implements Validator {

    /**
     * Exact class equality: a subclass of the form is not reported as supported.
     */
    public boolean supports(Class clazz) {
        return FirstConnexionForm.class.equals(clazz);
    }


    public void validate(Object o, Errors errors) {

        // The cast relies on supports having been checked; any other object type throws
        // ClassCastException here.
        FirstConnexionForm formulairepremiereconnexion = (FirstConnexionForm) o;

        if (formulairepremiereconnexion.isAccept() == false) {
            errors.rejectValue("accept", "ent.first.error.accept", "Vous devez accepter les conditions d\ufffdutilisation de l\ufffdENT.");
        }

        // The blank test comes before the length test, so the length check never runs on null.
        if (isBlank(formulairepremiereconnexion.getPassword())) {
            errors.rejectValue("password", "ent.first.error.password", "Le mot de passe doit \ufffdtre renseign\ufffd.");
            formulairepremiereconnexion.setAccept(false);
        } else if (formulairepremiereconnexion.getPassword().length() < 6) {
            // A five-character password such as abc12 is rejected; six or more passes, with no
            // other strength rule.
            errors.rejectValue("password", "ent.first.error.password.size", "Le mot de passe doit avoir au moins 6 caract\ufffdres.");
            formulairepremiereconnexion.setAccept(false);
        }

        if (isBlank(formulairepremiereconnexion.getConfirmPassword())) {
            errors.rejectValue("confirmPassword", "ent.first.error.confirmpassword", "Le mot de passe de confirmation doit \ufffdtre renseign\ufffd.");
            formulairepremiereconnexion.setAccept(false);
        } else if (!formulairepremiereconnexion.getConfirmPassword().equals(formulairepremiereconnexion.getPassword())) {
            // Reached when the confirmation is non-empty but differs; a null password also lands
            // here, since equals on null returns false.
            errors.rejectValue("confirmPassword", "ent.first.error.confirmpassword.size", "Le deuxi\ufffdme mot de passe saisi ne correspond pas au premier.");
            formulairepremiereconnexion.setAccept(false);
        }

        if (isBlank(formulairepremiereconnexion.getCourriel())) {
            errors.rejectValue("courriel", "ent.first.error.mail", "L\ufffdE-mail doit \ufffdtre renseign\ufffd.");
            formulairepremiereconnexion.setAccept(false);
        } else if (!MailUtil.verifMail(formulairepremiereconnexion.getCourriel())) {
            // Only a false result from MailUtil.verifMail is turned into an error here.
            errors.rejectValue("courriel", "ent.first.error.mail.format", "L'E-mail n'est pas au bon format.");
            formulairepremiereconnexion.setAccept(false);
        }

        if (isBlank(formulairepremiereconnexion.getConfirmCourriel())) {
            errors.rejectValue("confirmCourriel", "ent.first.error.confirmmail", "La confirmation de l'E-mail ne peut pas \ufffdtre vide");
            formulairepremiereconnexion.setAccept(false);
        }

        // Runs independently of the blank check above, so an empty confirmation with a filled
        // e-mail records two errors on confirmCourriel; a null confirmation skips this test.
        if (formulairepremiereconnexion.getConfirmCourriel() != null
                && !formulairepremiereconnexion.getConfirmCourriel().equals(formulairepremiereconnexion.getCourriel())) {
            errors.rejectValue("confirmCourriel", "ent.first.error.mail.equal", "La deuxi\ufffdme adresse E-mail saisie ne correspond pas \ufffd la premi\ufffdre.");
            formulairepremiereconnexion.setAccept(false);
        }

        if (isBlank(formulairepremiereconnexion.getQuestion())) {
            errors.rejectValue("question", "ent.first.error.question", "La question secr\ufffdte doit \ufffdtre s\ufffdlectionn\ufffde.");
            formulairepremiereconnexion.setAccept(false);
        }

        if (isBlank(formulairepremiereconnexion.getReponse())) {
            errors.rejectValue("reponse", "ent.first.error.reponse", "La r\ufffdponse \ufffd la question secr\ufffdte doit \ufffdtre renseign\ufffde.");
            formulairepremiereconnexion.setAccept(false);
        } else if (formulairepremiereconnexion.getReponse().length() > 100) {
            // A 100-character answer passes; 101 fails.
            errors.rejectValue("reponse", "ent.first.error.reponse.size", "La r\ufffdponse ne doit pas exc\ufffdder 100 caract\ufffdres.");
            formulairepremiereconnexion.setAccept(false);
        }

    }

    private boolean isBlank(String string) {
        // Only null and the empty string count as blank; a value made of spaces passes every blank
        // check in validate.
        return (string == null) || "".equals(string);
    }
}
