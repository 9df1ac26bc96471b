/*
 * Mutable per-request bean carrying a trace id, a version, a route tag and a map of extra values.
 * DayuContextHolder keeps one instance per thread and fills the first three from request headers,
 * and the route tag later steers server choice.
 */
package com.calnevel.cloud.common;

import com.google.common.collect.Maps;

import java.util.Map;

public class DayuContext {

    /**
     * traceId
     */
    private String traceId;

    /**
     * 全链路版本
     */
    private String version;

    /**
     * 请求流量(路由tag标识)
     */
    private String requestRouteTag;

    /**
     * 其他动态扩展内容
     */
    private Map<String, Object> extData = Maps.newConcurrentMap();

    public String getTraceId() {
        return traceId;
    }

    public String getVersion() {
        return version;
    }

    public String getRequestRouteTag() {
        return requestRouteTag;
    }

    public Map<String, Object> getExtData() {
        return extData;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setRequestRouteTag(String requestRouteTag) {
        this.requestRouteTag = requestRouteTag;
    }

    /**
     * Replaces the map itself, so the concurrent map built by the field initializer is dropped in
     * favour of whatever the caller passes, null included.
     */
    public void setExtData(Map<String, Object> extData) {
        this.extData = extData;
    }
}
