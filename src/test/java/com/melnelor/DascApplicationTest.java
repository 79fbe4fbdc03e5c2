/*
 * Starts DascApplication two ways and checks that an unknown path gives a 404 whose body is JSON
 * with "status":404. One test uses the Spring Boot test context on its defined port. The other
 * starts a standalone Tomcat and hands DascApplication to Spring's servlet container initializer.
 * Both tests share the request helper at the end.
 */
package com.melnelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ApplicationContext;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.web.SpringServletContainerInitializer;

@RunWith(SpringRunner.class)
@SpringBootTest(webEnvironment = WebEnvironment.DEFINED_PORT)
public class DascApplicationTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    @Autowired
    ApplicationContext context;

    @Test
    public void embeddedStartServesOn8080AndLoadsSpringXml() {
        // The context must hold a bean named xmlBean, which is the check behind the
        // "LoadsSpringXml" part of the test name.
        assertTrue(context.containsBean("xmlBean"));
        // DEFINED_PORT makes the test context listen on its configured port, which this URL
        // assumes is 8080.
        assertNotFoundAsJson("http://localhost:8080/nothing-here");
    }

    @Test
    public void servletContainerStartsItThroughConfigure() throws Exception {
        Tomcat tomcat = new Tomcat();
        // Port 0 lets Tomcat pick any free port, read back later through getLocalPort, so it
        // cannot clash with the test context's server.
        tomcat.setPort(0);
        tomcat.setBaseDir(temp.getRoot().getPath());
        Context webapp = tomcat.addContext("/dasc", temp.getRoot().getPath());
        // DascApplication is passed as the set of classes the initializer would otherwise find by
        // scanning; it acts only on those implementing WebApplicationInitializer.
        webapp.addServletContainerInitializer(new SpringServletContainerInitializer(),
                Collections.<Class<?>>singleton(DascApplication.class));
        tomcat.start();
        try {
            assertNotFoundAsJson("http://localhost:" + tomcat.getConnector().getLocalPort() + "/dasc/nothing-here");
        } finally {
            // Stopping and destroying in finally frees the server and its port even when the
            // assertion fails.
            tomcat.stop();
            tomcat.destroy();
        }
    }

    private void assertNotFoundAsJson(String url) {
        ResponseEntity<String> response = new TestRestTemplate().getForEntity(url, String.class);
        assertEquals(404, response.getStatusCodeValue());
        // The body is used as the failure message, so a wrong response shows what was actually
        // returned.
        assertTrue(response.getBody(), response.getBody().contains("\"status\":404"));
    }
}
