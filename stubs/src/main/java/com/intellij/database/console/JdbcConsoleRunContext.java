// Stand-in for the database plug-in's JdbcConsoleRunContext: adds SSL and Windows sign-in properties; the stand-in adds none.
package com.intellij.database.console;

import com.intellij.database.model.RawConnectionConfig;

import java.util.Properties;

public final class JdbcConsoleRunContext {
  private JdbcConsoleRunContext() {
  }

  public static void addSslAndWinAuthProperties(RawConnectionConfig config, Properties properties) {
  }
}
