package org.jalrenor.common.logging.logback.filters.contextaware;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jayway.jsonpath.JsonPath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Resolves dotted keys against explicit values, suppliers and retrievers. Only jsonPaths is a
 * concurrent map; the other maps and the list are plain collections.
 */
public class BasicLogbackContext implements LogbackContext {
    private final Boolean useCache;
    private ObjectMapper mapper;

    public BasicLogbackContext(Boolean useCache) {
        this.useCache = useCache;
        this.mapper = new ObjectMapper();
    }

    public BasicLogbackContext() {
        this(true);
    }

    private Map getMapValue(Object value) {
        // A String value yields null here, so a caller that asks for a sub-path of a String gets
        // the NIL marker instead of a path read.
        return (value instanceof String ) ? null : mapper.convertValue(value, Map.class);
    }

    //The contextual data for key-values
    private Map<String, Object> data = new HashMap<>();

    // Cache the result of keys lookup
    private Map<String, String> cachedValues = new HashMap<>();

    // computed key values during lookup
    private Map<String, Supplier<Object>> fetchers = new HashMap<>();

    // data retrievers
    private List<DataRetriever> retrievers = new ArrayList<>();

    public void addDataRetriever(DataRetriever retriever) {
        this.retrievers.add(retriever);
    }

    //keep track of jsonpath compiled expressions for performance
    private static final String JSON_PATH_PREFIX = "$.";

    private Map<String, JsonPath> jsonPaths = new ConcurrentHashMap<>();

    /**
     * A fetcher is consulted only when data holds no value for the same key, so put() takes
     * precedence over it.
     */
    public void setKeyValueFetcher(String key, Supplier<Object>supplier) {
        fetchers.put(key, supplier);
        cachedValues.clear();
    }

    @Override
    public void put(String key, Object value) {
        data.put(key, value);
        // a cached dotted key may have been read from this one
        cachedValues.clear();
    }

    @Override
    public String get(String key) {
        // entry in cache is either the NIL marker, meaning that the value was searched but not found, or the value itself
        if (useCache && cachedValues.containsKey(key)) {
            // Only non-null results are ever stored, so a key that resolved to nothing is searched
            // again on each call.
            String value = cachedValues.get(key);
            if (Objects.equals(value, DataRetriever.NIL)) {
                return null;
            } else {
                return value;
            }
        }
        String value = findFirstMatchingKey(key, null);
        // NIL results are cached too, so a failed lookup on a non-String value is not repeated.
        if (useCache && value != null) {
            cachedValues.put(key, value);
        }
        // NIL never leaves this class; callers see null for both "absent" and "path did not
        // match".
        if (Objects.equals(value, DataRetriever.NIL)) {
            return null;
        }
        return value;
    }

    /**
     * Lookup of *data* in the context.
     *
     * Keys are looked up in a recursive manner. When no value is found for a key, the part after its last dot
     * is cut off, the remaining key is looked up, and the cut part is used as a Json Path expression
     * on the value found. Consider following key/value entries:
     *
     * <pre>
     * <code>
     *   k1.k2 -> { subKey1 = val1, subKey2 = val2 }
     *   k1    -> { motherKey = "mother", anotherKey = thatsme }
     * </code>
     * </pre>
     *
     * If request context is asked value of k1.k2.subKey2
     *  => first key k1.k2.subKey2 is looked up with no match
     *  => then it is decomposed into k1.k2 and subKey2 and a match occurs on k1.k2.
     *
     *  Once we have a match, we look for the remaining subkey as a Json Path expression,
     *  here subKey2 in object { subKey1 = val1, subKey2 = val2 }, which gives val2.
     *
     *  If searching for k1.k2.motherKey, the match occurs on associated object { subKey1 = val1, subKey2 = val2 }
     *  but then motherKey is not found so no value is retrieved.
     */
    private String findFirstMatchingKey(String key, String suffix) {
        if (key == null || key.isEmpty()) {
            return null;
        }
        String value = null;
        // try to resolve key exactly
        Object explicitValue = getExplicitValue(key);
        if (explicitValue == null) {
            // not matched, try with smaller part of the key
            int prefixIndex = key.lastIndexOf(".");
            // Index 0 means the key starts with a dot; no shorter key is tried then. For "a.b.c"
            // the next try is "a.b" with suffix "c", then "a" with suffix "b.c".
            if (prefixIndex > 0) {
                String newKey = key.substring(0, prefixIndex);
                String newSuffix = key.substring(prefixIndex + 1) + (suffix == null ? "" : "." + suffix);
                if (!newKey.isEmpty()) {
                    value = findFirstMatchingKey(newKey, newSuffix);
                }
            }
        } else if (explicitValue instanceof String && (suffix == null || suffix.isEmpty())) {
            // A String match is returned as is only when no suffix remains to be applied.
            value = (String) explicitValue;
        } else {
            //explicitValue is not a String answer, the suffix is read as a json path on its map form
            if (suffix != null && !suffix.isEmpty()) {
                Map mapValue = getMapValue(explicitValue);
                if (mapValue == null) {
                    return DataRetriever.NIL;
                }
                // For suffix "subKey2" the compiled expression is "$.subKey2".
                String jsonPathKey = JSON_PATH_PREFIX + suffix;
                JsonPath jsonPath = jsonPaths.get(jsonPathKey);
                if (jsonPath == null) {
                    jsonPath = JsonPath.compile(jsonPathKey);
                    jsonPaths.put(jsonPathKey, jsonPath);
                }

                try {
                    // A non-String result of the path read raises a ClassCastException here, which
                    // is caught, so the outcome becomes NIL.
                    value = jsonPath.read(mapValue);
                } catch (Exception e) {
                    // do nothing
                }
            }
            if (value == null) {
                value = DataRetriever.NIL;
            }
        }
        return value;
    }

    private Object getExplicitValue(String key) {
        Object value = data.get(key);
        if (value == null) {
            // try with a supplier function
            Supplier<Object> fetcher = fetchers.get(key);
            if (fetcher != null) {
                try {
                    // Exceptions from a supplier are swallowed and treated as no value.
                    value = fetcher.get();
                } catch (Exception e) {
                    // do nothing
                }
            }
        }
        if (value == null) {
            // use registered data retrievers to get the value
            for (DataRetriever retriever : retrievers) {
                value = retriever.get(key);
                if (value != null) {
                    break;
                }
            }
        }
        return value;
    }


    @Override
    public void clear() {
        data.clear();
        cachedValues.clear();
        fetchers.clear();
    }

    @Override
    public void remove(String key) {
        // The explicit value is removed and the cache emptied; a fetcher for the key stays.
        data.remove(key);
        cachedValues.clear();
    }

    @Override
    public void destroy() {
        // nothing to do
    }

    public void removeFetcher(String key) {
        fetchers.remove(key);
        cachedValues.clear();
    }
}
