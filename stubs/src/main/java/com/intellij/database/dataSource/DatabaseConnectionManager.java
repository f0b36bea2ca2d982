// Stand-in for the database plug-in's DatabaseConnectionManager: the URL a connection really uses; without tunnels it is the configured one.
package com.intellij.database.dataSource;

import com.intellij.database.console.JdbcDriverManager;
import com.intellij.database.model.RawConnectionConfig;

public final class DatabaseConnectionManager {
  private DatabaseConnectionManager() {
  }

  public static String getEffectiveUrl(RawConnectionConfig config, JdbcDriverManager driverManager) {
    return config.getUrl();
  }
}
