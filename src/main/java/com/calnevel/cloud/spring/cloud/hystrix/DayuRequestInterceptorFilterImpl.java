/*
 * Header filter that keeps only names starting with dy- and ignores every other name; no header is
 * ever ignored because of its value.
 */
package com.calnevel.cloud.spring.cloud.hystrix;

public class DayuRequestInterceptorFilterImpl implements DayuRequestInterceptorFilter {

    @Override
    public boolean ignoreByName(String name) {
        if (name.startsWith("dy-")) {
            return false;
        }
        return true;
    }

    @Override
    public boolean ignoreByNameAndValue(String name, String value) {
        return false;
    }
}
