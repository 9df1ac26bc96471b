/*
 * Ribbon rule that chooses a server for the current request in two stages. It first returns any
 * server whose route tag metadata equals the request's tag, taken from the thread's DayuContext or
 * else from configured route or debug, provided the server passes the namespace and gray-group
 * filters. Failing that, it walks the full server list from a random start for an alive, ready
 * server passing the same filters. Metadata comes from Consul or Nacos server types, and the
 * chosen server is then handed to the container tag resolver.
 */
package com.calnevel.cloud.spring.cloud.ribbon.loadbalancer;

import com.alibaba.cloud.nacos.ribbon.NacosServer;
import com.calnevel.cloud.common.DayuContextHolder;
import com.calnevel.cloud.spring.cloud.container.MetadataContainerTagResolver;
import com.google.common.collect.Maps;
import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.RoundRobinRule;
import com.netflix.loadbalancer.Server;

import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.consul.discovery.ConsulServer;

import static com.calnevel.cloud.common.DayuProperties.NAMESPACE_ALL;
import static com.calnevel.cloud.common.DayuProperties.NAMESPACE_PLACE_HOLD;
import static com.calnevel.cloud.common.DayuProperties.NAMESPACE_SPLIT_SYMBOL;
import static com.calnevel.cloud.common.DayuProperties.RE_DEBUG;
import static com.calnevel.cloud.common.DayuProperties.RE_GRAY_GROUP;
import static com.calnevel.cloud.common.DayuProperties.RE_NAMESPACE;
import static com.calnevel.cloud.common.DayuProperties.RE_ROUTE;

public class RouteTagRoundRule extends RoundRobinRule {

    private static final Logger log = LoggerFactory.getLogger(RouteTagRoundRule.class);

    private MetadataContainerTagResolver<Server> metadataContainerTagResolver;

    public RouteTagRoundRule() {
        this.metadataContainerTagResolver = new MetadataContainerTagResolver<>();
    }

    @Override
    public void initWithNiwsConfig(IClientConfig clientConfig) {
        super.initWithNiwsConfig(clientConfig);
    }

    /**
     * Supplies the random start index of the fallback scan, so repeated calls do not always favour
     * the first server in the list.
     */
    private Random random = new Random();

    /**
     * 优先根据RouteTag
     * 后根据命名空间
     */
    @Override
    public Server choose(ILoadBalancer lb, Object key) {

        //route tag
        Server server = chooseRouteTagServer(lb, key);
        //server is null,namespace
        if (server == null) {
            //namespace 过滤的地方
            server = getServerWithNamespaceFilter(lb);
        }
        // Reached only when neither the route-tag match nor the fallback scan found a server.
        if (server == null) {
            log.warn("server is null,choose target server fail,");
            return null;
        }
        serverDockerResolve(server);
        if (log.isDebugEnabled()) {
            log.debug("choose server is " + server.toString());
        }
        return server;
    }

    /**
     * 主要选取route tag一致的服务
     */
    private Server chooseRouteTagServer(ILoadBalancer lb, Object key) {
        // The header default is an empty string, which counts as blank, so the configured route
        // and then the deprecated debug value take over.
        String requestRouteTag = DayuContextHolder.getContext().getRequestRouteTag();
        if (StringUtils.isBlank(requestRouteTag) && DayuContextHolder.getProperties() != null) {
            requestRouteTag = DayuContextHolder.getProperties().getRoute();
            if (StringUtils.isBlank(requestRouteTag)) {
                requestRouteTag = DayuContextHolder.getProperties().getDebug();
            }
        }
        // Only a null tag skips this stage. A blank tag, such as the header default when
        // properties are unset, still enters the loop and matches only servers whose derived tag
        // is equal to it.
        if (requestRouteTag == null || lb == null || lb.getAllServers().isEmpty()) {
            return null;
        }
        String hostWithPortInfo;
        //1.根据路由标签选取服务
        for (Server server : lb.getAllServers()) {
            //注意是否是用元数据,还是用server实体自身的
            Map<String, String> metadata = getServerMetadata(server);
            // A server's tag is its dy.route entry, falling back to dy.debug when that is blank.
            String serverRouteTag = getRouteTagByServerMetadata(metadata);
            String serverNamespace = metadata.get(RE_NAMESPACE);
            String serverGrayGroup = metadata.get(RE_GRAY_GROUP);
            //不要用instance id比较
            hostWithPortInfo = server.getHostPort();
            // Returns the first match in list order, without the alive and ready checks that the
            // fallback scan applies.
            if (requestRouteTag.equals(serverRouteTag) && !namespaceFilter(serverNamespace) && !grayGroupFilter(serverGrayGroup)) {
                if (log.isDebugEnabled()) {
                    String selfNamespace = DayuContextHolder.getProperties().getNamespace();
                    log.debug(String.format("request choose server  host:%s namespace:%s (self namespace:%s) server-route-tag:%s", hostWithPortInfo, serverNamespace, selfNamespace, serverRouteTag));
                }
                return server;
            }
        }
        return null;
    }

    /**
     * Fallback stage that visits each list position at most once and returns the first server that
     * passes both filters and is alive and ready to serve.
     */
    private Server getServerWithNamespaceFilter(ILoadBalancer lb) {
        if (lb == null) {
            log.warn("no load balancer");
            return null;
        }
        Server server = null;
        int count = 0;
        //namespace
        String namespace = DayuContextHolder.getProperties().getNamespace();

        List<Server> reachableServers = lb.getReachableServers();
        List<Server> allServers = lb.getAllServers();
        int upCount = reachableServers.size();
        int serverCount = allServers.size();

        // At least one reachable server is required, even though the scan itself walks allServers.
        if ((upCount == 0) || (serverCount == 0)) {
            log.warn("No up servers available from load balancer: " + lb);
            return null;
        }

        // With serverCount 3 and a random start of 1, getModulo yields the indexes 2, 0 and 1 in
        // that order.
        int serverIndex = random.nextInt(serverCount);
        // The post-increment runs the body exactly serverCount times and leaves count at
        // serverCount + 1 when the loop ends.
        while (count++ < serverCount) {
            server = allServers.get(getModulo(serverIndex, serverCount));
            serverIndex++;
            // A null entry is skipped but still uses up one of the serverCount tries.
            if (server == null) {
                /* Transient. */
                Thread.yield();
                continue;
            }
            //namespace过滤
            Map<String, String> metadata = getServerMetadata(server);
            String serverNamespace = metadata.get(RE_NAMESPACE);
            if (namespaceFilter(serverNamespace)) {
                if (log.isDebugEnabled()) {
                    log.debug("server filter by namespace:" + server.toString() + " namespace is:" + serverNamespace + " self namespace is " + namespace);
                }
                continue;
            }

            //灰度分组过滤
            String serverGrayGroup = metadata.get(RE_GRAY_GROUP);
            if (grayGroupFilter(serverGrayGroup)) {
                if (log.isDebugEnabled()) {
                    log.debug("server filter by gray group:" + server.toString() + " gray group is:" + serverGrayGroup + " self namespace(serverGrayGroup) is " + namespace);
                }
                continue;
            }
            //输出
            if (log.isDebugEnabled()) {
                log.debug("server pass namespace filter:" + server.toString() + " alive is:" + server.isAlive() + " ready to server is:" + server.isReadyToServe());
            }
            // Servers that pass both filters but are down or not ready are passed over, and the
            // scan moves on to the next index.
            if (server.isAlive() && (server.isReadyToServe())) {
                return (server);
            }
        }
        // This is always true once the loop ends, because count finishes at serverCount + 1.
        if (count >= serverCount) {
            log.warn("No available alive servers after " + serverCount + " tries from load balancer: " + lb + " self current namespace:" + namespace);
        }
        return (null);
    }

    private Server serverDockerResolve(Server server) {
        Map<String, String> metadata = getServerMetadata(server);
        // The callback replaces host and port with the cluster host and fport from the container
        // properties supplied by the resolver.
        server = metadataContainerTagResolver.resolver(metadata, server, (newServer, properties) -> {
            newServer.setHost(properties.getClusterHost());
            newServer.setPort(properties.getFport());
        });
        return server;
    }

    /**
     * 区分类型获取元数据
     */
    private Map<String, String> getServerMetadata(Server server) {
        Map<String, String> metadata;
        if (server instanceof ConsulServer) {
            ConsulServer consulServer = ((ConsulServer) server);
            metadata = consulServer.getMetadata();
            // The Consul zone is used as the namespace and replaces any dy.namespace entry in the
            // returned map.
            metadata.put(RE_NAMESPACE, consulServer.getZone());
        } else if (server instanceof NacosServer) {
            NacosServer nacosServer = ((NacosServer) server);
            //注意获取到的元数据是否已经转换好
            metadata = nacosServer.getMetadata();
        } else {
            // Other server types get an empty map, so they never match a route tag but pass both
            // the namespace and gray-group filters.
            metadata = Maps.newLinkedHashMap();
        }
        return metadata;
    }

    private String getRouteTagByServerMetadata(Map<String, String> metadata) {
        String routeTag = metadata.get(RE_ROUTE);
        if (StringUtils.isBlank(routeTag)) {
            routeTag = metadata.get(RE_DEBUG);
        }
        return routeTag;
    }


    /**
     * Index after the current one, wrapped by the modulus.
     *
     * @param current Current index.
     * @param modulo  Modulus.
     *
     * @return The next value.
     */
    private int getModulo(int current, int modulo) {
        // With current 4 and modulo 5 this gives 0; the caller's index can grow to about twice
        // serverCount, and the % still wraps it.
        return (current + 1) % modulo;
    }

    /**
     * 返回是否被过滤
     */
    private boolean namespaceFilter(String serverNamespace) {
        // A result of true means the server is excluded. Filtering happens only when both the own
        // and the server namespace are set and are neither * nor the placeholder.
        String selfNamespace = DayuContextHolder.getProperties().getNamespace();
        //都配置了命名空间才需要做过滤,选择过滤的被过滤(default是空值,*是全部,所以要过滤暂时只能是都不为空,*或者${})
        if (StringUtils.isEmpty(selfNamespace) ||
                NAMESPACE_PLACE_HOLD.equals(selfNamespace) ||
                NAMESPACE_ALL.equals(selfNamespace)) {
            return false;
        }
        if (StringUtils.isEmpty(serverNamespace) ||
                NAMESPACE_PLACE_HOLD.equals(serverNamespace) ||
                NAMESPACE_ALL.equals(serverNamespace)) {
            return false;
        }
        boolean result = true;
        //整项包含
        String checkNamespace = NAMESPACE_SPLIT_SYMBOL + selfNamespace + NAMESPACE_SPLIT_SYMBOL;
        String[] serverNamespaceTagStrArray = serverNamespace.split(NAMESPACE_SPLIT_SYMBOL);
        for (String namespaceTag : serverNamespaceTagStrArray) {
            if (checkNamespace.contains(NAMESPACE_SPLIT_SYMBOL + namespaceTag + NAMESPACE_SPLIT_SYMBOL)) {
                // One shared namespace entry is enough to keep the server; later entries cannot
                // set the result back to true.
                result = false;
            }
        }
        return result;
    }

    private boolean grayGroupFilter(String serverGrayGroup) {
        String selfNamespace = DayuContextHolder.getProperties().getNamespace();
        // The server's gray group is compared with the whole own namespace by exact string
        // equality, without splitting on commas. With own "a,b", a server in group "a" is
        // excluded.
        if (StringUtils.isEmpty(serverGrayGroup) || selfNamespace.equals(serverGrayGroup)) {
            return false;
        }
        return true;
    }
}
