/*
 * Starts the Spring application in two ways: as a standalone process through main, or inside a
 * servlet container through configure. Both use this class as the configuration source. Servlet
 * components are scanned, scheduling is enabled, and every XML bean file under spring/ on any
 * classpath root is imported.
 */
package com.melnelor;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.ServletComponentScan;
import org.springframework.boot.web.support.SpringBootServletInitializer;
import org.springframework.context.annotation.ImportResource;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.web.WebApplicationInitializer;

@SpringBootApplication
@ServletComponentScan
@ImportResource(locations = {"classpath*:spring/*.xml"})
@EnableScheduling
public class DascApplication extends SpringBootServletInitializer implements WebApplicationInitializer {
    @Override
    protected SpringApplicationBuilder configure(SpringApplicationBuilder application) {
        // The container calls this when it deploys the archive; main is not used in that case.
        return application.sources(DascApplication.class);
    }

    public static void main(String[] args) {
        SpringApplication.run(DascApplication.class, args);
    }
}
