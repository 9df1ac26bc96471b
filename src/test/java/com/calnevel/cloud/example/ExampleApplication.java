/*
 * Runs a small consumer whose /choose endpoint asks the load balancer for one "provider" instance
 * and returns that instance's URI followed by a newline.
 */
package com.calnevel.cloud.example;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.client.loadbalancer.LoadBalancerClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The README's example: a consumer service whose Ribbon client "provider" chooses by RouteTagRoundRule.
 */
@SpringBootApplication
@RestController
public class ExampleApplication {

    @Autowired
    private LoadBalancerClient loadBalancerClient;

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @GetMapping("/choose")
    public String choose() {
        // The rule picks the instance, so the answer depends on the caller's dy-route-tag header
        // and on the configured route.
        return loadBalancerClient.choose("provider").getUri() + "\n";
    }
}
