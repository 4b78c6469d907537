package com.dortafen.kafkador.service;

import com.dortafen.kafkador.exception.DatabaseAlreadyConfiguredException;
import com.dortafen.kafkador.exception.DatabaseSetupException;
import com.zaxxer.hikari.HikariDataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HexFormat;
import java.util.Properties;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * The wizard's database step. Kafkador's database starts on a bootstrap account; the H2 console is
 * public, so the first run moves the database to credentials of the admin's choosing. They are
 * written to a file in the data folder, which application.properties imports on later starts.
 */
@Slf4j
@Service
public class DatabaseCredentialsService {

    static final String CREDENTIALS_FILE = "database.properties";

    private final DataSource dataSource;
    private final Path credentialsFile;
    private volatile boolean configured;

    public DatabaseCredentialsService(DataSource dataSource,
                                      @Value("${kafkador.data-dir:./data}") String dataDir) {
        this.dataSource = dataSource;
        this.credentialsFile = Path.of(dataDir, CREDENTIALS_FILE);
        this.configured = Files.exists(credentialsFile);
    }

    /** True until the database runs on credentials of the admin's choosing. */
    public boolean isSetupRequired() {
        return !configured;
    }

    /**
     * Creates the user as the database's admin, locks the bootstrap account, saves the credentials
     * for later starts and moves the connection pool to them.
     */
    public synchronized void configure(String username, String password)
            throws DatabaseAlreadyConfiguredException, DatabaseSetupException {
        if (configured) {
            throw new DatabaseAlreadyConfiguredException("The database username and password are already set.");
        }
        HikariDataSource pool;
        String bootstrapUser;
        String bootstrapPassword;
        try {
            pool = dataSource.unwrap(HikariDataSource.class);
            bootstrapUser = pool.getUsername();
            bootstrapPassword = pool.getPassword();
        } catch (SQLException e) {
            throw new DatabaseSetupException("Kafkador's connection pool can't take new credentials.", e);
        }
        try {
            // The name was checked against SetupGuard's pattern by the caller, so it is a plain
            // identifier.
            try (Connection connection = dataSource.getConnection();
                 PreparedStatement create = connection.prepareStatement(
                         "CREATE USER " + username + " PASSWORD ? ADMIN")) {
                create.setString(1, password);
                create.execute();
            }
            String bootstrap = "\"" + bootstrapUser.toUpperCase().replace("\"", "\"\"") + "\"";
            try (Connection connection = DriverManager.getConnection(pool.getJdbcUrl(), username, password);
                 PreparedStatement lock = connection.prepareStatement("ALTER USER " + bootstrap + " SET PASSWORD ?");
                 PreparedStatement demote = connection.prepareStatement("ALTER USER " + bootstrap + " ADMIN FALSE")) {
                writeCredentials(username, password);
                lock.setString(1, randomPassword());
                lock.execute();
                demote.execute();
            }
            pool.getHikariConfigMXBean().setUsername(username);
            pool.getHikariConfigMXBean().setPassword(password);
            pool.getHikariPoolMXBean().softEvictConnections();
            configured = true;
            log.info("The database now runs on the username {} chosen in first-run setup", username);
        } catch (SQLException | IOException | RuntimeException e) {
            undo(pool, bootstrapUser, bootstrapPassword);
            throw new DatabaseSetupException("Couldn't set the database username and password: " + e.getMessage(), e);
        }
    }

    private void writeCredentials(String username, String password) throws IOException {
        Properties credentials = new Properties();
        credentials.setProperty("spring.datasource.username", username);
        credentials.setProperty("spring.datasource.password", password);
        Files.createDirectories(credentialsFile.toAbsolutePath().getParent());
        try (OutputStream out = Files.newOutputStream(credentialsFile)) {
            credentials.store(out, "Kafkador's database credentials, chosen in first-run setup");
        }
    }

    /** Leaves setup required: no credentials file, and the pool on the bootstrap account. */
    private void undo(HikariDataSource pool, String bootstrapUser, String bootstrapPassword) {
        try {
            Files.deleteIfExists(credentialsFile);
        } catch (IOException e) {
            log.warn("Couldn't remove {}", credentialsFile, e);
        }
        pool.getHikariConfigMXBean().setUsername(bootstrapUser);
        pool.getHikariConfigMXBean().setPassword(bootstrapPassword);
    }

    private static String randomPassword() {
        byte[] bytes = new byte[24];
        new SecureRandom().nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }
}
