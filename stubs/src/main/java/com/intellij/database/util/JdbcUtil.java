// Stand-in for the database plug-in's JdbcUtil: closes JDBC statements quietly.
package com.intellij.database.util;

import java.sql.Statement;

public final class JdbcUtil {
  private JdbcUtil() {
  }

  public static void closeStatementSafe(Statement statement) {
    try {
      if (statement != null) statement.close();
    }
    catch (Exception ignored) {
    }
  }
}
