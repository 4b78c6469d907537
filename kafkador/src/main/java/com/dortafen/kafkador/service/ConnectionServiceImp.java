package com.dortafen.kafkador.service;

import com.dortafen.kafkador.component.ClusterCredentialStore;
import com.dortafen.kafkador.component.SessionHolder;
import com.dortafen.kafkador.config.ApplicationConfig;
import com.dortafen.kafkador.domain.dto.ClusterCredentialsDto;
import com.dortafen.kafkador.domain.dto.ClusterDto;
import com.dortafen.kafkador.domain.dto.ClusterSecurityConfigDto;
import com.dortafen.kafkador.domain.dto.ConnectionDto;
import com.dortafen.kafkador.domain.model.Cluster;
import com.dortafen.kafkador.domain.wrapper.AdminClusterWrapper;
import com.dortafen.kafkador.exception.ClusterCredentialsRequiredException;
import com.dortafen.kafkador.exception.ClusterNotFoundException;
import com.dortafen.kafkador.exception.ConnectionSessionExpiredException;
import com.dortafen.kafkador.exception.DuplicatedClusterException;
import com.dortafen.kafkador.exception.InvalidClusterSecurityException;
import com.dortafen.kafkador.exception.KafkaAdminApiException;
import com.dortafen.kafkador.repository.ClusterRepository;

import jakarta.annotation.PreDestroy;
import jakarta.servlet.http.HttpSession;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.errors.AuthenticationException;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * The connections of kafkador.connections and the ones saved as Cluster rows. A browser session
 * holds one active connection, and the credentials typed for it stay with that session.
 */
@Slf4j
@Service("ConnectionService")
@RequiredArgsConstructor
public class ConnectionServiceImp implements ConnectionService {

    /** Session attribute holding the active connection. */
    static final String ACTIVE_CONNECTION = "kafkador.active-connection";
    /** Bound on asking a cluster for its id. */
    static final int PROBE_TIMEOUT_MS = 10_000;
    /** How long a successful probe of a cached admin client is trusted. */
    static final Duration HEALTHY_FOR = Duration.ofSeconds(30);

    private final ApplicationConfig applicationConfig;
    private final ClusterRepository clusterRepository;
    private final ClusterSecurityService clusterSecurityService;
    private final ClusterCredentialStore credentialStore;
    private final SessionHolder sessionHolder;

    /** One admin client per cluster id and effective properties. */
    private final Map<String, AdminClusterWrapper> adminClients = new ConcurrentHashMap<>();

    @PreDestroy
    void closeAdminClients() {
        adminClients.values().forEach(wrapper -> wrapper.getAdmin().close(Duration.ZERO));
        adminClients.clear();
    }

    @Override
    public AdminClusterWrapper getAdminClient(String clusterName) throws ClusterNotFoundException {
        ConnectionDto connection = find(clusterName)
                .or(() -> getConnections().stream().filter(c -> clusterName.equals(c.getClusterId())).findFirst())
                .orElseThrow(() -> new ClusterNotFoundException("Cluster '" + clusterName + "' not found"));
        Properties properties = properties(connection, sessionCredentials(connection.getClusterId()));
        String key = connection.getClusterId() + '\u0000' + ConfluentMetricsService.cacheKey(properties);
        AdminClusterWrapper wrapper = adminClients.computeIfAbsent(key, k -> newAdminClient(connection, properties));
        Long healthyUntil = wrapper.getHealthyUntilNanos();
        if (healthyUntil != null && System.nanoTime() - healthyUntil < 0) {
            return wrapper;
        }
        try {
            wrapper.getAdmin().describeCluster().clusterId().get(PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            wrapper.setHealthyUntilNanos(System.nanoTime() + HEALTHY_FOR.toNanos());
            return wrapper;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.warn("Interrupted while asking cluster {} through its admin client; a new one is made", clusterName);
        } catch (Exception e) {
            log.warn("Cluster {} didn't answer its admin client; a new one is made", clusterName, e);
        }
        adminClients.remove(key, wrapper);
        wrapper.getAdmin().close(Duration.ZERO);
        return adminClients.computeIfAbsent(key, k -> newAdminClient(connection, properties));
    }

    @Override
    public ConnectionDto create(ConnectionDto connectionDto)
            throws KafkaAdminApiException, DuplicatedClusterException, ClusterCredentialsRequiredException,
            InvalidClusterSecurityException {
        checkFields(connectionDto);
        checkDuplicates(connectionDto, null);
        String clusterId = probe(connectionDto, clusterSecurityService.load(null), null);
        return save(newCluster(), connectionDto, clusterId);
    }

    @Override
    public ConnectionDto update(String clusterName, ConnectionDto connectionDto)
            throws ClusterNotFoundException, KafkaAdminApiException, DuplicatedClusterException,
            ClusterCredentialsRequiredException, InvalidClusterSecurityException {
        Cluster cluster = saved(clusterName)
                .orElseThrow(() -> new ClusterNotFoundException("Cluster '" + clusterName + "' not found"));
        checkFields(connectionDto);
        checkDuplicates(connectionDto, cluster);
        String clusterId = probe(connectionDto, clusterSecurityService.load(cluster.getClusterId()), null);
        dropAdminClients(cluster.getClusterId());
        return save(cluster, connectionDto, clusterId);
    }

    @Override
    public void delete(String clusterName) throws ClusterNotFoundException {
        Cluster cluster = saved(clusterName)
                .orElseThrow(() -> new ClusterNotFoundException("Cluster '" + clusterName + "' not found"));
        clusterRepository.delete(cluster);
        dropAdminClients(cluster.getClusterId());
    }

    @Override
    public ConnectionDto connect(String clusterName, ClusterCredentialsDto credentials)
            throws ClusterNotFoundException, KafkaAdminApiException, ClusterCredentialsRequiredException,
            InvalidClusterSecurityException {
        ConnectionDto connection = find(clusterName)
                .orElseThrow(() -> new ClusterNotFoundException("Cluster '" + clusterName + "' not found"));
        String clusterId = probe(connection, clusterSecurityService.load(connection.getClusterId()), credentials);
        save(saved(clusterName).orElseGet(ConnectionServiceImp::newCluster), connection, clusterId);
        ConnectionDto active = copy(connection).setClusterId(clusterId);
        HttpSession session = sessionHolder.getSession();
        credentialStore.put(session.getId(), clusterId, credentials);
        session.setAttribute(ACTIVE_CONNECTION, active);
        return copy(active);
    }

    @Override
    public ConnectionDto disconnect() throws ClusterNotFoundException {
        ConnectionDto active = getActiveConnection();
        HttpSession session = sessionHolder.getSession();
        credentialStore.remove(session.getId(), active.getClusterId());
        session.removeAttribute(ACTIVE_CONNECTION);
        return active;
    }

    @Override
    public List<ConnectionDto> getConnections() {
        Map<String, ConnectionDto> byName = new LinkedHashMap<>();
        applicationConfig.getConnections().forEach(c -> byName.put(c.getClusterName(), copy(c)));
        // A configured name keeps its configured address; its saved row adds only the cluster id.
        clusterRepository.findAll().forEach(c -> byName.merge(c.getName(), new ConnectionDto()
                .setClusterName(c.getName()).setHost(c.getHost()).setPort(c.getPort()).setClusterId(c.getClusterId()),
                (configured, row) -> configured.setClusterId(row.getClusterId())));
        List<ConnectionDto> connections = new ArrayList<>(byName.values());
        connections.sort(Comparator.comparing(ConnectionDto::getClusterName));
        return connections;
    }

    @Override
    public ConnectionDto getActiveConnection() throws ConnectionSessionExpiredException {
        Object active = sessionHolder.getSession().getAttribute(ACTIVE_CONNECTION);
        if (!(active instanceof ConnectionDto connection)) {
            throw new ConnectionSessionExpiredException("No cluster is connected. Connect to a cluster first.");
        }
        return copy(connection);
    }

    @Override
    public Properties getActiveConnectionProperties() throws ConnectionSessionExpiredException {
        ConnectionDto active = getActiveConnection();
        return properties(active, sessionCredentials(active.getClusterId()));
    }

    @Override
    public Properties getConnectionProperties(String clusterName, String purpose) {
        ConnectionDto connection = find(clusterName)
                .orElseThrow(() -> new IllegalArgumentException("Cluster '" + clusterName + "' not found"));
        Properties properties = properties(connection, sessionCredentials(connection.getClusterId()));
        properties.put(CommonClientConfigs.CLIENT_ID_CONFIG, "kafkador-" + purpose);
        return properties;
    }

    @Override
    public ClusterSecurityConfigDto getSecurityConfig() throws ConnectionSessionExpiredException {
        return clusterSecurityService.getConfig(getActiveConnection().getClusterId());
    }

    @Override
    public ClusterSecurityConfigDto saveSecurityConfig(ClusterSecurityConfigDto config)
            throws InvalidClusterSecurityException {
        ConnectionDto active = getActiveConnection();
        ClusterSecurityService.Settings candidate = clusterSecurityService.candidate(active.getClusterId(), config);
        // The session's typed credentials stand in only where the candidate keeps no password.
        ClusterCredentialsDto typed = candidate.savedCredentials() == null ? sessionCredentials(active.getClusterId()) : null;
        try {
            probe(active, candidate, typed);
        } catch (ClusterCredentialsRequiredException | KafkaAdminApiException e) {
            throw new InvalidClusterSecurityException("The cluster refused these settings: " + e.getMessage());
        }
        clusterSecurityService.save(active.getClusterId(), candidate);
        dropAdminClients(active.getClusterId());
        return clusterSecurityService.getConfig(active.getClusterId());
    }

    @Override
    public ClusterSecurityConfigDto saveTruststore(byte[] content, String originalFileName, String keystoreType,
                                                   String sslTruststorePassword) throws InvalidClusterSecurityException {
        String clusterId = getActiveConnection().getClusterId();
        ClusterSecurityConfigDto saved = clusterSecurityService.saveTruststore(
                clusterId, content, originalFileName, keystoreType, sslTruststorePassword);
        dropAdminClients(clusterId);
        return saved;
    }

    @Override
    public ClusterSecurityConfigDto removeTruststore() throws ConnectionSessionExpiredException {
        String clusterId = getActiveConnection().getClusterId();
        ClusterSecurityConfigDto saved = clusterSecurityService.removeTruststore(clusterId);
        dropAdminClients(clusterId);
        return saved;
    }

    /**
     * Asks the cluster for its id with the given settings. Rejected SASL credentials, or SASL
     * settings without any, mean credentials are required.
     */
    private String probe(ConnectionDto connection, ClusterSecurityService.Settings settings,
                         ClusterCredentialsDto credentials)
            throws ClusterCredentialsRequiredException, KafkaAdminApiException {
        if (credentials == null && settings.savedCredentials() == null
                && settings.method() != ClusterSecurityConfigDto.AuthenticationMethod.NONE) {
            throw new ClusterCredentialsRequiredException(
                    "Cluster '" + connection.getClusterName() + "' needs a username and password.");
        }
        Properties properties = base(connection);
        ClusterSecurityService.apply(settings, credentials, properties);
        properties.put(AdminClientConfig.REQUEST_TIMEOUT_MS_CONFIG, String.valueOf(PROBE_TIMEOUT_MS));
        properties.put(AdminClientConfig.DEFAULT_API_TIMEOUT_MS_CONFIG, String.valueOf(PROBE_TIMEOUT_MS));
        properties.put(CommonClientConfigs.CLIENT_ID_CONFIG, "kafkador-connect");
        try (Admin admin = Admin.create(properties)) {
            return admin.describeCluster().clusterId().get(PROBE_TIMEOUT_MS + 1000L, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause() == null ? e : e.getCause();
            if (cause instanceof AuthenticationException) {
                throw new ClusterCredentialsRequiredException(
                        "Cluster '" + connection.getClusterName() + "' refused the credentials: " + cause.getMessage());
            }
            throw new KafkaAdminApiException("Couldn't reach cluster '" + connection.getClusterName() + "': " + cause.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new KafkaAdminApiException("Interrupted while reaching cluster '" + connection.getClusterName() + "'");
        } catch (TimeoutException | KafkaException e) {
            throw new KafkaAdminApiException("Couldn't reach cluster '" + connection.getClusterName() + "': " + e.getMessage());
        }
    }

    private Properties properties(ConnectionDto connection, ClusterCredentialsDto credentials) {
        Properties properties = base(connection);
        ClusterSecurityService.apply(clusterSecurityService.load(connection.getClusterId()), credentials, properties);
        return properties;
    }

    private static Properties base(ConnectionDto connection) {
        Properties properties = new Properties();
        properties.put(CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG, connection.getHost() + ":" + connection.getPort());
        return properties;
    }

    /** The credentials typed in the current request's session for the cluster, if any. */
    private ClusterCredentialsDto sessionCredentials(String clusterId) {
        if (RequestContextHolder.getRequestAttributes() == null) {
            return null;
        }
        return credentialStore.get(sessionHolder.getSession().getId(), clusterId);
    }

    private Optional<ConnectionDto> find(String clusterName) {
        return getConnections().stream().filter(c -> c.getClusterName().equals(clusterName)).findFirst();
    }

    private Optional<Cluster> saved(String clusterName) {
        return clusterRepository.findAll().stream().filter(c -> c.getName().equals(clusterName)).findFirst();
    }

    private static Cluster newCluster() {
        Cluster cluster = new Cluster();
        cluster.setId(UUID.randomUUID().toString());
        return cluster;
    }

    private ConnectionDto save(Cluster cluster, ConnectionDto connection, String clusterId) {
        cluster.setName(connection.getClusterName().trim());
        cluster.setHost(connection.getHost().trim());
        cluster.setPort(connection.getPort().trim());
        cluster.setClusterId(clusterId);
        clusterRepository.save(cluster);
        return new ConnectionDto().setClusterName(cluster.getName()).setHost(cluster.getHost())
                .setPort(cluster.getPort()).setClusterId(clusterId);
    }

    private static void checkFields(ConnectionDto connection) {
        if (blank(connection.getClusterName()) || blank(connection.getHost()) || blank(connection.getPort())) {
            throw new IllegalArgumentException("A connection needs a name, a host and a port.");
        }
    }

    /** A name or an address is taken by any other connection, configured or saved. */
    private void checkDuplicates(ConnectionDto connection, Cluster self) throws DuplicatedClusterException {
        String name = connection.getClusterName().trim();
        String host = connection.getHost().trim();
        String port = connection.getPort().trim();
        boolean taken = getConnections().stream()
                .filter(c -> self == null || !c.getClusterName().equals(self.getName()))
                .anyMatch(c -> c.getClusterName().equals(name) || (host.equals(c.getHost()) && port.equals(c.getPort())));
        if (taken) {
            throw new DuplicatedClusterException("A connection with this name, or this host and port, already exists.");
        }
    }

    private AdminClusterWrapper newAdminClient(ConnectionDto connection, Properties properties) {
        return new AdminClusterWrapper()
                .setAdmin(Admin.create(properties))
                .setCluster(new ClusterDto().setClusterId(connection.getClusterId()).setName(connection.getClusterName())
                        .setHost(connection.getHost()).setPort(connection.getPort()));
    }

    private void dropAdminClients(String clusterId) {
        adminClients.entrySet().removeIf(entry -> {
            if (entry.getKey().startsWith(clusterId + '\u0000')) {
                entry.getValue().getAdmin().close(Duration.ZERO);
                return true;
            }
            return false;
        });
    }

    private static ConnectionDto copy(ConnectionDto connection) {
        return new ConnectionDto().setClusterName(connection.getClusterName()).setHost(connection.getHost())
                .setPort(connection.getPort()).setClusterId(connection.getClusterId());
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }
}
