/*
 * Checks which request headers the filter implementation keeps when headers are passed on.
 */
package com.calnevel.cloud.spring.cloud.hystrix;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class DayuRequestInterceptorFilterImplTest {

    @Test
    void keepsOnlyDyHeadersAndNeverDropsOneForItsValue() {
        DayuRequestInterceptorFilter filter = new DayuRequestInterceptorFilterImpl();

        assertThat(filter.ignoreByName("dy-route-tag")).isFalse();
        assertThat(filter.ignoreByName("authorization")).isTrue();
        // The name match is case-sensitive, so a capitalised prefix gets the header dropped.
        assertThat(filter.ignoreByName("Dy-route-tag")).isTrue();
        assertThat(filter.ignoreByNameAndValue("authorization", "secret")).isFalse();
    }
}
