/*
 * Drives RouteTagRoundRule through a real BaseLoadBalancer with Nacos and Consul servers. Each
 * case sets the request route tag in the holder's context and the route, debug and namespace on a
 * shared DayuProperties. The cases cover the order of header tag, configured route and debug tag,
 * namespace matching, the fallback to an alive instance, and the rewrite of container addresses.
 */
package com.calnevel.cloud.spring.cloud.ribbon.loadbalancer;

import com.alibaba.cloud.nacos.ribbon.NacosServer;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.calnevel.cloud.common.DayuContextHolder;
import com.calnevel.cloud.common.DayuProperties;
import com.ecwid.consul.v1.health.model.HealthService;
import com.netflix.loadbalancer.BaseLoadBalancer;
import com.netflix.loadbalancer.Server;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.cloud.consul.discovery.ConsulServer;

import static org.assertj.core.api.Assertions.assertThat;

class RouteTagRoundRuleTest {

    /**
     * The properties are registered in the holder before each test, and tests change them in
     * place, which the rule then sees.
     */
    private final DayuProperties properties = new DayuProperties();

    @BeforeEach
    void setUp() {
        properties.setNamespace("ns1");
        DayuContextHolder.setProperties(properties);
    }

    @AfterEach
    void tearDown() {
        DayuContextHolder.setProperties(null);
        DayuContextHolder.cleanContext();
    }

    private static NacosServer nacos(String ip, String... metadata) {
        Map<String, String> map = new HashMap<>();
        // Arguments are read as key, value pairs, so an odd count fails on the last key.
        for (int i = 0; i < metadata.length; i += 2) {
            map.put(metadata[i], metadata[i + 1]);
        }
        Instance instance = new Instance();
        instance.setIp(ip);
        instance.setPort(8080);
        instance.setMetadata(map);
        return new NacosServer(instance);
    }

    private static ConsulServer consul(String ip, String zone, String... tags) {
        HealthService.Service service = new HealthService.Service();
        service.setAddress(ip);
        service.setPort(8080);
        service.setTags(Arrays.asList(tags));
        HealthService healthService = new HealthService();
        healthService.setService(service);
        healthService.setChecks(Collections.emptyList());
        ConsulServer server = new ConsulServer(healthService);
        // The rule treats the zone as the Consul server's namespace.
        server.setZone(zone);
        return server;
    }

    private static BaseLoadBalancer loadBalancer(Server... servers) {
        BaseLoadBalancer lb = new BaseLoadBalancer();
        lb.setRule(new RouteTagRoundRule());
        lb.addServers(Arrays.asList(servers));
        return lb;
    }

    private static Server choose(Server... servers) {
        // A new balancer and rule are built on every call, so no round-robin position carries over
        // between assertions.
        return loadBalancer(servers).chooseServer(null);
    }

    @Test
    void picksTheInstanceOfTheHeaderRouteTagElseTheConfiguredRouteElseDebug() {
        NacosServer blue = nacos("127.0.0.1", "dy.route", "blue");
        NacosServer green = nacos("127.0.0.2", "dy.route", "green");
        NacosServer debug = nacos("127.0.0.3", "dy.debug", "dev1");

        DayuContextHolder.getContext().setRequestRouteTag("blue");
        properties.setRoute("green");
        assertThat(choose(blue, green, debug)).isSameAs(blue);

        // An empty header tag counts as absent, so the configured route "green" decides.
        DayuContextHolder.getContext().setRequestRouteTag("");
        assertThat(choose(blue, green, debug)).isSameAs(green);

        // With no route set, the debug value picks the instance tagged dy.debug=dev1.
        properties.setRoute(null);
        properties.setDebug("dev1");
        assertThat(choose(blue, green, debug)).isSameAs(debug);
    }

    @Test
    void readsConsulTagsWithTheZoneAsNamespace() {
        ConsulServer other = consul("127.0.0.1", "ns2", "dy.route=blue");
        ConsulServer own = consul("127.0.0.2", "ns1", "dy.route=blue");
        DayuContextHolder.getContext().setRequestRouteTag("blue");

        assertThat(choose(other, own)).isSameAs(own);
        // A matching tag in another namespace is not enough, so the result is null.
        assertThat(choose(other)).isNull();
    }

    @Test
    void namespaceListsAndGrayGroupFilterBothPasses() {
        NacosServer otherNamespace = nacos("127.0.0.1", "dy.route", "blue", "dy.namespace", "ns2,s1");
        NacosServer otherGroup = nacos("127.0.0.2", "dy.route", "blue", "grayGroup", "ns2");
        NacosServer listed = nacos("127.0.0.3", "dy.route", "blue", "dy.namespace", "ns2,ns1", "grayGroup", "ns1");
        DayuContextHolder.getContext().setRequestRouteTag("blue");
        // Namespace lists are matched by whole entries, so "s1" does not match "ns1". A grayGroup
        // value must also match the instance's own namespace.
        assertThat(choose(otherNamespace, otherGroup, listed)).isSameAs(listed);

        DayuContextHolder.getContext().setRequestRouteTag("");
        NacosServer any = nacos("127.0.0.4", "dy.namespace", "*");
        // Twenty rounds rule out a lucky round-robin hit, and "*" matches any namespace.
        for (int i = 0; i < 20; i++) {
            assertThat(choose(otherNamespace, otherGroup, any)).isSameAs(any);
        }

        // When the instance's own namespace is left as the raw placeholder, an instance of another
        // namespace can be chosen.
        properties.setNamespace("${dayu.namespace}");
        assertThat(choose(otherNamespace)).isSameAs(otherNamespace);
    }

    @Test
    void fallsBackToAnAliveInstanceOfTheOwnNamespaceElseNull() {
        NacosServer dead = nacos("127.0.0.1", "dy.namespace", "ns1");
        NacosServer other = nacos("127.0.0.2", "dy.namespace", "ns2");
        NacosServer alive = nacos("127.0.0.3", "dy.namespace", "ns1");
        BaseLoadBalancer lb = loadBalancer(dead, other, alive);
        // The instance is marked dead after the balancer is built, and every round must then skip
        // both it and the other namespace.
        dead.setAlive(false);
        for (int i = 0; i < 20; i++) {
            assertThat(lb.chooseServer(null)).isSameAs(alive);
        }

        alive.setAlive(false);
        // With no alive instance of its own namespace left, the ns2 instance is still never
        // chosen.
        assertThat(lb.chooseServer(null)).isNull();
    }

    @Test
    void rewritesAContainerInstanceToItsClusterAddress() {
        NacosServer container = nacos("127.0.0.1", "dy.route", "blue",
                "dy.container.clusterHost", "127.0.0.9", "dy.container.fport", "30080");
        DayuContextHolder.getContext().setRequestRouteTag("blue");

        Server chosen = choose(container);

        // The chosen server reports the cluster host and fport instead of its registered address
        // and port.
        assertThat(chosen.getHostPort()).isEqualTo("127.0.0.9:30080");
    }
}
