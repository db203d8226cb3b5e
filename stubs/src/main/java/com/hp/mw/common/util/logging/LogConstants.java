package com.hp.mw.common.util.logging;

/**
 * Stand-in for the logging library's levels, from the most to the least severe.
 */
public interface LogConstants {
    int LOG_LEVEL_CRITICAL = 1;
    int LOG_LEVEL_ERROR = 2;
    int LOG_LEVEL_WARNING = 3;
    int LOG_LEVEL_INFO = 4;
    int LOG_LEVEL_DEBUG = 5;
}
