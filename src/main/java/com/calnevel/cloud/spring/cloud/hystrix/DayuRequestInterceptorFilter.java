/*
 * Two separate checks, and the test shows an implementation that drops headers by name alone.
 */
package com.calnevel.cloud.spring.cloud.hystrix;

/**
 * Decides which headers of a request are left out when they are passed on.
 */
public interface DayuRequestInterceptorFilter {

    boolean ignoreByName(String name);

    boolean ignoreByNameAndValue(String name, String value);
}
