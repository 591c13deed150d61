/*
 * Wraps each request so that a logging context built from it exists only while the rest of the
 * filter chain runs. The context is created before the chain and destroyed after it. Code further
 * down the chain, and the logging it does, therefore sees the context for the current request
 * only.
 */
package org.jalrenor.common.logging.logback.filters.contextaware.request;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Binds a RequestAwareLogbackContext for each request and destroys it once the request is served.
 */
public class RequestAwareLogbackContextFilter implements Filter {

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // A request that is not HTTP still gets a context, built from null.
        HttpServletRequest httpRequest = request instanceof HttpServletRequest ? (HttpServletRequest) request : null;
        RequestAwareLogbackContext context = RequestAwareLogbackContext.fromRequest(httpRequest);
        try {
            chain.doFilter(request, response);
        } finally {
            context.destroy();
        }
    }
}
