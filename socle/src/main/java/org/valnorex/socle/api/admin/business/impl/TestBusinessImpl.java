package org.valnorex.socle.api.admin.business.impl;

import javax.sql.DataSource;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;
import org.valnorex.socle.api.admin.business.TestBusiness;

/** Test de disponibilite de la base d'administration (supervision). */
public class TestBusinessImpl implements TestBusiness {

    private final SimpleJdbcTemplate jdbc;

    public TestBusinessImpl(DataSource dataSource) {
        this.jdbc = new SimpleJdbcTemplate(dataSource);
    }

    /** Vrai si la table des porteurs se lit. */
    public boolean testAdministration() {
        try {
            // A count is never negative, so this is true whenever the query runs. Any database
            // failure surfaces as DataAccessException and gives false.
            return jdbc.queryForInt("select count(*) from porteur") >= 0;
        } catch (DataAccessException e) {
            return false;
        }
    }
}
