package com.dortafen.kafkador.component;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Lengthens {@code kafkador_config.config_value} to {@code VARCHAR(32000)}, so that long values such
 * as CA certificates fit.
 */
@Component
@RequiredArgsConstructor
@Slf4j
public class ConfigValueSchemaMigration implements ApplicationRunner {

  /** Target length of the column. */
  public static final int MAX_LENGTH = 32000;

  private final JdbcTemplate jdbcTemplate;

  @Override
  public void run(ApplicationArguments args) {
    migrate();
  }

  /**
   * Returns {@code true} if the column was widened.
   *
   * <p>Only acts when the column is shorter than {@link #MAX_LENGTH}, so it never narrows a column
   * that has since been made larger by some other means.
   */
  public boolean migrate() {
    try {
      List<Long> lengths = jdbcTemplate.queryForList(
          "SELECT CHARACTER_MAXIMUM_LENGTH FROM INFORMATION_SCHEMA.COLUMNS"
              + " WHERE TABLE_NAME = 'KAFKADOR_CONFIG' AND COLUMN_NAME = 'CONFIG_VALUE'",
          Long.class);
      // Leaves the column alone when there is no row, the length is null (a type without a
      // character length) or it is already at least 32000. E.g. 255 is widened; 32000 or 65535 is
      // not.
      if (lengths.isEmpty() || lengths.get(0) == null || lengths.get(0) >= MAX_LENGTH) {
        return false;
      }

      // MAX_LENGTH is an int constant, so this always builds VARCHAR(32000).
      jdbcTemplate.execute(
          "ALTER TABLE KAFKADOR_CONFIG ALTER COLUMN CONFIG_VALUE SET DATA TYPE VARCHAR(" + MAX_LENGTH + ")");
      log.info("Widened kafkador_config.config_value from {} to {} characters",
          lengths.get(0), MAX_LENGTH);
      return true;
    } catch (Exception e) {
      // Non-fatal: startup continues.
      log.warn("Could not widen kafkador_config.config_value; long CA certificates may not save", e);
      return false;
    }
  }
}
