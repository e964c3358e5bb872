/*
 * Rejects a deploy form whose establishment code is null or empty, attaching a message key and
 * default text to the codeRne field; only the exact DeployForm class is supported.
 */
package org.valnorex.socle.cas.web.flow.deploy.validator;

import org.valnorex.socle.cas.web.flow.deploy.form.DeployForm;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

/**
 * Validateur du formulaire de deploy. 
 * 
 * Vérifie que la valeur saisit est non vide.
 *
 */
public class DeployFormValidator implements Validator {

  
  public boolean supports(Class clazz) {
    return DeployForm.class.equals(clazz);
  }
  
  public void validate(Object o, Errors errors) {
	DeployForm deployForm = (DeployForm)o;
    	  if (isBlank(deployForm.getCodeRne())) {
    		  errors.rejectValue("codeRne","ent.deploy.error.rne", "Vous devez choisir un \ufffdtablissement");
    	  }
      }

  /**
   * Whitespace is not blank here: " " passes the check.
   */
  private boolean isBlank(String string) {
    return (string == null ||  "".equals(string));
  }
  
}
