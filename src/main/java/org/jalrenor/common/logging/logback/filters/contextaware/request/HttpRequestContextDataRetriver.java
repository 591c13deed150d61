/*
 * Answers context lookups from a single servlet request. It tries the request's attributes first,
 * so an object placed there by the application hides a parameter or header of the same name. Plain
 * string parameters and headers fill in only for keys with no attribute.
 */
package org.jalrenor.common.logging.logback.filters.contextaware.request;

import javax.servlet.http.HttpServletRequest;

import org.jalrenor.common.logging.logback.filters.contextaware.DataRetriever;

/**
 * Reads a key as the request attribute of that name, else the parameter, else the header.
 */
public class HttpRequestContextDataRetriver implements DataRetriever {

    private final HttpServletRequest request;

    public HttpRequestContextDataRetriver(HttpServletRequest request) {
        this.request = request;
    }

    @Override
    public Object get(String key) {
        // A null request is tolerated, and every key then resolves to null.
        if (request == null) {
            return null;
        }
        Object value = request.getAttribute(key);
        if (value == null) {
            value = request.getParameter(key);
        }
        if (value == null) {
            value = request.getHeader(key);
        }
        return value;
    }
}
