/*
 * Passes messages to java.util.logging, errors at SEVERE.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the platform's log, written through java.util.logging.
 */
public class Log {
    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void info(String message) {
        logger.info(message);
    }

    public void error(String message) {
        logger.severe(message);
    }

    public void error(Throwable e) {
        logger.log(Level.SEVERE, e.getMessage(), e);
    }
}
