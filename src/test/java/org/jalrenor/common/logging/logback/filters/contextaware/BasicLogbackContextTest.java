/*
 * Checks how a BasicLogbackContext resolves a key: stored values, fetchers registered for a key,
 * data retrievers, and dotted keys that walk into nested maps. It also checks that put, remove and
 * clear take effect on the very next lookup. If earlier answers were held in a cache, a changed
 * value would show up here as a stale result.
 */
package org.jalrenor.common.logging.logback.filters.contextaware;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class BasicLogbackContextTest {

    @Test
    void resolvesValuesFetchersRetrieversAndDottedKeys() {
        BasicLogbackContext context = new BasicLogbackContext();
        // "user.address.city" walks user, then address, then city through the nested maps.
        context.put("user", Collections.singletonMap("address", Collections.singletonMap("city", "Paris")));
        context.put("name", "bob");
        context.setKeyValueFetcher("tenant", () -> "acme");
        context.addDataRetriever(key -> key.equals("header") ? "from retriever" : null);
        // This retriever answers null for every key, yet the first retriever's answer still comes
        // through.
        context.addDataRetriever(key -> null);

        assertEquals("Paris", context.get("user.address.city"));
        assertNull(context.get("user.address.street"));
        assertEquals("bob", context.get("name"));
        // A dotted key that steps into a String, rather than a map, resolves to null.
        assertNull(context.get("name.first"));
        assertEquals("acme", context.get("tenant"));
        assertEquals("from retriever", context.get("header"));
        assertNull(context.get("missing"));
    }

    @Test
    void putRemoveAndClearAreNotAnsweredFromTheCache() {
        BasicLogbackContext context = new BasicLogbackContext();
        context.put("user", Collections.singletonMap("city", "Paris"));
        assertEquals("Paris", context.get("user.city"));
        // Replacing "user" must change the next "user.city" lookup from Paris to Lyon.
        context.put("user", Collections.singletonMap("city", "Lyon"));
        assertEquals("Lyon", context.get("user.city"));
        context.put("name", "bob");
        context.put("role", "admin");
        context.setKeyValueFetcher("tenant", () -> "acme");
        assertEquals("bob", context.get("name"));
        assertEquals("admin", context.get("role"));
        assertEquals("acme", context.get("tenant"));

        context.remove("name");
        assertNull(context.get("name"));
        assertEquals("admin", context.get("role"));
        // Clear drops fetchers as well as stored values, so "tenant" resolves to null.
        context.clear();
        assertNull(context.get("role"));
        assertNull(context.get("tenant"));
    }
}
