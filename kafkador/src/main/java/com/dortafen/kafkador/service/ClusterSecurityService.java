package com.dortafen.kafkador.service;

import com.dortafen.kafkador.domain.dto.ClusterCredentialsDto;
import com.dortafen.kafkador.domain.dto.ClusterSecurityConfigDto;
import com.dortafen.kafkador.domain.model.KafkadorConfig;
import com.dortafen.kafkador.exception.InvalidClusterSecurityException;
import com.dortafen.kafkador.service.config.KafkadorConfigService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.AbstractMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.common.config.SslConfigs;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Persists the connection security of each cluster (SASL credentials and the
 * TLS truststore) and turns the saved settings into {@link Properties}.
 *
 * <p>The truststore file lives on disk in the {@code truststore-dir}
 * directory and its password is saved with the other settings.</p>
 */
@Slf4j
@Service("ClusterSecurityService")
public class ClusterSecurityService {

    static final String KEY_TLS = "kafkador.security.tls";
    static final String KEY_AUTH_METHOD = "kafkador.security.auth.method";
    static final String KEY_USERNAME = "kafkador.security.auth.username";
    static final String KEY_PASSWORD = "kafkador.security.auth.password";
    static final String KEY_TRUSTSTORE_TYPE = "kafkador.security.truststore.type";
    static final String KEY_TRUSTSTORE_PASSWORD = "kafkador.security.truststore.password";
    static final String KEY_TRUSTSTORE_FILE_NAME = "kafkador.security.truststore.file-name";

    static final Set<String> TRUSTSTORE_TYPES = Set.of("JKS", "PKCS12");
    static final int MAX_TRUSTSTORE_BYTES = 1024 * 1024;

    private final KafkadorConfigService<String, Map.Entry<String, String>> configService;
    private final Path truststoreDir;

    public ClusterSecurityService(KafkadorConfigService<String, Map.Entry<String, String>> configService,
                                  @Value("${kafkador.security.truststore-dir:./data/truststores}") String truststoreDir) {
        this.configService = configService;
        this.truststoreDir = Path.of(truststoreDir);
    }

    /**
     * The persisted security settings of one cluster, ready to be turned into
     * {@link Properties}.
     *
     * @param tls whether the cluster is reached over TLS
     * @param method the SASL mechanism in use, or NONE when no credentials are saved
     * @param username the saved username
     * @param password the saved password
     * @param truststore the local truststore, or null when none is saved
     * @param truststoreType JKS or PKCS12
     * @param truststorePassword the password of the truststore
     */
    public record Settings(boolean tls,
                           ClusterSecurityConfigDto.AuthenticationMethod method,
                           String username,
                           String password,
                           Path truststore,
                           String truststoreType,
                           String truststorePassword) {

        static final Settings NONE = new Settings(false, ClusterSecurityConfigDto.AuthenticationMethod.NONE,
                "", "", null, "", "");

        /**
         * The saved credentials as they are consumed by the rest of the application.
         *
         * @return the credentials, or null when no authentication is configured
         */
        public ClusterCredentialsDto savedCredentials() {
            if (method == ClusterSecurityConfigDto.AuthenticationMethod.NONE
                    || username.isBlank() || password.isBlank()) {
                return null;
            }
            return new ClusterCredentialsDto()
                    .setSecurityProtocol(tls ? ClusterCredentialsDto.SecurityProtocol.SASL_SSL
                            : ClusterCredentialsDto.SecurityProtocol.SASL_PLAINTEXT)
                    .setSaslMechanism(mechanism(method))
                    .setUsername(username)
                    .setPassword(password);
        }

        /**
         * Summarizes the settings, including the content of the truststore, in
         * a short SHA-256 based hash.
         *
         * @return a short fingerprint not intended to be shown to the user
         */
        public String fingerprint() {
            try {
                MessageDigest sha = MessageDigest.getInstance("SHA-256");
                sha.update((tls + "\u0000" + method + "\u0000" + username + "\u0000" + password + "\u0000"
                        + truststoreType + "\u0000" + truststorePassword).getBytes(StandardCharsets.UTF_8));
                if (truststore != null && Files.exists(truststore)) {
                    sha.update(Files.readAllBytes(truststore));
                }
                return HexFormat.of().formatHex(sha.digest(), 0, 8);
            } catch (Exception e) {
                throw new IllegalStateException("Could not fingerprint the security settings", e);
            }
        }

        /**
         * @return whether the cluster is reached with no security settings at all
         */
        public boolean isDefault() {
            return !tls && method == ClusterSecurityConfigDto.AuthenticationMethod.NONE && truststore == null;
        }
    }

    /**
     * @param clusterId the id of the cluster
     * @return the saved security settings of the cluster
     */
    public Settings load(String clusterId) {
        if (clusterId == null) {
            return Settings.NONE;
        }
        Map<String, KafkadorConfig> stored = configService.get(clusterId);
        Path truststore = value(KEY_TRUSTSTORE_FILE_NAME, stored).isBlank() ? null
                : truststorePath(clusterId, value(KEY_TRUSTSTORE_TYPE, stored));
        return new Settings(
                Boolean.parseBoolean(value(KEY_TLS, stored)),
                parseMethod(value(KEY_AUTH_METHOD, stored)),
                value(KEY_USERNAME, stored),
                value(KEY_PASSWORD, stored),
                truststore != null && Files.exists(truststore) ? truststore : null,
                value(KEY_TRUSTSTORE_TYPE, stored),
                value(KEY_TRUSTSTORE_PASSWORD, stored));
    }

    /**
     * @param clusterId the id of the cluster
     * @return the security settings of the cluster that are safe to send to the ui
     */
    public ClusterSecurityConfigDto getConfig(String clusterId) {
        Settings settings = load(clusterId);
        Map<String, KafkadorConfig> stored = configService.get(clusterId);
        return new ClusterSecurityConfigDto()
                .setTls(settings.tls())
                .setAuthenticationMethod(settings.method())
                .setUsername(settings.username())
                .setPasswordSaved(!settings.password().isBlank())
                .setTruststoreFileName(settings.truststore() == null ? null
                        : value(KEY_TRUSTSTORE_FILE_NAME, stored))
                .setTruststoreType(settings.truststore() == null ? null : settings.truststoreType());
    }

    /**
     * Merges the modified fields with the saved ones and returns what would be
     * used if those modifications were saved. The truststore settings are kept
     * as saved.
     *
     * @param clusterId the id of the cluster
     * @param changes the modifications chosen on the form
     * @return the candidate settings
     */
    public Settings candidate(String clusterId, ClusterSecurityConfigDto changes) {
        Settings saved = load(clusterId);
        ClusterSecurityConfigDto.AuthenticationMethod method = changes.getAuthenticationMethod() == null
                ? ClusterSecurityConfigDto.AuthenticationMethod.NONE : changes.getAuthenticationMethod();
        return new Settings(
                changes.isTls(),
                method,
                method == ClusterSecurityConfigDto.AuthenticationMethod.NONE ? "" : trim(changes.getUsername()),
                method == ClusterSecurityConfigDto.AuthenticationMethod.NONE || changes.isForgetPassword() ? ""
                        : (changes.getPassword() == null || changes.getPassword().isBlank()) ? saved.password()
                                : changes.getPassword(),
                saved.truststore(),
                saved.truststoreType(),
                saved.truststorePassword());
    }

    /**
     * Persists the security settings of a cluster.
     *
     * @param clusterId the id of the cluster
     * @param settings the settings to persist
     */
    public void save(String clusterId, Settings settings) {
        put(clusterId, KEY_TLS, String.valueOf(settings.tls()));
        put(clusterId, KEY_AUTH_METHOD, settings.method().name());
        put(clusterId, KEY_USERNAME, settings.username());
        put(clusterId, KEY_PASSWORD, settings.password());
    }

    /**
     * Persists a truststore uploaded from the ui, replacing the previous one.
     *
     * @param clusterId the id of the cluster
     * @param content the bytes of the file
     * @param fileName the original name of the file
     * @param type JKS or PKCS12
     * @param password the password of the truststore
     * @return the security settings of the cluster after the upload
     * @throws InvalidClusterSecurityException when the file isn't a valid truststore
     */
    public ClusterSecurityConfigDto saveTruststore(String clusterId, byte[] content, String fileName,
                                                   String type, String password) throws InvalidClusterSecurityException {
        String storeType = type == null ? "" : type.trim().toUpperCase();
        if (!TRUSTSTORE_TYPES.contains(storeType)) {
            throw new InvalidClusterSecurityException("Truststore type must be JKS or PKCS12");
        }
        if (content == null || content.length == 0) {
            throw new InvalidClusterSecurityException("Choose a truststore file to upload");
        }
        if (content.length > MAX_TRUSTSTORE_BYTES) {
            throw new InvalidClusterSecurityException("The truststore file is larger than 1 MB");
        }

        String storePassword = password == null ? "" : password;
        try {
            KeyStore keyStore = KeyStore.getInstance(storeType);
            keyStore.load(new ByteArrayInputStream(content), storePassword.toCharArray());
            if (keyStore.size() == 0) {
                throw new InvalidClusterSecurityException("The truststore doesn't contain any certificates");
            }
        } catch (InvalidClusterSecurityException e) {
            throw e;
        } catch (Exception e) {
            throw new InvalidClusterSecurityException(
                    "The file couldn't be opened as a " + storeType + " truststore with this password: " + e.getMessage());
        }

        try {
            removeTruststoreFiles(clusterId);
            Files.createDirectories(truststoreDir);
            Files.write(truststorePath(clusterId, storeType), content);
        } catch (IOException e) {
            throw new IllegalStateException("Could not store the truststore: " + e.getMessage(), e);
        }

        put(clusterId, KEY_TRUSTSTORE_TYPE, storeType);
        put(clusterId, KEY_TRUSTSTORE_PASSWORD, storePassword);
        put(clusterId, KEY_TRUSTSTORE_FILE_NAME, baseName(fileName));
        return getConfig(clusterId);
    }

    /**
     * Removes the truststore of a cluster.
     *
     * @param clusterId the id of the cluster
     * @return the security settings of the cluster after the removal
     */
    public ClusterSecurityConfigDto removeTruststore(String clusterId) {
        removeTruststoreFiles(clusterId);
        put(clusterId, KEY_TRUSTSTORE_TYPE, "");
        put(clusterId, KEY_TRUSTSTORE_PASSWORD, "");
        put(clusterId, KEY_TRUSTSTORE_FILE_NAME, "");
        return getConfig(clusterId);
    }

    /**
     * Configures a {@link Properties} for the connection to a Kafka cluster:
     * the credentials typed for this session take precedence over the saved
     * ones and the saved truststore is always used as the trust anchor.
     *
     * @param settings the saved settings of the cluster
     * @param sessionCredentials the credentials typed for this session, or null
     * @param properties the Properties to configure
     */
    public static void apply(Settings settings, ClusterCredentialsDto sessionCredentials, Properties properties) {
        ClusterCredentialsDto credentials = sessionCredentials != null ? sessionCredentials : settings.savedCredentials();
        if (credentials != null) {
            credentials.applyTo(properties);
            if (settings.tls()) {
                properties.put(CommonClientConfigs.SECURITY_PROTOCOL_CONFIG, "SASL_SSL");
            }
        } else if (settings.tls()) {
            properties.put(CommonClientConfigs.SECURITY_PROTOCOL_CONFIG, "SSL");
        }
        if (settings.truststore() != null) {
            properties.put(SslConfigs.SSL_TRUSTSTORE_LOCATION_CONFIG, settings.truststore().toAbsolutePath().toString());
            properties.put(SslConfigs.SSL_TRUSTSTORE_TYPE_CONFIG, settings.truststoreType());
            if (!settings.truststorePassword().isBlank()) {
                properties.put(SslConfigs.SSL_TRUSTSTORE_PASSWORD_CONFIG, settings.truststorePassword());
            }
        }
    }

    private Path truststorePath(String clusterId, String type) {
        return truststoreDir.resolve(safeName(clusterId) + ("PKCS12".equals(type) ? ".p12" : ".jks"));
    }

    private void removeTruststoreFiles(String clusterId) {
        for (String type : TRUSTSTORE_TYPES) {
            try {
                Files.deleteIfExists(truststorePath(clusterId, type));
            } catch (IOException e) {
                log.warn("Could not delete the old truststore of cluster {}: {}", clusterId, e.getMessage());
            }
        }
    }

    private static String safeName(String clusterId) {
        return clusterId.replaceAll("[^A-Za-z0-9_-]", "_");
    }

    private static ClusterCredentialsDto.SaslMechanism mechanism(ClusterSecurityConfigDto.AuthenticationMethod method) {
        return switch (method) {
            case SASL_SCRAM_SHA_256 -> ClusterCredentialsDto.SaslMechanism.SCRAM_SHA_256;
            case SASL_SCRAM_SHA_512 -> ClusterCredentialsDto.SaslMechanism.SCRAM_SHA_512;
            default -> ClusterCredentialsDto.SaslMechanism.PLAIN;
        };
    }

    private static ClusterSecurityConfigDto.AuthenticationMethod parseMethod(String value) {
        try {
            return value.isBlank() ? ClusterSecurityConfigDto.AuthenticationMethod.NONE
                    : ClusterSecurityConfigDto.AuthenticationMethod.valueOf(value);
        } catch (IllegalArgumentException e) {
            return ClusterSecurityConfigDto.AuthenticationMethod.NONE;
        }
    }

    private void put(String clusterId, String key, String value) {
        configService.save(new AbstractMap.SimpleEntry<>(key, value == null ? "" : value), clusterId);
    }

    private static String value(String key, Map<String, KafkadorConfig> stored) {
        KafkadorConfig entry = stored.get(key);
        return entry == null || entry.getConfigValue() == null ? "" : entry.getConfigValue();
    }

    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }

    static String baseName(String fileName) {
        if (fileName == null) {
            return "truststore";
        }
        String name = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1).trim();
        return name.isEmpty() ? "truststore" : name;
    }
}
