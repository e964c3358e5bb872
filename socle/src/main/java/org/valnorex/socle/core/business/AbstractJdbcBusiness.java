package org.valnorex.socle.core.business;

import java.util.List;

import javax.sql.DataSource;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;
import org.valnorex.socle.core.utils.PorteurContextHolder;

/** Base des services JDBC : requetes parametrees, porteur courant, erreurs techniques. */
public abstract class AbstractJdbcBusiness {

    /** Acces JDBC dont l'echec (DataAccessException) devient une ServiceTechniqueException. */
    protected interface Requete<T> {
        /**
         * May not throw checked exceptions. Only DataAccessException is translated; other runtime
         * exceptions pass through executer untouched.
         */
        T executer();
    }

    protected final SimpleJdbcTemplate jdbc;

    protected AbstractJdbcBusiness(DataSource dataSource) {
        // One template per service instance, shared by all its queries.
        this.jdbc = new SimpleJdbcTemplate(dataSource);
    }

    protected <T> T executer(Requete<T> requete) throws ServiceTechniqueException {
        try {
            return requete.executer();
        } catch (DataAccessException e) {
            // The cause is kept, so the driver's error stays in the stack trace.
            throw new ServiceTechniqueException("Erreur d'acces a l'annuaire : " + e.getMessage(), e);
        }
    }

    /** Le code porteur donne, sinon celui du fil (PorteurContextHolder) ; null = tous les porteurs. */
    protected static String porteur(String codePorteur) {
        // An explicit code always wins over the thread's value.
        return codePorteur != null ? codePorteur : PorteurContextHolder.getPorteur();
    }

    /** Premier element de la liste, ou null. */
    protected static <T> T premier(List<T> liste) {
        // liste must not be null.
        return liste.isEmpty() ? null : liste.get(0);
    }

    /** "?, ?, ?" pour n parametres. */
    protected static String marques(int n) {
        // n of 3 gives "?, ?, ?". For n of 1 or less the loop never runs, so even 0 yields one
        // marker.
        StringBuilder sb = new StringBuilder("?");
        for (int i = 1; i < n; i++) {
            sb.append(", ?");
        }
        return sb.toString();
    }
}
