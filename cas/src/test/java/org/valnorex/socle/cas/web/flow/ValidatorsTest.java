/*
 * Unit tests of the Spring Validator implementations for the login, charter, deployment,
 * first-connection and password-renewal forms. valider asserts that the validator supports the
 * form class, collects errors in a BeanPropertyBindingResult and returns them. code reads the
 * error code of a single field. Each test starts from a valid or empty form and changes fields to
 * reach each error code.
 */
package org.valnorex.socle.cas.web.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;
import org.valnorex.socle.cas.web.flow.auth.form.AuthenticationForm;
import org.valnorex.socle.cas.web.flow.auth.validator.AuthenticationFormValidator;
import org.valnorex.socle.cas.web.flow.chartes.form.CharteConnexionForm;
import org.valnorex.socle.cas.web.flow.chartes.validator.CharteConnexionFormValidator;
import org.valnorex.socle.cas.web.flow.deploy.form.DeployForm;
import org.valnorex.socle.cas.web.flow.deploy.validator.DeployFormValidator;
import org.valnorex.socle.cas.web.flow.first.form.FirstConnexionForm;
import org.valnorex.socle.cas.web.flow.first.validator.FirstConnexionFormValidator;
import org.valnorex.socle.cas.web.flow.renew.form.RenewPasswordForm;
import org.valnorex.socle.cas.web.flow.renew.validator.RenewPasswordFormValidator;

public class ValidatorsTest {

  private static Errors valider(Validator validator, Object form) {
    // Asserting supports first makes a validator wired to another form class fail here rather than
    // silently.
    assertTrue(validator.supports(form.getClass()));
    Errors errors = new BeanPropertyBindingResult(form, "form");
    validator.validate(form, errors);
    return errors;
  }

  private static String code(Errors errors, String champ) {
    // Returns null when the field has no error, so callers can compare codes without a null check.
    return errors.getFieldError(champ) == null ? null : errors.getFieldError(champ).getCode();
  }

  @Test
  public void authentificationDemandeIdentifiantEtMotDePasseOuEtablissementEnDeploiement() {
    AuthenticationForm form = new AuthenticationForm();
    // A blank username counts as missing, and the password is left null.
    form.setUsername(" ");
    Errors errors = valider(new AuthenticationFormValidator(), form);
    assertEquals("required.username", code(errors, "username"));
    assertEquals("required.password", code(errors, "password"));

    form.setUsername("eleve1");
    form.setPassword("secret");
    assertFalse(valider(new AuthenticationFormValidator(), form).hasErrors());

    // Setting traitementDeploy makes codeRne required on top of the credentials.
    form.setTraitementDeploy("deploy");
    assertEquals("required.codeRne", code(valider(new AuthenticationFormValidator(), form), "codeRne"));
    form.setCodeRne("0750001A");
    assertFalse(valider(new AuthenticationFormValidator(), form).hasErrors());
  }

  @Test
  public void charteEtDeploiement() {
    CharteConnexionForm charte = new CharteConnexionForm();
    assertEquals("ent.charte.error.accept", code(valider(new CharteConnexionFormValidator(), charte), "accept"));
    charte.setAccept(true);
    assertFalse(valider(new CharteConnexionFormValidator(), charte).hasErrors());

    DeployForm deploy = new DeployForm();
    deploy.setCodeRne("");
    assertEquals("ent.deploy.error.rne", code(valider(new DeployFormValidator(), deploy), "codeRne"));
    deploy.setCodeRne("0750001A");
    assertFalse(valider(new DeployFormValidator(), deploy).hasErrors());
  }

  /**
   * Fully valid baseline; each test changes only the fields it needs to break.
   */
  private static FirstConnexionForm premiereConnexion() {
    FirstConnexionForm form = new FirstConnexionForm();
    form.setAccept(true);
    form.setPassword("secret1");
    form.setConfirmPassword("secret1");
    form.setCourriel("jean@ent.test");
    form.setConfirmCourriel("jean@ent.test");
    form.setQuestion("ville");
    form.setReponse("Paris");
    return form;
  }

  @Test
  public void premiereConnexionValideEtChaqueErreurRetireLAcceptation() {
    FirstConnexionForm form = premiereConnexion();
    assertFalse(valider(new FirstConnexionFormValidator(), form).hasErrors());
    assertTrue(form.isAccept());

    // A five-character password fails the size rule on both password fields. "jean@ent" fails the
    // format check and no longer equals the confirmation. A 101-character answer fails the answer
    // size check.
    form.setPassword("abcde");
    form.setCourriel("jean@ent");
    // Builds 101 'x' characters by replacing the NUL chars of a fresh array.
    form.setReponse(new String(new char[101]).replace('\0', 'x'));
    Errors errors = valider(new FirstConnexionFormValidator(), form);
    assertEquals("ent.first.error.password.size", code(errors, "password"));
    assertEquals("ent.first.error.confirmpassword.size", code(errors, "confirmPassword"));
    assertEquals("ent.first.error.mail.format", code(errors, "courriel"));
    assertEquals("ent.first.error.mail.equal", code(errors, "confirmCourriel"));
    assertEquals("ent.first.error.reponse.size", code(errors, "reponse"));
    // The question is still set, so it gets no error.
    assertNull(errors.getFieldError("question"));
    // Any validation error clears the accept flag, even though accept itself was valid.
    assertFalse(form.isAccept());

    FirstConnexionForm vide = new FirstConnexionForm();
    errors = valider(new FirstConnexionFormValidator(), vide);
    // On an empty form every field gets its required code rather than a size or format code.
    assertEquals("ent.first.error.accept", code(errors, "accept"));
    assertEquals("ent.first.error.password", code(errors, "password"));
    assertEquals("ent.first.error.confirmpassword", code(errors, "confirmPassword"));
    assertEquals("ent.first.error.mail", code(errors, "courriel"));
    assertEquals("ent.first.error.confirmmail", code(errors, "confirmCourriel"));
    assertEquals("ent.first.error.question", code(errors, "question"));
    assertEquals("ent.first.error.reponse", code(errors, "reponse"));
  }

  @Test
  public void nouveauMotDePasse() {
    RenewPasswordForm form = new RenewPasswordForm();
    form.setPassword("abcdef");
    form.setConfirmPassword("abcdef");
    assertFalse(valider(new RenewPasswordFormValidator(), form).hasErrors());

    form.setPassword("abcde");
    // Two five-character values that also differ only by case report size codes on both fields.
    form.setConfirmPassword("ABCDE");
    Errors errors = valider(new RenewPasswordFormValidator(), form);
    assertEquals("ent.first.error.password.size", code(errors, "password"));
    assertEquals("ent.first.error.confirmpassword.size", code(errors, "confirmPassword"));

    errors = valider(new RenewPasswordFormValidator(), new RenewPasswordForm());
    // On an empty form the password gets exactly one error, so a missing value adds no size error.
    assertEquals(1, errors.getFieldErrorCount("password"));
    assertEquals("ent.first.error.confirmpassword", code(errors, "confirmPassword"));
  }
}
