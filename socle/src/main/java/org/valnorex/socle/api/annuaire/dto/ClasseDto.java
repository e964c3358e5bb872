/*
 * Holds a class id and code, filled by bean-property row mapping from the classe_id and code
 * columns, so the property names must stay aligned with those column aliases.
 */
package org.valnorex.socle.api.annuaire.dto;

import java.io.Serializable;

/** Classe d'un etablissement. */
public class ClasseDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long classeId;
    private String code;

    public Long getClasseId() {
        return classeId;
    }

    public void setClasseId(Long classeId) {
        this.classeId = classeId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
