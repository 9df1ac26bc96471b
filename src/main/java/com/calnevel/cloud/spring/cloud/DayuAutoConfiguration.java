/*
 * Registers DayuProperties as a bound bean and hands that instance to DayuContextHolder when this
 * configuration is constructed. In servlet applications it adds a filter that fills the context
 * from request headers before the chain runs and clears it afterward.
 */
package com.calnevel.cloud.spring.cloud;

import com.calnevel.cloud.common.DayuContextHolder;
import com.calnevel.cloud.common.DayuProperties;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Binds the dayu settings for the rule and, in a servlet web application, reads each request's dy-
 * headers into the context, which is fresh again after the request.
 */
@Configuration
@EnableConfigurationProperties(DayuProperties.class)
public class DayuAutoConfiguration {

    /**
     * This runs once, when the application context creates this configuration, and the test checks
     * that the holder then has the very bean Spring bound.
     */
    public DayuAutoConfiguration(DayuProperties properties) {
        DayuContextHolder.setProperties(properties);
    }

    @Configuration
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
    static class DayuContextFilterConfiguration {

        @Bean
        public OncePerRequestFilter dayuContextFilter() {
            // OncePerRequestFilter keeps the headers from being resolved a second time when the
            // same request is dispatched again.
            return new OncePerRequestFilter() {
                @Override
                protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws ServletException, IOException {
                    DayuContextHolder.attributesHeadResolve(new ServletRequestAttributes(request, response));
                    try {
                        chain.doFilter(request, response);
                    } finally {
                        // Clearing in finally means a reused thread does not carry this request's
                        // route tag into the next request, even when the chain throws.
                        DayuContextHolder.cleanContext();
                    }
                }
            };
        }
    }
}
