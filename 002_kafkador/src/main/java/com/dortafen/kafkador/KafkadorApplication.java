package com.dortafen.kafkador;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.ldap.LdapAutoConfiguration;
import org.springframework.boot.autoconfigure.security.servlet.UserDetailsServiceAutoConfiguration;

/**
 * Spring Boot creates no default in-memory user with a generated password, and no LDAP connection
 * from spring.ldap properties.
 */
@SpringBootApplication(exclude = {UserDetailsServiceAutoConfiguration.class, LdapAutoConfiguration.class})
public class KafkadorApplication {

  public static void main(String[] args) {
    SpringApplication.run(KafkadorApplication.class, args);
  }
}
