// Stand-in for the database plug-in's PostgresDialectHelper: pieces of the catalog queries that read routine signatures, and the
// routine signature written back from their rows.
package com.intellij.database.vendors.postgres;

import com.intellij.database.dataSource.DatabaseConnection;
import com.intellij.database.model.DasTable;
import com.intellij.database.util.DdlBuilder;

import java.sql.ResultSet;
import java.sql.SQLException;

public final class PostgresDialectHelper {
  private PostgresDialectHelper() {
  }

  /** The text as a quoted SQL string. */
  public static String str(String text) {
    return text == null ? "NULL" : "'" + text.replace("'", "''") + "'";
  }

  /** The name of the type joined as {@code alias}, selected as {@code name}. */
  public static String typeArg(String alias, String name, String column, boolean pre81) {
    return "       " + alias + ".typname AS " + name;
  }

  public static String joinType(String alias, String column, boolean pre81) {
    return "  LEFT JOIN pg_type " + alias + " ON " + alias + ".oid=" + column;
  }

  /** The argument names and the type names of the first {@code limit} argument slots, each followed by a comma. */
  public static String select(int limit, boolean pre81) {
    StringBuilder sb = new StringBuilder("       proargnames,");
    for (int i = 0; i < limit; i++) sb.append(" t").append(i).append(".typname AS argtype").append(i).append(',');
    return sb.toString();
  }

  public static String join(int limit, boolean pre81) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < limit; i++) {
      sb.append("  LEFT JOIN pg_type t").append(i).append(" ON t").append(i).append(".oid=proargtypes[").append(i).append("]\n");
    }
    return sb.toString();
  }

  /** The table's definition as the server would write it; the stand-in reads no catalog. */
  public static String getTableDefinition(DasTable table, DatabaseConnection connection) {
    return "";
  }

  /** Writes a routine's arguments and return type from a row of the query above. */
  public static class SignatureBuilder {
    private final ResultSet myRow;

    public SignatureBuilder(boolean pre81, ResultSet row) {
      myRow = row;
    }

    public void buildArguments(DdlBuilder builder) throws SQLException {
      int count = myRow.getInt("pronargs");
      java.sql.Array namesArray = myRow.getArray("proargnames");
      Object[] names = namesArray == null ? new Object[0] : (Object[])namesArray.getArray();
      for (int i = 0; i < count; i++) {
        if (i > 0) builder.symbol(",").space();
        if (i < names.length && names[i] != null && !names[i].toString().isEmpty()) builder.identifier(names[i].toString()).space();
        builder.type(myRow.getString("argtype" + i));
      }
    }

    public void buildReturn(DdlBuilder builder) throws SQLException {
      if (myRow.getBoolean("proretset")) builder.keyword("SETOF").space();
      builder.type(myRow.getString("rettype"));
    }
  }
}
