package com.dortafen.kafkador.component;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Opens the {@code BOOKMARK.ENTITY_TYPE} column to new bookmark types.
 *
 * <p>The column may hold a value list, either as an {@code ENUM} type or as a {@code CHECK} clause.
 * Both reject every value not in their list, so an {@code ENUM} column is turned into a plain
 * {@code VARCHAR(32)} and any such {@code CHECK} is dropped.
 */
@Component
@RequiredArgsConstructor
@Slf4j
public class BookmarkSchemaMigration implements ApplicationRunner {

  private final JdbcTemplate jdbcTemplate;

  @Override
  public void run(ApplicationArguments args) {
    migrate();
  }

  /**
   * Returns {@code true} if the column was changed.
   */
  public boolean migrate() {
    // Any failure is logged and swallowed so startup never stops here; the method then returns
    // false.
    try {
      boolean widened = false;

      // Unquoted names are stored in upper case, hence the upper-case literals. No row skips the
      // ENUM step, but the CHECK lookup still runs.
      List<String> types = jdbcTemplate.queryForList(
          "SELECT DATA_TYPE FROM INFORMATION_SCHEMA.COLUMNS"
              + " WHERE TABLE_NAME = 'BOOKMARK' AND COLUMN_NAME = 'ENTITY_TYPE'",
          String.class);
      if (!types.isEmpty() && "ENUM".equalsIgnoreCase(types.get(0))) {
        jdbcTemplate.execute(
            "ALTER TABLE BOOKMARK ALTER COLUMN ENTITY_TYPE SET DATA TYPE VARCHAR(32)");
        widened = true;
      }

      // drop every CHECK that limits the column to a value list
      for (String check : entityTypeChecks()) {
        // Quoted so a mixed-case name still matches, with embedded double quotes doubled; a"b
        // becomes "a""b".
        jdbcTemplate.execute(
            "ALTER TABLE BOOKMARK DROP CONSTRAINT \"" + check.replace("\"", "\"\"") + "\"");
        widened = true;
      }

      if (widened) {
        log.info("Opened bookmark.entity_type to new bookmark types (plain VARCHAR, no value list)");
      }
      return widened;
    } catch (Exception e) {
      // Non-fatal at startup.
      log.warn("Could not open bookmark.entity_type to new bookmark types; bookmarking ksqlDB objects may fail", e);
      return false;
    }
  }

  /** Any CHECK on {@code BOOKMARK} whose clause refers to {@code ENTITY_TYPE}. */
  List<String> entityTypeChecks() {
    // Joined on schema and name because constraint names are only unique within a schema. The LIKE
    // catches any CHECK mentioning ENTITY_TYPE, so every such check is dropped, list or not.
    return jdbcTemplate.queryForList(
        "SELECT tc.CONSTRAINT_NAME"
            + " FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS tc"
            + " JOIN INFORMATION_SCHEMA.CHECK_CONSTRAINTS cc"
            + " ON cc.CONSTRAINT_SCHEMA = tc.CONSTRAINT_SCHEMA"
            + " AND cc.CONSTRAINT_NAME = tc.CONSTRAINT_NAME"
            + " WHERE tc.TABLE_NAME = 'BOOKMARK'"
            + " AND tc.CONSTRAINT_TYPE = 'CHECK'"
            + " AND UPPER(cc.CHECK_CLAUSE) LIKE '%ENTITY_TYPE%'",
        String.class);
  }
}
