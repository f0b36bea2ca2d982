// Stand-in for the database plug-in's SQLUtil: column type names (the column's own SQL type, else the JDBC type's name)
// and quiet closing of JDBC objects.
package com.intellij.javaee.dataSource;

import com.intellij.persistence.database.DatabaseTypedElementInfo;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.Statement;
import java.sql.Types;
import java.util.Locale;

public final class SQLUtil {
  private SQLUtil() {
  }

  public static String getJdbcTypeName(DatabaseTypedElementInfo element) {
    String sqlType = element.getSqlType();
    if (sqlType != null && !sqlType.isEmpty()) return sqlType;
    // With no SQL type, this gives the lower-cased name of the java.sql.Types constant equal to
    // the JDBC type (12 gives "varchar"); with no match, the null or empty SQL type is returned.
    for (Field f : Types.class.getFields()) {
      try {
        if (f.getInt(null) == element.getJdbcType()) return f.getName().toLowerCase(Locale.ENGLISH);
      }
      catch (IllegalAccessException ignored) {
      }
    }
    return sqlType;
  }

  public static String getJdbcTypeName(DatabaseTypedElementInfo element, boolean withSize) {
    String name = getJdbcTypeName(element);
    return withSize && element.getLength() > 0 ? name + "(" + element.getLength() + ")" : name;
  }

  public static void closeConnectionSafe(Connection connection) {
    try {
      if (connection != null) connection.close();
    }
    catch (Exception ignored) {
    }
  }

  public static void closeStatementSafe(Statement statement) {
    try {
      if (statement != null) statement.close();
    }
    catch (Exception ignored) {
    }
  }
}
