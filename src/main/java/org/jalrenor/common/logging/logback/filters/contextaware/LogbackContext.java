/*
 * Key-value context: values go in as objects but come back as strings.
 */
package org.jalrenor.common.logging.logback.filters.contextaware;

public interface LogbackContext {
    void put(String key, Object value);

    String get(String key);

    void clear();

    void remove(String key);

    void destroy();
}
