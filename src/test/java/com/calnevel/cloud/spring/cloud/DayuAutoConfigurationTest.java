/*
 * Starts DayuAutoConfiguration in small Spring contexts. It checks that the bound DayuProperties
 * reaches DayuContextHolder with its derived tag values, and that the servlet filter exposes the
 * route tag only while the chain runs.
 */
package com.calnevel.cloud.spring.cloud;

import com.calnevel.cloud.common.DayuContextHolder;
import com.calnevel.cloud.common.DayuProperties;

import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.Filter;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import static org.assertj.core.api.Assertions.assertThat;

class DayuAutoConfigurationTest {

    /**
     * The holder's properties and context both outlive a context runner, so they are reset to keep
     * the tests independent.
     */
    @AfterEach
    void tearDown() {
        DayuContextHolder.setProperties(null);
        DayuContextHolder.cleanContext();
    }

    @Test
    void bindsTheDayuSettingsIntoTheHolder() {
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(DayuAutoConfiguration.class))
                .withPropertyValues("dayu.namespace= ns1,ns2 ", "dayu.route=blue", "dayu.debug=dev1", "dayu.container-tags=a=b",
                        "dayu.container.cluster-host=127.0.0.9", "dayu.container.fport=30080")
                .run(context -> {
                    DayuProperties properties = DayuContextHolder.getProperties();
                    assertThat(properties).isSameAs(context.getBean(DayuProperties.class));
                    assertThat(properties.getNamespace()).isEqualTo("ns1,ns2");
                    // Route and debug come back as prefixed tags, "dy.route=" and "dy.debug=", not
                    // as the raw values.
                    assertThat(properties.getRouteTag()).isEqualTo("dy.route=blue");
                    assertThat(properties.getDebugTag()).isEqualTo("dy.debug=dev1");
                    assertThat(properties.getContainerTags())
                            .isEqualTo("dy.container.clusterHost=127.0.0.9,dy.container.fport=30080");
                    assertThat(properties.getContainerMap()).containsEntry("dy.container.fport", "30080");
                });
    }

    @Test
    void theFilterHoldsTheRouteTagWhileTheRequestRuns() {
        // A web runner is needed because the filter configuration loads only in a servlet web
        // application.
        new WebApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(DayuAutoConfiguration.class))
                .run(context -> {
                    MockHttpServletRequest request = new MockHttpServletRequest();
                    request.addHeader("dy-route-tag", "blue");
                    AtomicReference<String> seen = new AtomicReference<>();
                    Filter filter = context.getBean(Filter.class);

                    // This chain records the route tag at the moment the request would reach the
                    // application.
                    filter.doFilter(request, new MockHttpServletResponse(), new MockFilterChain() {
                        @Override
                        public void doFilter(javax.servlet.ServletRequest req, javax.servlet.ServletResponse res) {
                            seen.set(DayuContextHolder.getContext().getRequestRouteTag());
                        }
                    });

                    assertThat(seen.get()).isEqualTo("blue");
                    // Once doFilter returns the context is fresh, so the tag reads null, not the
                    // empty string the header resolver sets when the header is missing.
                    assertThat(DayuContextHolder.getContext().getRequestRouteTag()).isNull();
                });
    }
}
