// Stand-in for the database plug-in's KeywordHelper: the reserved words of a dialect.
package com.intellij.database.dialects;

public class KeywordHelper {
  public static class MysqlKeywords extends KeywordHelper {
  }

  public static class PostgresKeywords extends KeywordHelper {
  }
}
