/*
 * Collects context matchers in the order they are set; each setContextMatcher call appends rather
 * than replaces, so repeated entries build up.
 */
package org.jalrenor.common.logging.logback.filters.contextaware;

import java.util.ArrayList;
import java.util.List;

public class ContextMatchers {

    private List<ContextMatcher> contextMatchers = new ArrayList<>();


    public void setContextMatcher(ContextMatcher matcher) {
        contextMatchers.add(matcher);
    }


    /**
     * Returns the live list, so changes by a caller reach this holder.
     */
    public List<ContextMatcher> getContextMatchers() {
        return this.contextMatchers;
    }

    public boolean isEmpty() {
        return contextMatchers.isEmpty();
    }
}
