package com.dortafen.kafkador.service;

import com.dortafen.kafkador.component.ConfigValueSchemaMigration;
import com.dortafen.kafkador.domain.dto.ServiceAuthDto;
import com.dortafen.kafkador.domain.model.KafkadorConfig;
import com.dortafen.kafkador.domain.options.ServiceAuthMethod;
import com.dortafen.kafkador.exception.InvalidServiceConfigException;
import com.dortafen.kafkador.service.config.KafkadorConfigService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import lombok.RequiredArgsConstructor;

import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.JdkClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * Authentication and trust settings for the companion services Kafkador calls itself, the Schema
 * Registry, Kafka Connect and ksqlDB, each configured separately.
 * <p>
 * Settings are stored through {@link KafkadorConfigService}, one set per service per cluster.
 * <p>
 * The Schema Registry settings are also handed to the registry client as configuration, read from this
 * store rather than stored a second time, so that client authenticates the same way the REST calls do.
 * <p>
 * The read path answers with flags and a CA-certificate subject, never the password, token or PEM
 * itself. Saving a value replaces it; leaving the field blank in an edit keeps what is already stored.
 */
@Service
@RequiredArgsConstructor
public class ExternalServiceConnections {

    public static final String SCHEMA_REGISTRY = "kafkador.schema-registry";
    public static final String KAFKA_CONNECT = "kafkador.kafka-connect";
    public static final String KSQL_DB = "kafkador.ksql-db";

    static final String METHOD = ".auth.method";
    static final String USERNAME = ".auth.username";
    static final String PASSWORD = ".auth.password";
    static final String TOKEN = ".auth.token";
    static final String CA_CERTIFICATE = ".tls.ca-certificate";

    /** Connect and read timeout for every outbound call. */
    static final Duration TIMEOUT = Duration.ofSeconds(5);

    private final KafkadorConfigService<String, Map.Entry<String, String>> kafkadorConfigService;
    private final RestTemplateBuilder restTemplateBuilder;

    /** One client-template per service per cluster, rebuilt only when its settings change. */
    private final Map<String, CachedClient> clients = new ConcurrentHashMap<>();

    /** Everything needed to talk to one service, including the secrets themselves. */
    public record Settings(
            ServiceAuthMethod method,
            String username,
            String password,
            String token,
            String caCertificate) {

        static final Settings NONE = new Settings(ServiceAuthMethod.NONE, "", "", "", "");

        /** Basic auth actually carries credentials; a method with none is treated as no method. */
        public boolean basic() {
            return method == ServiceAuthMethod.BASIC && !username.isBlank();
        }

        public boolean bearer() {
            return method == ServiceAuthMethod.BEARER && !token.isBlank();
        }

        /** Changes whenever anything meaningful does, so a stale cached client is never reused. */
        String fingerprint() {
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(String.join("\u0000", method.name(), username, password, token,
                        caCertificate).getBytes(StandardCharsets.UTF_8));
                return HexFormat.of().formatHex(digest);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private record CachedClient(String fingerprint, RestTemplate restTemplate) {
    }

    public Settings settings(String service, String clusterId) {
        Map<String, KafkadorConfig> stored = kafkadorConfigService.get(clusterId);
        return new Settings(
            parseMethod(value(stored, service + METHOD)),
            value(stored, service + USERNAME),
            value(stored, service + PASSWORD),
            value(stored, service + TOKEN),
            value(stored, service + CA_CERTIFICATE));
    }

    /** The read shape for the settings page: never the secrets, only whether they are saved. */
    public ServiceAuthDto describe(String service, String clusterId) {
        Settings settings = settings(service, clusterId);
        return new ServiceAuthDto()
            .setMethod(settings.method())
            .setUsername(settings.username())
            .setPasswordSaved(!settings.password().isBlank())
            .setTokenSaved(!settings.token().isBlank())
            .setCaCertificateSubject(
                settings.caCertificate().isBlank() ? null : subjectOf(settings.caCertificate()));
    }

    /**
     * Validates and saves the submitted settings. A BLANK password, token or certificate keeps the
     * stored one, so the page never has to reveal a secret merely to carry it forward; a certificate can
     * also be cleared on purpose.
     */
    public void save(String service, ServiceAuthDto changes, String clusterId)
        throws InvalidServiceConfigException {
        Settings saved = settings(service, clusterId);
        ServiceAuthMethod method = changes.getMethod() == null ? ServiceAuthMethod.NONE
            : changes.getMethod();

        String username = method == ServiceAuthMethod.BASIC ? trim(changes.getUsername()) : "";
        String password = method != ServiceAuthMethod.BASIC ? ""
            : isBlank(changes.getPassword()) ? saved.password() : changes.getPassword();
        String token = method != ServiceAuthMethod.BEARER ? ""
            : isBlank(changes.getToken()) ? saved.token() : changes.getToken().trim();

        if (method == ServiceAuthMethod.BASIC && (username.isBlank() || password.isEmpty())) {
            throw new InvalidServiceConfigException(
                "Basic authentication needs a username (or API key) and a password (or API secret).");
        }
        if (method == ServiceAuthMethod.BEARER && token.isBlank()) {
            throw new InvalidServiceConfigException("Bearer authentication needs a token.");
        }

        String caCertificate = changes.isClearCaCertificate() ? ""
            : isBlank(changes.getCaCertificate()) ? saved.caCertificate()
                : changes.getCaCertificate().trim();
        if (caCertificate.length() > ConfigValueSchemaMigration.MAX_LENGTH) {
            throw new InvalidServiceConfigException(
                "The CA certificate is too long; Kafkador keeps up to 32000 characters.");
        }
        if (!caCertificate.isEmpty()) {
            certificates(caCertificate); // refuse to store what can never be used
        }

        put(service + METHOD, method.name(), clusterId);
        put(service + USERNAME, username, clusterId);
        put(service + PASSWORD, password, clusterId);
        put(service + TOKEN, token, clusterId);
        put(service + CA_CERTIFICATE, caCertificate, clusterId);
    }

    /**
     * The template every outbound call uses. It carries the authentication header on EVERY call and
     * trusts the saved CA certificate. Built once per service per cluster and rebuilt when any of its
     * settings change.
     */
    public RestTemplate restTemplate(String service, String clusterId) {
        Settings settings = settings(service, clusterId);
        String fingerprint = settings.fingerprint();
        return clients
            .compute(service + "\u0000" + clusterId,
                (key, cached) -> cached != null && cached.fingerprint().equals(fingerprint)
                    ? cached : new CachedClient(fingerprint, build(settings)))
            .restTemplate();
    }

    /**
     * The Schema Registry client settings, so its calls present the same credentials and trust as the
     * REST calls above. Empty for an unsecured registry.
     */
    public Map<String, Object> schemaRegistryClientConfig(String clusterId) {
        Settings settings = settings(SCHEMA_REGISTRY, clusterId);
        Map<String, Object> config = new HashMap<>();
        if (settings.basic()) {
            config.put("basic.auth.credentials.source", "USER_INFO");
            config.put("basic.auth.user.info", settings.username() + ":" + settings.password());
        } else if (settings.bearer()) {
            config.put("bearer.auth.credentials.source", "STATIC_TOKEN");
            config.put("bearer.auth.token", settings.token());
        }
        if (!settings.caCertificate().isBlank()) {
            config.put("schema.registry.ssl.truststore.type", "PEM");
            config.put("schema.registry.ssl.truststore.certificates", settings.caCertificate());
        }
        return config;
    }

    RestTemplate build(Settings settings) {
        HttpClient.Builder http = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .connectTimeout(TIMEOUT);
        if (!settings.caCertificate().isBlank()) {
            http.sslContext(sslContext(settings.caCertificate()));
        }
        JdkClientHttpRequestFactory factory = new JdkClientHttpRequestFactory(http.build());
        factory.setReadTimeout(TIMEOUT);

        var builder = restTemplateBuilder.requestFactory(() -> factory);
        ClientHttpRequestInterceptor signIn = (request, body, execution) -> {
            if (settings.basic()) {
                request.getHeaders().setBasicAuth(settings.username(), settings.password(),
                    StandardCharsets.UTF_8);
            } else if (settings.bearer()) {
                request.getHeaders().setBearerAuth(settings.token());
            }
            return execution.execute(request, body);
        };
        return builder.additionalInterceptors(signIn).build();
    }

    /** A trust store holding exactly the saved certificates, and no public ones. */
    static SSLContext sslContext(String pem) {
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);
            List<X509Certificate> certificates = certificates(pem);
            for (int i = 0; i < certificates.size(); i++) {
                trustStore.setCertificateEntry("ca-" + i, certificates.get(i));
            }
            TrustManagerFactory trust = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(trustStore);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trust.getTrustManagers(), null);
            return context;
        } catch (GeneralSecurityException | IOException | InvalidServiceConfigException e) {
            throw new IllegalStateException(
                "The saved CA certificate can't be used: " + e.getMessage(), e);
        }
    }

    static List<X509Certificate> certificates(String pem) throws InvalidServiceConfigException {
        if (!pem.contains("-----BEGIN CERTIFICATE-----")) {
            throw new InvalidServiceConfigException(
                "The CA certificate must be PEM text starting with -----BEGIN CERTIFICATE-----.");
        }
        try {
            List<X509Certificate> certificates = new ArrayList<>();
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            for (Certificate certificate : factory.generateCertificates(
                new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)))) {
                certificates.add((X509Certificate) certificate);
            }
            if (certificates.isEmpty()) {
                throw new CertificateException("no certificate found");
            }
            return certificates;
        } catch (CertificateException e) {
            throw new InvalidServiceConfigException(
                "The CA certificate isn't a valid PEM certificate: " + e.getMessage());
        }
    }

    private static String subjectOf(String pem) {
        try {
            List<X509Certificate> certificates = certificates(pem);
            String subject = certificates.get(0).getSubjectX500Principal().getName();
            return certificates.size() == 1 ? subject
                : subject + " and " + (certificates.size() - 1) + " more";
        } catch (InvalidServiceConfigException e) {
            return "unreadable certificate";
        }
    }

    private void put(String key, String value, String clusterId) {
        kafkadorConfigService.save(new AbstractMap.SimpleEntry<>(key, value), clusterId);
    }

    private static ServiceAuthMethod parseMethod(String value) {
        try {
            return value.isBlank() ? ServiceAuthMethod.NONE : ServiceAuthMethod.valueOf(value);
        } catch (IllegalArgumentException ignored) {
            return ServiceAuthMethod.NONE; // never let a bad value break every call to the service
        }
    }

    private static String value(Map<String, KafkadorConfig> stored, String key) {
        KafkadorConfig config = stored.get(key);
        return config == null || config.getConfigValue() == null ? "" : config.getConfigValue();
    }

    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
