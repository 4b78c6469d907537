/*
 * Binds the properties under the kafkador prefix into nested holders for per-service
 * implementation choices, connection entries, session, CORS and access settings.
 * getServiceImplementation picks the implementation for a context service. An entry configured
 * under that service's key wins; otherwise the service's own default is returned.
 */
package com.dortafen.kafkador.config;

import com.dortafen.kafkador.component.KafkadorContext;
import com.dortafen.kafkador.domain.dto.ConnectionDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Data
@Configuration
@ConfigurationProperties(prefix = "kafkador")
public class ApplicationConfig {

    private Map<String, Service> services = new HashMap<>();

    private List<ConnectionDto> connections = new ArrayList<>();

    private Session session = new Session();

    private Cors cors = new Cors();

    private Access access = new Access();

    /**
     * The lookup checks only whether the key is present. A key that is present but has no
     * implementation set returns null, not the default.
     */
    public String getServiceImplementation(KafkadorContext.Service service) {
        if (!this.services.containsKey(service.getKey())) {
            return service.getDefaultImplementation();
        }

        return this.services.get(service.getKey()).getImplementation();
    }

    @Data
    public static class Service {
        String implementation;
    }

    @Data
    public static class Cors {
        private List<String> allowedOrigins = new ArrayList<>();
    }

    @Data
    public static class Session {
        /**
         * This value applies when no timeout property is bound, so sessions default to thirty
         * minutes.
         */
        private int timeoutMinutes = 30;
    }

    @Data
    public static class Access {
        private String mode = "";
        private String adminUsername = "";
        private String adminPassword = "";
        private Ldap ldap = new Ldap();
    }

    @Data
    public static class Ldap {
        private String url = "";
        private String baseDn = "";
        private String userDnPattern = "";
        private String userSearchBase = "";
        private String userSearchFilter = "";
        private String managerDn = "";
        private String managerPassword = "";
    }
}
