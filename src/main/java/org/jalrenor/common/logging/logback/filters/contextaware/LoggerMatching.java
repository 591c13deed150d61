package org.jalrenor.common.logging.logback.filters.contextaware;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Matches an event when no matcher was added, or when a matcher names its logger or one of its
 * ancestors and the event's level is at least the matcher's level (DEBUG when unset).
 */
public class LoggerMatching {

    private final List<LoggerMatcher> loggerMatchers = new ArrayList<>();

    public void addLoggerMatcher(LoggerMatcher loggerMatcher) {
        loggerMatchers.add(loggerMatcher);
    }

    public boolean match(Logger logger, Level level) {
        // With no matchers, every logger and level passes.
        if (loggerMatchers.isEmpty()) {
            return true;
        }
        String name = logger.getName();
        // Matchers are alternatives: any one that accepts is enough.
        for (LoggerMatcher matcher : loggerMatchers) {
            String matcherName = matcher.getLoggerName();
            // The name must match at a '.' boundary: "app" covers "app" and "app.web" but not
            // "application".
            boolean loggerMatched = name.equals(matcherName) || name.startsWith(matcherName + ".");
            // Level.toLevel gives DEBUG for a null or unknown name, so TRACE events fail an unset
            // level.
            if (loggerMatched && level.isGreaterOrEqual(Level.toLevel(matcher.getLogLevel()))) {
                return true;
            }
        }
        return false;
    }
}
