package org.jalrenor.common.logging.logback.filters.contextaware;

/**
 * Holds the LogbackContext of the current thread; getContext() is null when none is bound.
 */
public class LogbackContextHolder {

    /**
     * A context bound on one thread is not seen by others, and a pooled thread keeps it until
     * unbind().
     */
    private static final ThreadLocal<LogbackContext> context = new ThreadLocal<>();

    private LogbackContextHolder() {
    }

    public static void bind(LogbackContext logbackContext) {
        context.set(logbackContext);
    }

    public static void unbind() {
        // remove() drops the entry, so getContext() returns null afterwards.
        context.remove();
    }

    public static LogbackContext getContext() {
        return context.get();
    }
}
