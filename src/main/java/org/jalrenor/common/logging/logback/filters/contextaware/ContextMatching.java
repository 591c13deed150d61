package org.jalrenor.common.logging.logback.filters.contextaware;

import java.util.Objects;

/**
 * Matches a LogbackContext when, for every matcher, the context's value of its key equals its value.
 */
public class ContextMatching {

    private final ContextMatchers contextMatchers;

    public ContextMatching() {
        this(new ContextMatchers());
    }

    public ContextMatching(ContextMatchers contextMatchers) {
        this.contextMatchers = contextMatchers;
    }

    /**
     * Reads "key=value", split at the first '=' and both sides trimmed, into a matcher.
     */
    public void addFilter(String filterExpression) {
        int separatorIndex = filterExpression.indexOf('=');
        // No '=' or a blank key is rejected, so "=x" and "x" both throw.
        String key = separatorIndex < 0 ? "" : filterExpression.substring(0, separatorIndex).trim();
        if (key.isEmpty()) {
            throw new IllegalArgumentException("Invalid filter expression, expected key=value: " + filterExpression);
        }
        ContextMatcher matcher = new ContextMatcher();
        matcher.setKey(key);
        // Everything after the first '=' is the value: "a=b=c" gives key "a" and value "b=c", and
        // "k=" gives "".
        matcher.setValue(filterExpression.substring(separatorIndex + 1).trim());
        contextMatchers.setContextMatcher(matcher);
    }

    public boolean match(LogbackContext context) {
        // With no matchers, every context matches.
        for (ContextMatcher matcher : contextMatchers.getContextMatchers()) {
            // A matcher with a null value matches only a key that resolves to null.
            if (!Objects.equals(context.get(matcher.getKey()), matcher.getValue())) {
                return false;
            }
        }
        return true;
    }
}
