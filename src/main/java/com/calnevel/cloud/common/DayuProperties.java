/*
 * Binds the dayu.* configuration through Spring Boot and gets accessors from Lombok @Data, with
 * hand-written getters that derive routing values. The namespace placeholder text is turned into
 * the all-namespaces wildcard. Route and debug values become key=value tags. Container tags and
 * the container map come from the nested container object when it is set, otherwise from the flat
 * field or an empty map. Several RE_ constants are metadata keys that RouteTagRoundRule reads from
 * discovered servers, such as dy.namespace, dy.route, dy.debug and grayGroup.
 */
package com.calnevel.cloud.common;

import com.google.common.collect.Maps;

import java.util.Map;

import lombok.Data;
import org.apache.commons.lang.StringUtils;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;

@ConfigurationProperties(prefix = "dayu")
@Data
public class DayuProperties {

    public static final String RE_NAMESPACE = "dy.namespace";

    public static final String RE_DEBUG = "dy.debug";
    public static final String RE_ROUTE = "dy.route";

    public static final String RE_CONTAINER_PREFIX = "dy.container.";

    public static final String RE_GROUP = "group";
    @Deprecated
    public static final String RE_GRAY_GROUP = "grayGroup";

    public static final String EMPTY_SUB_SERVICE_PLACE_HOLD = "${dayu.subscribed-services}";

    public static final String NAMESPACE_SPLIT_SYMBOL = ",";
    public static final String NAMESPACE_ALL = "*";
    /**
     * getNamespace and RouteTagRoundRule treat a value equal to this literal text the same as the
     * * wildcard.
     */
    public static final String NAMESPACE_PLACE_HOLD = "${dayu.namespace}";

    private String namespace = "";
    private String subscribedServices = "empty";
    @Deprecated
    private String debug;
    private String route;
    private String containerTags = "";
    private String extTags = "";

    @NestedConfigurationProperty
    private DayuContainerProperties container;

    /**
     * A configured nested container takes precedence over the flat containerTags value.
     */
    public String getContainerTags() {
        if (container == null) {
            return containerTags;
        }
        return container.getContainerTags();
    }

    public Map<String, String> getContainerMap() {
        if (container == null) {
            // Without a container, each call builds a new empty LinkedHashMap, so writes to the
            // returned map are not kept.
            return Maps.newLinkedHashMap();
        }
        return container.getContainerMap();
    }

    @Deprecated
    public String getDebug() {
        return debug;
    }

    /**
     * 为了兼容老版本debug方式
     */
    @Deprecated
    public String getDebugTag() {
        if (StringUtils.isBlank(debug)) {
            return "";
        } else {
            // For example, debug set to v2 yields dy.debug=v2.
            return RE_DEBUG + "=" + debug;
        }
    }

    public String getRoute() {
        return route;
    }

    public String getRouteTag() {
        if (StringUtils.isBlank(route)) {
            return "";
        } else {
            // For example, route set to blue yields dy.route=blue, while a blank route yields an
            // empty string rather than null.
            return RE_ROUTE + "=" + route;
        }
    }

    public String getNamespace() {
        // The placeholder maps to *, which turns off namespace filtering in RouteTagRoundRule.
        if (NAMESPACE_PLACE_HOLD.equals(namespace)) {
            return NAMESPACE_ALL;
        }
        // Any other value is trimmed, so " ns1 " becomes "ns1" before it is compared with server
        // metadata.
        return namespace.trim();
    }

    public String getSubscribedServices() {
        return subscribedServices;
    }

    public String getExtTags() {
        return extTags;
    }

    public DayuContainerProperties getContainer() {
        return container;
    }
}
