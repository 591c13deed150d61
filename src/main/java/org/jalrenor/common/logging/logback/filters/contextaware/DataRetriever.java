/*
 * Supplies values by key; NIL marks a key searched but not found.
 */
package org.jalrenor.common.logging.logback.filters.contextaware;

public interface DataRetriever {
    String NIL = "___n_i_l___";

    Object get(String key);
}
