/*
 * Checks that the directory database answers by counting the rows of personne through its own
 * SimpleJdbcTemplate.
 */
package org.valnorex.socle.api.annuaire.business.impl;

import javax.sql.DataSource;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;
import org.valnorex.socle.api.annuaire.business.TestBusiness;

/** Test de disponibilite de l'annuaire (supervision). */
public class TestBusinessImpl implements TestBusiness {

    private final SimpleJdbcTemplate jdbc;

    public TestBusinessImpl(DataSource dataSource) {
        this.jdbc = new SimpleJdbcTemplate(dataSource);
    }

    /** Vrai si la table des personnes se lit. */
    public boolean testAnnuaire() {
        try {
            // A count is never negative, so the result is true whenever the query completes. Any
            // DataAccessException gives false, while other runtime exceptions still propagate.
            return jdbc.queryForInt("select count(*) from personne") >= 0;
        } catch (DataAccessException e) {
            return false;
        }
    }
}
