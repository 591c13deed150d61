/*
 * Plain holder of a logger name and a level string; nothing is checked here, so any text, null
 * included, is kept as given.
 */
package org.jalrenor.common.logging.logback.filters.contextaware;

public class LoggerMatcher {

    private String loggerName;
    private String logLevel;

    public String getLoggerName() {
        return loggerName;
    }

    public void setName(String name) {
        this.loggerName = name;
    }

    public String getLogLevel() {
        return logLevel;
    }

    public void setLevel(String level) {
        this.logLevel = level;
    }
}
