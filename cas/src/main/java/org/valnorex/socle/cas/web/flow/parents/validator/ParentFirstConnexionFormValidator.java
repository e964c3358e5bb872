/*
 * Validates the parent first-connection form, using its request field to pick one of four actions:
 * adding a child by activation code, removing a child, confirming activation, or checking the
 * parent's personal details. Adding a child and checking details query the directory through two
 * business beans looked up in a Spring context. The parent is matched by comparing cleaned,
 * upper-cased names against relations found there. Several branches also change the form itself:
 * they append or remove children in the list from getIdEnfants, record the matched parent id and
 * clear userIdEnfant, so the form carries state between submissions. Problems are reported through
 * Spring's Errors as a field, a message code and a default message.
 */
package org.valnorex.socle.cas.web.flow.parents.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.valnorex.socle.api.annuaire.business.PersRelationBusiness;
import org.valnorex.socle.api.annuaire.business.PersonneBusiness;
import org.valnorex.socle.api.annuaire.dto.PersRelationDto;
import org.valnorex.socle.api.annuaire.dto.PersonneDto;
import org.valnorex.socle.cas.util.MailUtil;
import org.valnorex.socle.cas.util.SpringFactory;
import org.valnorex.socle.cas.util.StringUtil;
import org.valnorex.socle.cas.web.flow.parents.form.ParentFirstConnexionForm;
import org.valnorex.socle.core.utils.log.Logger;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

public class ParentFirstConnexionFormValidator implements Validator {

	public static final Logger LOGGER = Logger
			.getLogger(ParentFirstConnexionFormValidator.class);

	/**
	 * Both beans are fetched when each validator instance is built, so the SpringFactory context
	 * must be available at construction time.
	 */
	private PersRelationBusiness persRelationBusiness = (PersRelationBusiness) SpringFactory
			.getInstance().getClassPathXmlApplicationContext()
			.getBean("persRelationBusiness");

	private PersonneBusiness personneBusiness = (PersonneBusiness) SpringFactory
			.getInstance().getClassPathXmlApplicationContext().getBean(
					"personneBusiness");

	/**
	 * Indique si le validateur supporte la classe ou le validateur peut être utilisé
	 * dans le contexte spécifié
	 * 
	 * @param clazz
	 *            la classe à vérifier
	 * @return true si le validateur supporte la classe
	 */
	public boolean supports(Class clazz) {
		// Only an exact class match is accepted, so a subclass of the form is not supported.
		return ParentFirstConnexionForm.class.equals(clazz);
	}

	/**
	 * Validation du formulaire parent
	 * 
	 * @param o
	 *            le formulaire à valider
	 * @param errors
	 *            contextuel permettant de tracer les informations de validation
	 */
	public void validate(Object o, Errors errors) {

		// The request value must not be null because equals is called on it; the form's default
		// empty string matches no branch, so nothing is validated.
		ParentFirstConnexionForm form = (ParentFirstConnexionForm) o;

		if (form.getRequest().equals("addEnfant")) {
			validateAjoutEnfant(o, errors);
		} else if (form.getRequest().equals("delEnfant")) {
			validateSuppressionEnfant(o, errors);
		} else if (form.getRequest().equals("validParent")) {
			validateParent(o, errors);
		} else if (form.getRequest().equals("validInfosParent")) {
			// The detail checks run first. The pruning below runs even when they rejected fields,
			// and it drops children silently, without adding an error.
			validateInformations(o, errors);
			
			// This is the form's own list, so removing from it changes the form.
			List<PersonneDto> enfantList = form.getIdEnfants();
			
			List<PersonneDto> enfantASupprimerList = new ArrayList<PersonneDto>();
			
			if(enfantList.size() > 0 ) {
			
			// verifEnfant only reads the list and returns the children whose recorded parents do
			// not include the entered name and first name.
			enfantASupprimerList = verifEnfant(form);
			if(enfantASupprimerList.size() > 0) {
				for (PersonneDto eleveDto : enfantASupprimerList) {
					// Each element to remove was taken from this same list, so each removal finds
					// its entry.
					enfantList.remove(eleveDto);
				}
				
			}
			
				
			}
		}
	}

    /* Validation des informations personnelle*/
	public void validateInformations(Object o, Errors errors) {
        ParentFirstConnexionForm form = (ParentFirstConnexionForm)o;
        // Only the name, first name, town, postal code and phone checks set this flag. A bad
        // e-mail does not stop the parent lookup further down.
        boolean error = false;
        
        // Blank means null or empty only; a whitespace-only address goes on to MailUtil.verifMail.
        if (isBlank(form.getCourriel())) {
            errors.rejectValue(
                    "courriel",
                    "ent.first.error.mail",
                    "L\ufffdE-mail doit \ufffdtre renseign\ufffd. "
            );
        }
        else if (!MailUtil.verifMail(form.getCourriel())) {
        	errors.rejectValue(
                    "courriel",
                    "ent.first.error.mail.format",
                    "L'E-mail n'est pas au bon format."
            );
        }
        
        if (isBlank(form.getConfirmCourriel())) {
            errors.rejectValue(
                    "confirmCourriel",
                    "ent.first.error.confirmmail",
                    "L\ufffdE-mail de confirmation doit \ufffdtre renseign\ufffd. "
            );
        }
        else if (!MailUtil.verifMail(form.getConfirmCourriel())) {
        	errors.rejectValue(
                    "confirmCourriel",
                    "ent.first.error.confirmmail.format",
                    "La confirmation de l'E-mail n'est pas au bon format."
            );
        }
        
        // The comparison runs even when a value is blank, so an empty confirmation after a filled
        // e-mail gives two errors on confirmCourriel.
        if (!form.getCourriel().equals(form.getConfirmCourriel())) {
            errors.rejectValue(
                    "confirmCourriel",
                    "ent.first.error.mail.equal",
                    "La deuxi\ufffdme adresse E-mail saisie ne correspond pas \ufffd la premi\ufffdre."
            );   
        }
       
        if (isBlank(form.getNom())) {
            errors.rejectValue(
                    "nom",
                    "ent.parent.error.nom",
                    "Le Nom doit \ufffdtre renseign\ufffd."
            );
            error = true;
        }

        if (isBlank(form.getPrenom())) {
            errors.rejectValue(
                    "prenom",
                    "ent.parent.error.prenom",
                    "Le Pr\ufffdnom doit \ufffdtre renseign\ufffd."
            );
            error = true;
        }
        
        if (isBlank(form.getVille())) {
            errors.rejectValue(
                    "ville",
                    "ent.parent.error.ville",
                    "La Ville doit \ufffdtre renseign\ufffde."
            );
            error = true;
        }

    	if (isBlank(form.getCodePostal())) {
    		 errors.rejectValue(
                    "codePostal",
                    "ent.parent.error.codepostal",
                    "Le Code postal doit \ufffdtre renseign\ufffd."
            );
    		 error = true;
    	}
    	else {
    		// The format check runs only on a non-blank value, so one field never gets both postal
    		// code errors.
    		if(!verifCodePostal(form.getCodePostal())) {
    		     errors.rejectValue(
    	                   "codePostal",
    	                   "ent.parent.error.codepostal.format",
    	                   "Le Code postal n'est pas au bon format."
    	           );
    			error = true;
    	    }
    	}
        
        // The phone numbers are optional; each one is checked only when it is not blank.
        if (!isBlank(form.getTelephoneBureau())) {
        	if (!verifTelephone(form.getTelephoneBureau())) {
        		errors.rejectValue(
                        "telephoneBureau",
                        "ent.parent.error.telephone1",
                        "Le num\ufffdro de t\ufffdl\ufffdphone bureau n'est pas valide."
                );
        		error = true;
            }
    	}
        
        if (!isBlank(form.getTelephoneDomicile())) {
        	if (!verifTelephone(form.getTelephoneDomicile())) {
        		errors.rejectValue(
                        "telephoneDomicile",
                        "ent.parent.error.telephone2",
                        "Le num\ufffdro de t\ufffdl\ufffdphone domicile n'est pas valide."
                );
        		error = true;
            }
    	}
        
        if (!isBlank(form.getTelephonePortable())) {
        	if (!verifTelephone(form.getTelephonePortable())) {
        		errors.rejectValue(
                        "telephonePortable",
                        "ent.parent.error.telephone3",
                        "Le num\ufffdro de t\ufffdl\ufffdphone portable n'est pas valide."
                );
        		error = true;
            }
    	}
        
        try {
			// The directory lookup is skipped when any blocking field already failed, so the
			// parent-not-found errors never hide those messages.
			if (!error) {
				List<PersRelationDto> persList = persRelationBusiness
						.getPersRelationParNomPrenom(form.getNom(), form
								.getPrenom());
				
				// No candidate means both name fields are rejected with the same message.
				if (persList.size() <= 0) {
					errors.rejectValue(
                            "nom",
                            "ent.parent.error.aucunparent",
                            "Aucun parent n\ufffdest reconnu. Veuillez v\ufffdrifier les donn\ufffdes renseign\ufffdes."
                    );
					errors.rejectValue(
                            "prenom",
                            "ent.parent.error.aucunparent.null",
                            "Aucun parent n\ufffdest reconnu. Veuillez v\ufffdrifier les donn\ufffdes renseign\ufffdes."
                    );
				}
				else {
					boolean isExist = false;
					for (PersRelationDto persRelationDto : persList) {
						// The search result is filtered again on cleaned, upper-cased name and
						// first name on both sides. A parent counts as found only if at least one
						// candidate matches both.
						if(StringUtil.clearString(persRelationDto.getNomUsage()).toUpperCase().equals(StringUtil.clearString(form.getNom()).toUpperCase()) &&
							StringUtil.clearString(persRelationDto.getPrenom()).toUpperCase().equals(StringUtil.clearString(form.getPrenom()).toUpperCase())) {
							isExist = true;
						}
					}
					if(!isExist) {
						errors.rejectValue(
	                            "nom",
	                            "ent.parent.error.aucunparent",
	                            "Aucun parent n\ufffdest reconnu. Veuillez v\ufffdrifier les donn\ufffdes renseign\ufffdes."
	                    );
						errors.rejectValue(
	                            "prenom",
	                            "ent.parent.error.aucunparent.null",
	                            "Aucun parent n\ufffdest reconnu. Veuillez v\ufffdrifier les donn\ufffdes renseign\ufffdes."
	                    );
					} 
				}
			 }	
		    } catch (Exception e) {
			       // Any lookup failure is logged and reported as the same error pair as a
			       // mismatch, so the user sees no difference between them.
			       LOGGER.error("Erreur lors de la recherche du parent", e);
			       errors.rejectValue(
	                       "nom",
	                       "ent.parent.error.aucunparent",
	                       "Aucun parent n\ufffdest reconnu. Veuillez v\ufffdrifier les donn\ufffdes renseign\ufffdes."
	               );
			       errors.rejectValue(
	                       "prenom",
	                       "ent.parent.error.aucunparent.null",
	                       "Aucun parent n\ufffdest reconnu. Veuillez v\ufffdrifier les donn\ufffdes renseign\ufffdes."
	               );
		    }
        
	}
	
	/* Validation de l'ajout d'un enfant*/
	public void validateAjoutEnfant(Object o, Errors errors) {
		

		ParentFirstConnexionForm form = (ParentFirstConnexionForm) o;
		
        LOGGER.debug("form nom [" + form.getNom() + "]");
        LOGGER.debug("form prenom [" + form.getPrenom() + "]");
        LOGGER.debug("form code postal [" + form.getCodePostal() + "]");
        
        List<PersonneDto> enfantList = form.getIdEnfants();
        
		// userIdEnfant holds the child's activation code, which is then parsed as that child's
		// personne id.
		if (isBlank(form.getUserIdEnfant())) {
			errors.rejectValue("userIdEnfant", "ent.parent.error.codeactivation",
				"Le code d'activation de l'\ufffdl\ufffdve ne peut pas \ufffdtre vide");
		} else {
			Long userEnfantId = null;
			
			try {
				// Non-digit text or a value beyond the Long range, such as "12a", ends here. The
				// code is cleared and the method returns before the shared clearing at its end.
				userEnfantId = new Long(form.getUserIdEnfant());
				}
			catch (Exception e) {
				errors.rejectValue("userIdEnfant", "ent.parent.error.codeactivation.format",
				"Le code d'activation de l'\ufffdl\ufffdve doit \ufffdtre au format num\ufffdrique");
				form.setUserIdEnfant("");
				return;
				}
			
			boolean res = false;

			// Adding the same child twice is refused by comparing ids with the children already in
			// the form.
			for(int i = 0; i < enfantList.size(); i++) {
				if(enfantList.get(i).getPersonneId().equals(userEnfantId)) {
					res = true;
				}
			}
			
			if (res) {
				errors.rejectValue(
						"userIdEnfant",
						"ent.parent.error.codeactivation.exist",
						"Le code d'activation de l'\ufffdl\ufffdve a d\ufffdj\ufffd \ufffdt\ufffd ajout\ufffd");
			} else {
				
				try {
					// This needs the form's porteurDto. If it is null, the exception is caught
					// below and reported as an unknown code.
					PersonneDto eleveDto = personneBusiness.getPersonneDto(
							userEnfantId, form.getPorteurDto().getCode());
					
					if (eleveDto == null) {
						errors.rejectValue(
								"userIdEnfant",
								"ent.parent.error.codeactivation.existpas",
								"Le code d'activation saisie n'est pas r\ufffdf\ufffdrenc\ufffd, veuillez le saisir de nouveau");
					} else {
						// The child must also be authorised on the form's porteur for the given
						// profile string; otherwise a separate message is shown.
						if (personneBusiness.isPersonneAutoriseeSurPorteur(eleveDto
								.getPersonneId(), "UT", form.getPorteurDto()
								.getCode())) {

							/* Recherche du parent parmi les responsables de l'élève */
							boolean isParent = false;

							List<PersRelationDto> parentsList = persRelationBusiness
									.getParentListParEleve(eleveDto
											.getPersonneId());

							for (PersRelationDto persRelationDto : parentsList) {
								LOGGER.debug("persRelationDto nom usage [" + persRelationDto.getNomUsage() + "]");
								LOGGER.debug("persRelationDto prenom [" + persRelationDto.getPrenom() + "]");
								LOGGER.debug("persRelationDto code postal [" + persRelationDto.getCodePostalPersonnelle() + "]");
								// The first match needs equal cleaned, upper-cased name and first
								// name plus an equal cleaned postal code, which is not
								// upper-cased. On success, that relation's id becomes
								// userIdParent.
								if (
									StringUtil.clearString(persRelationDto.getNomUsage()).toUpperCase().equals(StringUtil.clearString(form.getNom()).toUpperCase())
								&&
									StringUtil.clearString(persRelationDto.getPrenom()).toUpperCase().equals(StringUtil.clearString(form.getPrenom()).toUpperCase())
								&&
									StringUtil.clearString(persRelationDto.getCodePostalPersonnelle()).equals(StringUtil.clearString(form.getCodePostal()))
								) {
									form.getIdEnfants().add(eleveDto);
									isParent = true;
									form.setUserIdParent(persRelationDto.getPersonneId());
									// Stopping at the first matching relation ensures the child is
									// added only once.
									break;
								} else if(form.getUserIdParent() != null) {
									if(persRelationDto.getPersonneId().equals(form.getUserIdParent())) {
										form.getIdEnfants().add(eleveDto);
										isParent = true;
										break;
									}
								}
								
								
							}

							if (!isParent) {
								errors
										.rejectValue(
												"userIdEnfant",
												"ent.parent.error.codeactivation.existpas",
												"Le code d'activation saisie n'est pas r\ufffdf\ufffdrenc\ufffd pour ce parent, veuillez le saisir de nouveau");
							}
						} else {
							errors
									.rejectValue(
											"userIdEnfant",
											"ent.parent.error.codeactivation.existpas",
											"Le code d'activation saisie n'est pas r\ufffdf\ufffdrenc\ufffd dans cet ENT, veuillez le saisir de nouveau");
						}
					}
				} catch (Exception e) {
					// Any failure in the lookups above is reported as an unknown code.
					errors
							.rejectValue(
									"userIdEnfant",
									"ent.parent.error.codeactivation.existpas",
									"Le code d'activation saisie n'est pas r\ufffdf\ufffdrenc\ufffd, veuillez le saisir de nouveau");
				}
			}

		}

		// Every path except the early return reaches this line, and that return clears the code
		// itself. The field is therefore empty when the page is shown again.
		form.setUserIdEnfant("");

	}
	
	/* Validation de la supression d'un enfant */
	public void validateSuppressionEnfant(Object o, Errors errors) {

		// Removal never rejects anything. It drops the listed child whose id equals userIdEnfant
		// parsed as a long.
		ParentFirstConnexionForm form = (ParentFirstConnexionForm) o;

		List<PersonneDto> enfantsList = form.getIdEnfants();

		PersonneDto eleveASupprimer = null;

		// The loop does not stop early, so if ids repeat, the last matching entry is the one
		// chosen.
		for (PersonneDto eleveDto : enfantsList) {
			if (new Long(form.getUserIdEnfant()).equals(eleveDto.getPersonneId())) {
				eleveASupprimer = eleveDto;
			}
		}

		// When nothing matched, null is passed. For the default ArrayList with no null entry, that
		// leaves the list unchanged.
		enfantsList.remove(eleveASupprimer);
		form.setUserIdEnfant("");
	}
	
	/* Validation de l'activation parent */
	public void validateParent(Object o, Errors errors) {
		ParentFirstConnexionForm form = (ParentFirstConnexionForm) o;
		
		// Activation needs at least one accepted child; only the idEnfants field is rejected.
		if(form.getIdEnfants().size() <= 0) {
			errors.rejectValue("idEnfants", "ent.parent.error.activation.fail", "Echec de l'activation du compte");
		}

	}
	
	/* Vérification du format du Code Postal */
	private boolean verifCodePostal(String codePostal) {
		// Spaces are stripped first, and then exactly five or six digits are accepted. For
		// example, "12 345" becomes "12345" and passes, while "1234" fails.
		codePostal = codePostal.replaceAll(" ", "");
		Pattern pattern = Pattern.compile("[0-9]{5}");
		Pattern pattern2 = Pattern.compile("[0-9]{6}");
		Matcher m = pattern.matcher(codePostal);
		Matcher m2 = pattern2.matcher(codePostal);
		return (m.matches() || m2.matches());
	}
	
	/* Vérification du format du Numéro de téléphone */
	private boolean verifTelephone(String telephone) {
		// Only spaces are removed. A single leading plus is allowed and dropped, so "+33 6 12 34
		// 56 78" becomes "33612345678", 11 digits, and passes.
		telephone = telephone.replace(" ", "");
		if(telephone.indexOf("+") >= 0) {
			// A plus anywhere other than the first position, or a second plus, rejects the number.
			if(!telephone.startsWith("+")) {
				return false;
			} else {
				telephone = telephone.substring(1);
				if(telephone.indexOf("+") >= 0) {
					return false;
				} else {
					telephone = telephone.replace("+", "");
				}
			}
			
		}
		
		try {
			// What remains must be 10 to 17 digits, so dashes, dots or brackets make the number
			// invalid.
			return 
				telephone.matches("[0-9]+")
				&&
				telephone.length() <= 17
				&&
				telephone.length() >= 10
			;
		} catch (Exception e) {
			return false;
		}
	}

	/* Vérification blanc */
	private boolean isBlank(String string) {
		// A string of spaces is not blank here, so it passes required-field checks and reaches the
		// format checks.
		return string == null || "".equals(string);
	}
	
	/**
	 * For each child in the form, its parents are fetched, and the child is kept only if one of
	 * them has the entered name and first name; the postal code is not compared here. Children
	 * whose lookup throws are logged and also marked for removal. The form is left unchanged; the
	 * caller removes the returned entries.
	 */
	private List<PersonneDto> verifEnfant(ParentFirstConnexionForm form) {
		List<PersonneDto> enfantsList = form.getIdEnfants();
		
		List<PersonneDto> enfantsASupprimerList = new ArrayList<PersonneDto>();
		for (PersonneDto eleveDto : enfantsList) {
			boolean isParent = false;
			try {
				List<PersRelationDto> parentsList = persRelationBusiness
						.getParentListParEleve(eleveDto.getPersonneId());
				
				for (PersRelationDto persRelationDto : parentsList) {
					if (StringUtil.clearString(persRelationDto.getNomUsage()).toUpperCase().equals(StringUtil.clearString(form.getNom()).toUpperCase())
				&&
					StringUtil.clearString(persRelationDto.getPrenom()).toUpperCase().equals(StringUtil.clearString(form.getPrenom()).toUpperCase())) {
						isParent = true;
					}
				}
			}
			 catch (Exception e) {
			       LOGGER.error("Erreur lors de la recherche des parents de l'eleve " + eleveDto.getPersonneId(), e);
			       isParent = false;
		    }

			if (!isParent) {
				enfantsASupprimerList.add(eleveDto);
			}
		}
		return enfantsASupprimerList;
	}

}
