/*
 * Starts an embedded server to test RequestAwareLogbackContextFilter with a turbo filter that
 * accepts logger "app" while the context has user.role equal to admin. A first filter plays the
 * application: it stores a map attribute "user" built from the "role" parameter. After the chain
 * returns, it records whether a context is still bound to the thread. The servlet logs at DEBUG,
 * which is below app's configured INFO level. Its messages therefore reach the appender only when
 * the turbo filter accepts them. Four requests vary how "user.role" can be answered, and the test
 * then checks which messages arrived and that every request left the thread unbound.
 */
package org.jalrenor.common.logging.logback.filters.contextaware.request;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jalrenor.common.logging.logback.filters.contextaware.LogbackContextHolder;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class RequestAwareLogbackContextFilterTest {

    @Test
    void bindsTheRequestContextWhileTheRequestIsServed() throws Exception {
        // The logger element names app but gives no level.
        ListAppender<ILoggingEvent> appender = RequestAwareLogbackFilterTest.configure(
                "<turboFilter class='" + RequestAwareLogbackFilter.class.getName() + "'>"
                + "<logger><name>app</name></logger><filter>user.role=admin</filter></turboFilter>");
        // A CopyOnWriteArrayList is used because server threads add to the list while the test
        // thread reads it afterwards.
        List<Boolean> unboundAfterRequests = new CopyOnWriteArrayList<>();
        // Port 0 lets the system choose a free port, which is read back from the connector below.
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler handler = new ServletContextHandler();
        // Plays the application: an object attribute "user", and a look at the thread afterwards.
        handler.addFilter(new FilterHolder((Filter) (request, response, chain) -> {
            request.setAttribute("user", Collections.singletonMap("role", request.getParameter("role")));
            chain.doFilter(request, response);
            // This filter is registered first, so it runs outside the context filter and looks at
            // the thread after the context has been destroyed.
            unboundAfterRequests.add(LogbackContextHolder.getContext() == null);
        }), "/*", EnumSet.of(DispatcherType.REQUEST));
        handler.addFilter(RequestAwareLogbackContextFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        handler.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response) {
                // The message records the query string and the user.role header, so each logged
                // line shows which request produced it.
                LoggerFactory.getLogger("app").debug(request.getQueryString() + " " + request.getHeader("user.role"));
            }
        }), "/");
        server.setHandler(handler);
        server.start();
        try {
            String url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/?";
            get(url + "role=admin", null);
            get(url + "user.role=admin", null);
            get(url + "role=guest", "admin");
            get(url + "role=guest", null);
        } finally {
            server.stop();
        }

        // The first request matches through the attribute map. The second has no "role" parameter,
        // so the map's role is null, yet it passes on the parameter named "user.role". The third
        // has role guest but passes on the header "user.role: admin". The fourth has nothing
        // saying admin and is dropped.
        assertEquals(Arrays.asList("role=admin null", "user.role=admin null", "role=guest admin"),
                RequestAwareLogbackFilterTest.messages(appender));
        // All four requests must leave no context bound on the server thread.
        assertEquals(Collections.nCopies(4, true), unboundAfterRequests);
    }

    private static void get(String url, String roleHeader) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (roleHeader != null) {
            connection.setRequestProperty("user.role", roleHeader);
        }
        // Reading the response code waits for each request to finish before the next one is sent.
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }
}
