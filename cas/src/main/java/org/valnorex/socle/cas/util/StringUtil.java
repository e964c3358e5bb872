/*
 * Small static string helpers: a count test over a list, and a cleanup that rewrites characters,
 * turns hyphens into spaces and trims.
 */
package org.valnorex.socle.cas.util;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public final class StringUtil {

    /**
     * Counts entries that are neither null nor empty, and whitespace counts as filled: ["a", "",
     * null] gives true, while ["a", " "] and an empty list give false.
     */
    public static boolean onlyOneisNotEmpty(List<String> list) {
        int i=0;
        for (String string : list) {
            if (StringUtils.isNotEmpty(string)) {
                i++;
            }
        }
        return (i==1);
    }

  /**
   * cette fonction remplace des caracteres speciaux, remplace les - par des espaces
   * et supprime les espaces en debut et fin de chaine
   * @param chaine 
   */
  public static String clearString(String chaine){
		// Replacements run in the order written, each on the result of the one before; a null
		// argument throws NullPointerException here.
		chaine = chaine.replaceAll("\ufffd", "a");
	    chaine = chaine.replaceAll("\ufffd", "a");
	    chaine = chaine.replaceAll("\ufffd", "a");
	    chaine = chaine.replaceAll("\ufffd", "a");
	    chaine = chaine.replaceAll("\ufffd", "a");
	    chaine = chaine.replaceAll("\ufffd", "ae");
	    chaine = chaine.replaceAll("\ufffd", "c");
	    chaine = chaine.replaceAll("\ufffd", "e");
	    chaine = chaine.replaceAll("\ufffd", "e");
	    chaine = chaine.replaceAll("\ufffd", "e");
	    chaine = chaine.replaceAll("\ufffd", "e");
	    chaine = chaine.replaceAll("\ufffd", "i");
	    chaine = chaine.replaceAll("\ufffd", "i");
	    chaine = chaine.replaceAll("\ufffd", "i");
	    chaine = chaine.replaceAll("\ufffd", "n");
	    chaine = chaine.replaceAll("\ufffd", "o");
	    chaine = chaine.replaceAll("\ufffd", "o");
	    chaine = chaine.replaceAll("\ufffd", "o");
	    chaine = chaine.replaceAll("\ufffd", "o");
	    chaine = chaine.replaceAll("\ufffd", "o");
	    chaine = chaine.replaceAll("\ufffd", "oe");
	    chaine = chaine.replaceAll("\ufffd", "u");
	    chaine = chaine.replaceAll("\ufffd", "u");
	    chaine = chaine.replaceAll("\ufffd", "u");
	    chaine = chaine.replaceAll("\ufffd", "u");
	    chaine = chaine.replaceAll("\ufffd", "y");   
	    // Hyphens become spaces before the trim, so "-abc-" ends as "abc", while "jean-paul"
	    // becomes "jean paul".
	    chaine = chaine.replaceAll("-", " ");
	    return chaine.trim();
  }

}
