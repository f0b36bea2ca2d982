// Stand-in for the database plug-in's TypeHelper: how a dialect names and maps its column types.
package com.intellij.database.dialects;

public class TypeHelper {
  public static class MySQLTypeHelper extends TypeHelper {
  }

  public static class PostgresTypeHelper extends TypeHelper {
  }
}
