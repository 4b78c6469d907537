package com.dortafen.kafkador.util;

import com.dortafen.kafkador.exception.KsqlStatementException;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checking KSQL statements before they reach ksqlDB. Enough is understood here to refuse
 * the wrong statement type, another source, or several statements in the submitted text.
 *
 * <p>The checks are on the shape of the statement only.
 */
public final class KsqlStatements {

  /** The kinds of source a statement can create or replace. */
  public enum SourceType {
    STREAM, TABLE
  }

  // An identifier as KSQL has it: either a letter or underscore then letters, digits,
  // underscores or @, or anything surrounded by backquotes.
  private static final String IDENTIFIER = "(`[^`]+`|[A-Za-z_][A-Za-z0-9_@]*)";

  /**
   * The capture groups are: 1 for OR REPLACE, 2 for SOURCE, 3 for the kind, 4 for IF NOT EXISTS,
   * and 5 for the name. The ^ anchor works because comments become spaces, which \s* skips.
   */
  private static final Pattern CREATE = Pattern.compile(
      "^\\s*CREATE\\s+(OR\\s+REPLACE\\s+)?(SOURCE\\s+)?(STREAM|TABLE)\\s+(IF\\s+NOT\\s+EXISTS\\s+)?" + IDENTIFIER,
      Pattern.CASE_INSENSITIVE
  );
  /**
   * The capture groups are: 1 for the kind and 2 for the name.
   */
  private static final Pattern ALTER = Pattern.compile(
      "^\\s*ALTER\\s+(STREAM|TABLE)\\s+" + IDENTIFIER,
      Pattern.CASE_INSENSITIVE
  );

  private KsqlStatements() {
  }

  /**
   * The statement, once it is one statement that creates a source of the type asked for.
   *
   * @param type      the kind of source the statement must create.
   * @param statement the submitted statement.
   * @return the statement, trimmed and ending in one semicolon.
   * @throws KsqlStatementException when the statement creates no source, or a source of
   *                                another type.
   */
  public static String requireCreate(SourceType type, String statement)
      throws KsqlStatementException {
    final String single = requireSingle(statement);
    // Matching runs on the comment-free copy, but the statement is returned as written, the
    // comments within it included.
    final Matcher create = CREATE.matcher(withoutComments(single));
    // The kind is compared without regard to case, so "stream" counts as STREAM.
    if (!create.find() || !create.group(3).equalsIgnoreCase(type.name())) {
      throw new KsqlStatementException("Enter a CREATE " + type + " statement");
    }
    return single;
  }

  /**
   * The statement, once it is one CREATE OR REPLACE or ALTER statement that changes the
   * named source of the type asked for.
   *
   * @param type      the kind of source the statement must change.
   * @param name      the name of the source as shown: upper case unless it was written
   *                  with backquotes.
   * @param statement the submitted statement.
   * @return the statement, trimmed and ending in one semicolon.
   * @throws KsqlStatementException when the statement changes anything other than the
   *                                source named, or nothing at all.
   */
  public static String requireUpdate(SourceType type, String name, String statement)
      throws KsqlStatementException {
    final String single = requireSingle(statement);
    final String code = withoutComments(single);

    // Only CREATE OR REPLACE or ALTER counts as changing an existing source; a CREATE
    // SOURCE STREAM or TABLE matches its kind like a plain one.
    final Matcher create = CREATE.matcher(code);
    final Matcher alter = ALTER.matcher(code);
    final String kind;
    final String identifier;
    // A null group 1 means a plain CREATE. A plain CREATE does not count as changing a source, and
    // ALTER cannot match it, so it is refused.
    if (create.find() && create.group(1) != null) {
      kind = create.group(3);
      identifier = create.group(5);
    } else if (alter.find()) {
      kind = alter.group(1);
      identifier = alter.group(2);
    } else {
      throw new KsqlStatementException(
          "Enter a CREATE OR REPLACE " + type + " or ALTER " + type + " statement"
      );
    }
    if (!kind.equalsIgnoreCase(type.name()) || !sameIdentifier(identifier, name)) {
      throw new KsqlStatementException(
          "The statement must change " + type.name().toLowerCase(Locale.ROOT) + " " + name
      );
    }
    return single;
  }

  /**
   * The name between backquotes, so its case is kept. A blank name, or one containing a
   * backquote, is refused rather than touched up.
   */
  public static String quoteIdentifier(String name) throws KsqlStatementException {
    // A backquote inside the name would end the quoted identifier early.
    if (name == null || name.isBlank() || name.indexOf('`') >= 0) {
      throw new KsqlStatementException("Invalid stream or table name");
    }
    return '`' + name + '`';
  }

  // One statement: trailing semicolons are dropped, and any other semicolon outside a
  // comment or string means more than one statement.
  static String requireSingle(String statement) throws KsqlStatementException {
    // A null statement counts as empty. Repeated trailing semicolons, and the spaces and comments
    // between and after them, are all dropped, so "x ; ; -- note" becomes "x;". They are found on
    // the comment-free copy, whose positions match the statement's.
    final String trimmed = statement == null ? "" : statement.strip();
    String code = withoutComments(trimmed).stripTrailing();
    while (code.endsWith(";")) {
      code = code.substring(0, code.length() - 1).stripTrailing();
    }
    // Text that is only a comment counts as no statement.
    if (code.isBlank()) {
      throw new KsqlStatementException("Enter a statement");
    }
    if (code.indexOf(';') >= 0) {
      throw new KsqlStatementException("Enter one statement at a time");
    }
    return trimmed.substring(0, code.length()) + ";";
  }

  // Backquoted names compare as written; bare ones compare in upper case.
  private static boolean sameIdentifier(String written, String name) {
    // The pattern yields a backquoted name only with both quotes, so dropping the first and last
    // characters leaves the name. For example, `Orders` compares as Orders, while a bare orders
    // compares as ORDERS.
    return written.startsWith("`")
        ? written.substring(1, written.length() - 1).equals(name)
        : written.toUpperCase(Locale.ROOT).equals(name);
  }

  // Comments out, so a semicolon or a statement type written inside one is not taken for
  // the statement's own. The contents of single-quoted strings are blanked out as well;
  // positions are kept.
  static String withoutComments(String sql) {
    final StringBuilder out = new StringBuilder(sql.length());
    int i = 0;
    while (i < sql.length()) {
      final char c = sql.charAt(i);
      // The newline is kept, so the next line still starts on a line of its own.
      if (c == '-' && i + 1 < sql.length() && sql.charAt(i + 1) == '-') {
        while (i < sql.length() && sql.charAt(i) != '\n') {
          out.append(' ');
          i++;
        }
      } else if (c == '/' && i + 1 < sql.length() && sql.charAt(i + 1) == '*') {
        final int end = sql.indexOf("*/", i + 2);
        // An unclosed block comment blanks everything to the end.
        final int stop = end < 0 ? sql.length() : end + 2;
        while (i < stop) {
          out.append(' ');
          i++;
        }
      } else if (c == '\'') {
        // A string runs to its closing quote; a doubled quote is quoted, not the end.
        out.append(c);
        i++;
        while (i < sql.length()) {
          if (sql.charAt(i) != '\'') {
            out.append(' ');
            i++;
          } else if (i + 1 < sql.length() && sql.charAt(i + 1) == '\'') {
            // Blanking two characters keeps the output the same length: 'it''s' becomes a quote,
            // five spaces, and a quote.
            out.append("  ");
            i += 2;
          } else {
            break;
          }
        }
        // An unclosed string gets no closing quote, and its blanked contents still keep the
        // length.
        if (i < sql.length()) {
          out.append('\'');
          i++;
        }
      } else if (c == '`') {
        // A quoted identifier is kept as written: it runs to its closing backquote.
        final int end = sql.indexOf('`', i + 1);
        final int stop = end < 0 ? sql.length() : end + 1;
        out.append(sql, i, stop);
        i = stop;
      } else {
        out.append(c);
        i++;
      }
    }
    return out.toString();
  }
}
