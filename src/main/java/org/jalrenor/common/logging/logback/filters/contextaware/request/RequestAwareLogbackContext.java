/*
 * Builds a logging context whose data comes from one HTTP request and binds it to
 * LogbackContextHolder as soon as it is made; destroy unbinds it, so each fromRequest call should
 * be paired with destroy.
 */
package org.jalrenor.common.logging.logback.filters.contextaware.request;

import javax.servlet.http.HttpServletRequest;

import org.jalrenor.common.logging.logback.filters.contextaware.BasicLogbackContext;
import org.jalrenor.common.logging.logback.filters.contextaware.LogbackContext;
import org.jalrenor.common.logging.logback.filters.contextaware.LogbackContextHolder;

public class RequestAwareLogbackContext extends BasicLogbackContext implements LogbackContext {

    /**
     * Private, so every instance comes from fromRequest and is bound.
     */
    private RequestAwareLogbackContext() {
        super(true);
    }

    public static RequestAwareLogbackContext fromRequest(HttpServletRequest request) {

        RequestAwareLogbackContext context = new RequestAwareLogbackContext();
        context.addDataRetriever(new HttpRequestContextDataRetriver(request));
        // Binding happens before return, so the context is already active when the caller receives
        // it.
        LogbackContextHolder.bind(context);
        return context;
    }

    @Override
    public void destroy() {
        LogbackContextHolder.unbind();
    }

}
