/*
 * Wraps a commons-logging Log obtained for a class and forwards each message unchanged to the
 * level of the same name. getLogger creates a new wrapper on every call. Only the two-argument
 * error method passes a Throwable.
 */
package org.valnorex.socle.core.utils.log;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Journalisation au-dessus de commons-logging. */
public final class Logger {

    private final Log log;

    private Logger(Log log) {
        this.log = log;
    }

    public static Logger getLogger(Class<?> classe) {
        return new Logger(LogFactory.getLog(classe));
    }

    public void debug(String message) {
        log.debug(message);
    }

    public void info(String message) {
        log.info(message);
    }

    public void warn(String message) {
        log.warn(message);
    }

    public void error(String message) {
        log.error(message);
    }

    public void error(String message, Throwable t) {
        log.error(message, t);
    }
}
