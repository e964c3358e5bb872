/*
 * Holds only a portal group id, filled by row mapping from the groupe_id column alias.
 */
package org.valnorex.socle.api.portail.dto;

import java.io.Serializable;

/** Groupe du portail. */
public class GroupePortailDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long groupeId;

    public Long getGroupeId() {
        return groupeId;
    }

    public void setGroupeId(Long groupeId) {
        this.groupeId = groupeId;
    }
}
