/*
 * Checks how attributesHeadResolve copies dy- headers into the current DayuContext, and what it
 * leaves behind when the headers or the argument are missing.
 */
package com.calnevel.cloud.common;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.ServletRequestAttributes;

import static org.assertj.core.api.Assertions.assertThat;

class DayuContextHolderTest {

    /**
     * The context outlives each test, so it is cleared to keep one test's values out of the next.
     */
    @AfterEach
    void tearDown() {
        DayuContextHolder.cleanContext();
    }

    @Test
    void putsTheDyHeadersIntoTheContext() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("dy-tid", "t-1");
        request.addHeader("dy-ver", "1.2.0");
        request.addHeader("dy-route-tag", "blue");

        DayuContextHolder.attributesHeadResolve(new ServletRequestAttributes(request));

        DayuContext context = DayuContextHolder.getContext();
        assertThat(context.getTraceId()).isEqualTo("t-1");
        assertThat(context.getVersion()).isEqualTo("1.2.0");
        assertThat(context.getRequestRouteTag()).isEqualTo("blue");
    }

    @Test
    void missingHeadersTakeTheDefaultsAndANullArgumentChangesNothing() {
        DayuContextHolder.getContext().setTraceId("old");
        // A null argument must leave the existing trace id as it is, not reset it.
        DayuContextHolder.attributesHeadResolve(null);
        assertThat(DayuContextHolder.getContext().getTraceId()).isEqualTo("old");

        // A request with no headers overwrites the old trace id with null, while the version falls
        // back to "0.0.1" and the route tag to an empty string.
        DayuContextHolder.attributesHeadResolve(new ServletRequestAttributes(new MockHttpServletRequest()));

        DayuContext context = DayuContextHolder.getContext();
        assertThat(context.getTraceId()).isNull();
        assertThat(context.getVersion()).isEqualTo("0.0.1");
        assertThat(context.getRequestRouteTag()).isEmpty();
    }
}
