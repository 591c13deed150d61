/*
 * Tests RequestAwareLogbackFilter as a Logback turbo filter, with a context bound directly on the
 * test thread. The static configure helper loads an XML configuration from a string in place of
 * any earlier one. The messages helper extracts the logged text, and the other request test reuses
 * both. The main test sets up a logger matcher, a context matcher, a filter expression and a
 * malformed expression. It then logs step by step while changing the bound context between calls,
 * so that each condition that can reject an event is shown failing on its own.
 */
package org.jalrenor.common.logging.logback.filters.contextaware.request;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import ch.qos.logback.core.status.Status;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.jalrenor.common.logging.logback.filters.contextaware.BasicLogbackContext;
import org.jalrenor.common.logging.logback.filters.contextaware.LogbackContextHolder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RequestAwareLogbackFilterTest {

    /**
     * Configures Logback with the given turbo filter, logger "app" at INFO and every event of
     * INFO and above in the returned appender.
     */
    static ListAppender<ILoggingEvent> configure(String turboFilter) throws Exception {
        // The cast holds only when Logback is the SLF4J binding in use.
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Resetting removes turbo filters and appenders from any earlier configuration, so each
        // test starts with only its own.
        loggerContext.reset();
        // Clearing the status list means the warning count below sees only this configuration's
        // messages.
        loggerContext.getStatusManager().clear();
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(loggerContext);
        configurator.doConfigure(new ByteArrayInputStream(("<configuration>" + turboFilter
                + "<appender name='LIST' class='ch.qos.logback.core.read.ListAppender'/>"
                + "<logger name='app' level='INFO'/>"
                + "<root level='INFO'><appender-ref ref='LIST'/></root></configuration>")
                .getBytes(StandardCharsets.UTF_8)));
        return (ListAppender<ILoggingEvent>) loggerContext.getLogger(Logger.ROOT_LOGGER_NAME).getAppender("LIST");
    }

    static List<String> messages(ListAppender<ILoggingEvent> appender) {
        // The prefix "app" also matches "application", so an event from that logger would be
        // counted if the turbo filter let it through.
        return appender.list.stream().filter(event -> event.getLoggerName().startsWith("app"))
                .map(ILoggingEvent::getFormattedMessage).collect(Collectors.toList());
    }

    @AfterEach
    void unbind() {
        // Unbinding after each test keeps a context bound here from leaking into later tests that
        // run on the same thread.
        LogbackContextHolder.unbind();
    }

    @Test
    void acceptsMatchedLoggersWhileTheBoundContextMatches() throws Exception {
        // " tenant = acme " is trimmed to key tenant and value acme. "malformed" has no '=', and
        // the test expects it to produce a warning while configuration carries on.
        ListAppender<ILoggingEvent> appender = configure(
                "<turboFilter class='" + RequestAwareLogbackFilter.class.getName() + "'>"
                + "<logger><name>app</name><level>DEBUG</level></logger>"
                + "<contextMatchers><contextMatcher><key>user.role</key><value>admin</value></contextMatcher>"
                + "</contextMatchers>"
                + "<filter> tenant = acme </filter>"
                + "<filter>malformed</filter>"
                + "</turboFilter>");
        long warnings = ((LoggerContext) LoggerFactory.getILoggerFactory()).getStatusManager().getCopyOfStatusList()
                .stream().filter(status -> status.getLevel() == Status.WARN && status.getMessage().contains("malformed"))
                .count();
        assertEquals(1, warnings);

        BasicLogbackContext context = new BasicLogbackContext(false);
        context.put("user", Collections.singletonMap("role", "admin"));
        context.put("tenant", "acme");
        // With no context bound, DEBUG falls to app's INFO level and is dropped, while the INFO
        // line is kept.
        LoggerFactory.getLogger("app").debug("no context, below the logger's level");
        LoggerFactory.getLogger("app").info("no context");
        LogbackContextHolder.bind(context);
        // app.web is a dotted child of app, and DEBUG meets the matcher's level, while the context
        // has both admin and acme.
        LoggerFactory.getLogger("app.web").debug("matched");
        // TRACE is below the matched DEBUG level, so it is dropped even though the context
        // matches.
        LoggerFactory.getLogger("app").trace("below the matched level");
        // "application" is neither app nor a dotted child of it.
        LoggerFactory.getLogger("application").debug("other logger");
        // Changes to the bound context apply to the very next event, so guest makes the context
        // matcher fail.
        context.put("user", Collections.singletonMap("role", "guest"));
        LoggerFactory.getLogger("app").debug("context matcher fails");
        context.put("user", Collections.singletonMap("role", "admin"));
        // The context matcher passes again here, and only the filter expression now fails.
        context.put("tenant", "other");
        LoggerFactory.getLogger("app").debug("filter fails");

        assertEquals(Arrays.asList("no context", "matched"), messages(appender));
    }
}
