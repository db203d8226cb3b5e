package com.hp.mw.common.util.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the logging library's log channel of one service: it writes to the
 * java.util.logging logger of the same name. A message is its source, its id and its arguments.
 */
public class LogChannel {

    private final Logger m_logger;

    public LogChannel(String name) {
        m_logger = Logger.getLogger(name);
    }

    public void log(int level, Throwable throwable) {
        m_logger.log(toLevel(level), String.valueOf(throwable), throwable);
    }

    public void log(int level, String source, int messageId, String... args) {
        m_logger.log(toLevel(level), source + " #" + messageId + (args.length == 0 ? "" : " " + String.join(", ", args)));
    }

    private static Level toLevel(int level) {
        switch (level) {
            case LogConstants.LOG_LEVEL_CRITICAL:
            case LogConstants.LOG_LEVEL_ERROR:
                return Level.SEVERE;
            case LogConstants.LOG_LEVEL_WARNING:
                return Level.WARNING;
            case LogConstants.LOG_LEVEL_INFO:
                return Level.INFO;
            default:
                return Level.FINE;
        }
    }
}
