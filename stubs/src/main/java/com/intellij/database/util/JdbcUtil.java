// Stand-in for the database plug-in's JdbcUtil: closes JDBC statements quietly.
package com.intellij.database.util;

import java.sql.Statement;

public final class JdbcUtil {
  private JdbcUtil() {
  }

  public static void closeResultSetSafe(java.sql.ResultSet resultSet) {
    try {
      if (resultSet != null) resultSet.close();
    }
    catch (Exception ignored) {
    }
  }

  /** The JDBC name of the type: its specification up to the size in parentheses. */
  public static String getJdbcTypeName(com.intellij.database.model.DataType dataType, boolean withSize) {
    String spec = dataType.getSpecification();
    int paren = spec == null ? -1 : spec.indexOf('(');
    return withSize || paren < 0 ? spec : spec.substring(0, paren).trim();
  }

  public static void closeStatementSafe(Statement statement) {
    try {
      if (statement != null) statement.close();
    }
    catch (Exception ignored) {
    }
  }
}
