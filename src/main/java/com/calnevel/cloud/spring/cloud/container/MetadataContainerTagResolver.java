/*
 * Rebuilds the container settings written by DayuContainerProperties from a server's metadata, and
 * passes them with the server to a callback supplied by the caller.
 */
package com.calnevel.cloud.spring.cloud.container;

import com.calnevel.cloud.common.DayuContainerProperties;

import java.util.Map;
import java.util.function.BiConsumer;

import static com.calnevel.cloud.common.DayuContainerProperties.CLUSTER_HOST;
import static com.calnevel.cloud.common.DayuContainerProperties.FPORT;
import static com.calnevel.cloud.common.DayuProperties.RE_CONTAINER_PREFIX;

/**
 * Hands a server whose metadata holds a container's cluster host and port, together with them, to
 * the callback. Any other server is returned as it is.
 */
public class MetadataContainerTagResolver<T> {

    public T resolver(Map<String, String> metadata, T server, BiConsumer<T, DayuContainerProperties> callback) {
        String clusterHost = metadata.get(RE_CONTAINER_PREFIX + CLUSTER_HOST);
        String fport = metadata.get(RE_CONTAINER_PREFIX + FPORT);
        if (clusterHost != null && fport != null) {
            DayuContainerProperties properties = new DayuContainerProperties();
            properties.setClusterHost(clusterHost);
            // A non-numeric fport throws NumberFormatException before the callback runs.
            properties.setFport(Integer.parseInt(fport));
            callback.accept(server, properties);
        }
        // The same server object is returned whether or not the callback ran, so any change to it
        // has to be made by the callback.
        return server;
    }
}
