package com.dortafen.kafkador;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.ldap.LdapAutoConfiguration;
import org.springframework.boot.autoconfigure.security.servlet.UserDetailsServiceAutoConfiguration;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Spring Boot creates no default in-memory user with a generated password, and no LDAP connection
 * from spring.ldap properties. Scheduling is on, so that a TaskScheduler bean exists.
 */
@EnableScheduling
@SpringBootApplication(exclude = {UserDetailsServiceAutoConfiguration.class, LdapAutoConfiguration.class})
public class KafkadorApplication {

  public static void main(String[] args) {
    SpringApplication.run(KafkadorApplication.class, args);
  }
}
