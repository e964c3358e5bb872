/*
 * Rejects a charter form whose accept flag is false, with a message key and default text on the
 * accept field; only the exact CharteConnexionForm class is supported, not subclasses.
 */
package org.valnorex.socle.cas.web.flow.chartes.validator;

import org.valnorex.socle.cas.web.flow.chartes.form.CharteConnexionForm;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

public class CharteConnexionFormValidator implements Validator {


  public boolean supports(Class clazz) {
    return CharteConnexionForm.class.equals(clazz);
  }
  
  public void validate(Object o, Errors errors) {
	  CharteConnexionForm charteConnexionForm = (CharteConnexionForm)o;
    	  if (! charteConnexionForm.isAccept()) {
    		  errors.rejectValue("accept", "ent.charte.error.accept", "Vous devez accepter les conditions d\ufffdutilisation de l\ufffdENT.");
    	  }  
      }
}
