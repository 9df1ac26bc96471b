/*
 * Keeps one DayuContext per thread and a single static DayuProperties shared by all threads.
 * attributesHeadResolve copies the dy- prefixed headers of the current servlet request into the
 * calling thread's context, and RouteTagRoundRule later reads that context when picking a server.
 * getContext creates the context lazily, so it never returns null, and cleanContext swaps in a
 * fresh instance rather than removing the thread-local entry.
 */
package com.calnevel.cloud.common;

import java.util.function.Consumer;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.ServletRequestAttributes;

public class DayuContextHolder {

    static final ThreadLocal<DayuContext> contextData = new ThreadLocal<>();

    /**
     * Must be set before RouteTagRoundRule filters servers, because its namespace and gray-group
     * checks call getProperties().getNamespace() directly.
     */
    private static DayuProperties properties;

    public static DayuProperties getProperties() {
        return properties;
    }

    public static void setProperties(DayuProperties properties) {
        DayuContextHolder.properties = properties;
    }

    public static final String DY_PREFIX = "dy-";
    public static final String TRACE_ID_KEY = DY_PREFIX + "tid";
    public static final String VERSION_KEY = DY_PREFIX + "ver";
    public static final String ROUTE_TAG_KEY = DY_PREFIX + "route-tag";
    public static final String EXT_KEY = DY_PREFIX + "ext-data";

    public static void attributesHeadResolve(RequestAttributes requestAttributes) {
        if (requestAttributes == null) {
            return;
        }
        // The cast requires servlet-based attributes; any other RequestAttributes implementation
        // throws ClassCastException here.
        HttpServletRequest request = ((ServletRequestAttributes) requestAttributes).getRequest();

        //traceId
        putStringValue(request, TRACE_ID_KEY, null, (val) -> getContext().setTraceId(val));

        //version
        putStringValue(request, VERSION_KEY, "0.0.1", (val) -> getContext().setVersion(val));

        //routeTag
        putStringValue(request, ROUTE_TAG_KEY, "", (val) -> getContext().setRequestRouteTag(val));

    }

    /**
     * A missing header falls back to the default. No dy-tid gives a null trace id, no dy-ver gives
     * 0.0.1, and no dy-route-tag gives an empty tag, which chooseRouteTagServer treats as blank.
     */
    private static void putStringValue(HttpServletRequest request, String key, String defaultValue, Consumer<String> setConsumer) {
        String value = request.getHeader(key);
        if (value == null) {
            value = defaultValue;
        }
        setConsumer.accept(value);
    }

    public static DayuContext getContext() {
        DayuContext context = contextData.get();
        if (context == null) {
            context = new DayuContext();
            contextData.set(context);
        }
        return context;
    }

    public static void cleanContext() {
        // A fresh context, not a removed entry, means the next getContext on this thread sees
        // empty fields instead of the previous request's values.
        contextData.set(new DayuContext());
    }

}
