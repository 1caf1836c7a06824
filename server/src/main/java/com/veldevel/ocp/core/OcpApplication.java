package com.veldevel.ocp.core;

import com.veldevel.ocp.bootstrap.Bootstrap;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * The program's start: the platform's bootstrap first, then Spring.
 */
@EnableAsync
@EnableScheduling
@SpringBootApplication(scanBasePackages = {"com.veldevel.ocp", "com.aliyun.itgov"})
public class OcpApplication {

    /**
     * Bootstrap.prepareSpring parses the arguments through every ArgProvider (maz-*, mc-*), builds the data
     * sources from JDBC_URL (jdbc:oceanbase://…), JDBC_USERNAME and JDBC_PASSWORD, creates or upgrades the metadb
     * and monitordb schemas, runs the hooks, and hands the metadb settings to Spring; Spring gets the arguments
     * no ArgProvider claimed.
     */
    public static void main(String[] args) throws Exception {
        SpringApplication.run(OcpApplication.class, Bootstrap.prepareSpring(args));
    }
}
