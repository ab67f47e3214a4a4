/*
 * Starts the Spring Boot application, which picks up the controller, configuration and WebSocket
 * components in this package and its subpackages.
 */
package uml.tech.webservicezhongchuang;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class WebServiceZhongchuangApplication {

    public static void main(String[] args) {
        SpringApplication.run(WebServiceZhongchuangApplication.class, args);
    }

}
