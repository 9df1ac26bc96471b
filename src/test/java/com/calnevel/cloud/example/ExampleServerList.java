/*
 * Returns a fixed list of three provider instances that cover the rule's cases: a blue route in
 * namespace demo, a green route in demo that is also a container, and an instance in another
 * namespace.
 */
package com.calnevel.cloud.example;

import com.alibaba.cloud.nacos.ribbon.NacosServer;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.netflix.loadbalancer.ServerList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the Nacos registry in the example: the instances of "provider" that a Nacos server
 * would list, on loopback addresses.
 */
public class ExampleServerList implements ServerList<NacosServer> {

    @Override
    public List<NacosServer> getInitialListOfServers() {
        // The initial and updated lists are the same, so refreshes never change the set.
        return getUpdatedListOfServers();
    }

    @Override
    public List<NacosServer> getUpdatedListOfServers() {
        return Lists.newArrayList(
                server("127.0.0.1", 8081, ImmutableMap.of("dy.namespace", "demo", "dy.route", "blue")),
                server("127.0.0.2", 8082, ImmutableMap.of("dy.namespace", "demo", "dy.route", "green",
                        "dy.container.clusterHost", "127.0.0.12", "dy.container.fport", "30082")),
                server("127.0.0.3", 8083, ImmutableMap.of("dy.namespace", "other")));
    }

    private static NacosServer server(String ip, int port, Map<String, String> metadata) {
        Instance instance = new Instance();
        instance.setIp(ip);
        instance.setPort(port);
        // The metadata is copied into a HashMap, so the instance holds a mutable map rather than
        // the ImmutableMap passed in.
        instance.setMetadata(new HashMap<>(metadata));
        return new NacosServer(instance);
    }
}
