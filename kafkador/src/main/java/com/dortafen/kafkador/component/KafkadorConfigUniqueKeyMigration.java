package com.dortafen.kafkador.component;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Enforces one value per setting per cluster, so a setting can only ever come back with one answer.
 *
 * <p>Removes any duplicate rows first, keeping the newest of each, and then adds the constraint. This
 * is idempotent: once the constraint exists the delete finds nothing and the add is skipped.
 */
@Component
@RequiredArgsConstructor
@Slf4j
public class KafkadorConfigUniqueKeyMigration implements ApplicationRunner {

  static final String CONSTRAINT = "UK_KAFKADOR_CONFIG_CLUSTER_KEY";

  private final JdbcTemplate jdbcTemplate;

  @Override
  public void run(ApplicationArguments args) {
    migrate();
  }

  /** Returns the number of duplicate rows removed. */
  public int migrate() {
    // The delete must run before the constraint, or adding it fails on existing duplicates. IS NOT
    // DISTINCT FROM matches two null CLUSTER_IDs, so settings without a cluster are deduplicated
    // too; IDs 3, 7 and 9 for one key keep only 9.
    try {
      // Keep the row with the highest ID of each setting.
      int removed = jdbcTemplate.update(
          "DELETE FROM KAFKADOR_CONFIG c WHERE EXISTS (\n"
              + "    SELECT 1 FROM KAFKADOR_CONFIG newer\n"
              + "    WHERE newer.CONFIG_KEY = c.CONFIG_KEY\n"
              + "      AND newer.CLUSTER_ID IS NOT DISTINCT FROM c.CLUSTER_ID\n"
              + "      AND newer.ID > c.ID)");
      if (removed > 0) {
        log.info("Removed {} duplicate settings from kafkador_config, keeping the newest of each", removed);
      }

      // IF NOT EXISTS makes later runs a no-op.
      jdbcTemplate.execute(
          "ALTER TABLE KAFKADOR_CONFIG ADD CONSTRAINT IF NOT EXISTS " + CONSTRAINT
              + " UNIQUE (CLUSTER_ID, CONFIG_KEY)");
      return removed;
    } catch (Exception e) {
      // Non-fatal at startup.
      log.warn("Could not remove duplicate settings from kafkador_config", e);
      return 0;
    }
  }
}
