// Stand-in for the database plug-in's DatabaseFamilyId: the kind of server a connection goes to, told from its driver and URL.
package com.intellij.database;

import com.intellij.database.model.RawConnectionConfig;

import java.util.Locale;

public enum DatabaseFamilyId {
  /**
   * This stub knows only these families; the database plug-in's enum lists many more kinds of
   * server.
   */
  UNKNOWN, MYSQL, POSTGRES, SQLITE, ORACLE, MSSQL, H2, REDSHIFT;

  public static DatabaseFamilyId forDataSource(RawConnectionConfig config) {
    return forConnection(config);
  }

  public static DatabaseFamilyId forConnection(RawConnectionConfig config) {
    String text = ((config.getUrl() == null ? "" : config.getUrl()) + " " +
                   (config.getDriverClass() == null ? "" : config.getDriverClass())).toLowerCase(Locale.ROOT);
    if (text.contains("mysql") || text.contains("mariadb")) return MYSQL;
    if (text.contains("redshift")) return REDSHIFT;
    if (text.contains("postgresql")) return POSTGRES;
    if (text.contains("sqlite")) return SQLITE;
    if (text.contains("oracle")) return ORACLE;
    if (text.contains("sqlserver")) return MSSQL;
    if (text.contains(":h2:")) return H2;
    return UNKNOWN;
  }

  public boolean isMysql() {
    return this == MYSQL;
  }
}
