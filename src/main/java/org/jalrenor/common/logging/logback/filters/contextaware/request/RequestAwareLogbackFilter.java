package org.jalrenor.common.logging.logback.filters.contextaware.request;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.turbo.MatchingFilter;
import ch.qos.logback.core.spi.FilterReply;

import org.jalrenor.common.logging.logback.filters.contextaware.ContextMatchers;
import org.jalrenor.common.logging.logback.filters.contextaware.ContextMatching;
import org.jalrenor.common.logging.logback.filters.contextaware.LogbackContext;
import org.jalrenor.common.logging.logback.filters.contextaware.LogbackContextHolder;
import org.jalrenor.common.logging.logback.filters.contextaware.LoggerMatcher;
import org.jalrenor.common.logging.logback.filters.contextaware.LoggerMatching;
import org.slf4j.Marker;

/**

 Request Aware Logback filter based on the
 {@link MatchingFilter}.

 <p><b>Options</b>
 <br>&nbsp;onMatch - The behavior for this filter upon matched logging events.
 <br>&nbsp;&nbsp;Possible values DENY/NEUTRAL/ACCEPT (default is ACCEPT)
 <br>&nbsp;onMismatch - The behavior for this filter upon un-matched logging events.
 <br>&nbsp;&nbsp;Possible values DENY/NEUTRAL/ACCEPT (default is NEUTRAL)
 <br>&nbsp;</p>

 */
public class RequestAwareLogbackFilter extends MatchingFilter {
    {
        // Instance initializer overrides the inherited onMatch default so matched events are
        // accepted unless configured otherwise.
        onMatch = FilterReply.ACCEPT;
    }

    private ContextMatching contextMatching = new ContextMatching();
    private LoggerMatching loggerMatching = new LoggerMatching();
    /**
     * Static, so the recursion guard is shared by every filter instance on a thread.
     */
    private static ThreadLocal<Boolean> inEvaluation = new ThreadLocal<>();

    @Override
    public FilterReply decide(Marker marker, Logger logger, Level level, String format, Object[] params, Throwable t) {
        // we use a thread local to avoid recursive calls that might happen via direct or transitive
        // invocations of logger and this decide method.
        boolean initInEvaluation = false;
        FilterReply decision = FilterReply.NEUTRAL;
        try {
            // The field is initialised at class load, so this branch is reached only if that has
            // not happened.
            if (inEvaluation == null) {
                decision = FilterReply.NEUTRAL;
            } else {
                Boolean entered = inEvaluation.get();
                // A log call made while this thread is already deciding, for example from a data
                // retriever, is passed on as NEUTRAL.
                if (entered != null && entered) {
                    decision = FilterReply.NEUTRAL;  // avoid possible infinite recursive calls when using logging features.
                } else {
                    // started evaluation
                    inEvaluation.set(true);
                    // Only the outermost call resets the flag, so a nested call cannot clear it
                    // early.
                    initInEvaluation = true;

                    decision = evaluateEvent(logger, level);
                }
            }
        } finally {
            if (initInEvaluation) {
                // ended evaluation
                inEvaluation.set(false);
            }
        }
        return decision;
    }

    private FilterReply evaluateEvent(Logger logger, Level level) {
        try {
            LogbackContext requestContext = LogbackContextHolder.getContext();
            // Outside a request context the filter stays neutral rather than returning onMismatch.
            if (requestContext == null) {
                // not in a request context
                return FilterReply.NEUTRAL;
            }

            // check logger and level matching.
            boolean loggerMatchingResult = loggerMatching.match(logger, level);
            // The context is matched only after the logger and level match, so a failing logger
            // match skips context lookups.
            if (loggerMatchingResult) {
                // check request context matching
                boolean contextResult = contextMatching.match(requestContext);
                if (contextResult) {
                    return onMatch;
                }
            }
            return onMismatch;
        } catch (Exception e) {
            // Any failure during matching leaves the decision to other filters instead of dropping
            // or forcing the event.
            return FilterReply.NEUTRAL;
        }
    }


    public void setLogger(LoggerMatcher loggerMatcher) {
        loggerMatching.addLoggerMatcher(loggerMatcher);
    }


    /**
     * Each filter expression is added to the current ContextMatching; a later setContextMatchers
     * replaces it and discards these.
     */
    public void setFilter(String filterExpression) {
        contextMatching.addFilter(filterExpression);
    }

    public void setContextMatchers(ContextMatchers contextMatchers) {
        contextMatching = new ContextMatching(contextMatchers);
    }
}
