package com.veldevel.ocp.core;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * The program's start.
 */
@EnableAsync
@EnableScheduling
@SpringBootApplication(scanBasePackages = {"com.veldevel.ocp", "com.aliyun.itgov"})
public class OcpApplication {

    public static void main(String[] args) {
        SpringApplication.run(OcpApplication.class, args);
    }
}
