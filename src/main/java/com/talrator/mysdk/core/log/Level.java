package com.talrator.mysdk.core.log;

/**
 * Severity of a log line, lowest first.
 */
public enum Level {
    VERBOSE,
    DEBUG,
    INFO,
    WARN,
    ERROR
}
