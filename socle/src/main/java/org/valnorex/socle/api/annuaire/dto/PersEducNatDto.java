/*
 * Extends PersonneDto with a secondary password, a failed-identification counter and a discipline
 * list.
 */
package org.valnorex.socle.api.annuaire.dto;

import java.util.List;

/** Personnel de l'education nationale (enseignant, personnel). */
public class PersEducNatDto extends PersonneDto {

    private static final long serialVersionUID = 1L;

    private String secondPassword;
    /**
     * This is an int, so it reads 0 until set, never null; majPersEducNatDto binds it as is.
     */
    private int nombreIdentificationKO;
    /**
     * The element type is left open as List<?>, so callers can read elements but cannot add any,
     * other than null, without a cast.
     */
    private List<?> relDisciplineFonctionEtablissementPersEducNatDtoList;

    public String getSecondPassword() {
        return secondPassword;
    }

    public void setSecondPassword(String secondPassword) {
        this.secondPassword = secondPassword;
    }

    public int getNombreIdentificationKO() {
        return nombreIdentificationKO;
    }

    public void setNombreIdentificationKO(int nombreIdentificationKO) {
        this.nombreIdentificationKO = nombreIdentificationKO;
    }

    public List<?> getRelDisciplineFonctionEtablissementPersEducNatDtoList() {
        return relDisciplineFonctionEtablissementPersEducNatDtoList;
    }

    public void setRelDisciplineFonctionEtablissementPersEducNatDtoList(List<?> relDisciplineFonctionEtablissementPersEducNatDtoList) {
        this.relDisciplineFonctionEtablissementPersEducNatDtoList = relDisciplineFonctionEtablissementPersEducNatDtoList;
    }
}
