/*
 * Runs a small web server by hand to show request-aware logging. Every incoming request passes
 * through RequestAwareLogbackContextFilter, so the request is the logging context while the
 * servlet runs. The servlet writes one DEBUG and one INFO line per GET. Which of those lines get
 * through depends on the Logback configuration in use.
 */
package org.jalrenor.common.logging.logback.filters.contextaware.request;

import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Example: embedded Jetty on 127.0.0.1:8080, logging as configured in example-logback.xml.
 * Start it with: mvn -B test-compile exec:java
 */
public class RequestAwareExample {

    private static final Logger LOGGER = LoggerFactory.getLogger("example");

    public static void main(String[] args) throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        // Listening only on the loopback address keeps the example reachable from this machine
        // alone.
        connector.setHost("127.0.0.1");
        connector.setPort(8080);
        server.addConnector(connector);
        ServletContextHandler handler = new ServletContextHandler();
        // The filter is limited to REQUEST dispatches, so it wraps only requests arriving from
        // clients.
        handler.addFilter(RequestAwareLogbackContextFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        handler.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response) {
                // Logging at two levels for the same URI shows, request by request, which levels
                // the configuration lets through.
                LOGGER.debug("DEBUG line for {}", request.getRequestURI());
                LOGGER.info("INFO line for {}", request.getRequestURI());
            }
        }), "/*");
        server.setHandler(handler);
        server.start();
        // Blocks the main thread until the server stops.
        server.join();
    }
}
