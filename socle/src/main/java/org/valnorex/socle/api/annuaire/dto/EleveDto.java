/*
 * Adds no field to PersonneDto; only the runtime type tells it apart.
 */
package org.valnorex.socle.api.annuaire.dto;

/** Eleve. */
public class EleveDto extends PersonneDto {

    private static final long serialVersionUID = 1L;
}
