/*
 * Holds where a container is reachable from outside and renders it as prefixed registry metadata,
 * either as an ordered map or as one comma-joined tag string built from that map.
 */
package com.calnevel.cloud.common;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.stream.Collectors;

import lombok.Data;

import static com.calnevel.cloud.common.DayuProperties.RE_CONTAINER_PREFIX;

/**
 * Where a container instance is reached from outside, bound under "dayu.container".
 */
@Data
public class DayuContainerProperties {

    /**
     * These key suffixes are also read back by MetadataContainerTagResolver, so renaming one
     * breaks that round trip.
     */
    public static final String CLUSTER_HOST = "clusterHost";
    public static final String FPORT = "fport";

    private String clusterHost;
    /**
     * An unset fport stays 0 and is written out as "0".
     */
    private int fport;

    /**
     * The settings as registry metadata, for example "dy.container.fport" to "30080".
     */
    public Map<String, String> getContainerMap() {
        // Insertion order fixes the tag order, clusterHost first and then fport, which the
        // auto-configuration test asserts.
        Map<String, String> map = Maps.newLinkedHashMap();
        map.put(RE_CONTAINER_PREFIX + CLUSTER_HOST, clusterHost);
        map.put(RE_CONTAINER_PREFIX + FPORT, String.valueOf(fport));
        return map;
    }

    /**
     * The same pairs as "key=value" tags joined by ",".
     */
    public String getContainerTags() {
        return getContainerMap().entrySet().stream()
                .map(entry -> entry.getKey() + "=" + entry.getValue())
                .collect(Collectors.joining(DayuProperties.NAMESPACE_SPLIT_SYMBOL));
    }
}
