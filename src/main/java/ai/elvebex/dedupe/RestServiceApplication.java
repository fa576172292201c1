/*
 * Starts the Spring Boot application, which scans this package and its subpackages for components.
 */
package ai.elvebex.dedupe;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class RestServiceApplication{

	public static void main(String[] args) {
		SpringApplication.run(RestServiceApplication.class, args);
	}

}
