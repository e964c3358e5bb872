package org.valnorex.socle.cas.util;

/**
 * Ce modèle est une classe qui regroupe les profils autorisés par l'ENT
 *
 */

public abstract class CasEntServiceSuccessProfile  {
	
	/**
	 * les profils acceptés par l'ENT sont : 
	 * -ELEVE
	 * -PARENT
	 * -ENSEIGNANT
	 * -INVITE
	 * -PERSONNEL
	 */
	
	public static final String ELEVE = "National_1";
	/**
	 * Each profile has two codes: the National_n value and a _SDET name for the same profile.
	 */
	public static final String ELEVE_SDET = "ENTEleve";
	
	public static final String PARENT = "National_2";
	public static final String PARENT_SDET = "ENTAuxPersRelEleve";
	
	public static final String ENSEIGNANT = "National_3";
	public static final String ENSEIGNANT_SDET = "ENTAuxEnseignant";
	
	public static final String PERSONNEL = "National_6";
	public static final String PERSONNEL_SDET = "ENTAuxNonEnsEtab";
	
	/**
	 * The national numbering skips 4 and 5, so these codes are not a contiguous range.
	 */
	public static final String INVITE = "National_7";
	public static final String INVITE_SDET = "ENTAuxPersExt";
	
   
}
