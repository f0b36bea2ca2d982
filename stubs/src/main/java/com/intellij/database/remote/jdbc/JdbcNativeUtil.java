// Stand-in for the database plug-in's JdbcNativeUtil: closes remote statements quietly.
package com.intellij.database.remote.jdbc;

import com.intellij.database.remote.jdbc.impl.RemoteBatchPreparedStatement;

public final class JdbcNativeUtil {
  private JdbcNativeUtil() {
  }

  public static void closeRemoteStatementSafe(RemoteBatchPreparedStatement statement) {
    try {
      if (statement != null) statement.close();
    }
    catch (Exception ignored) {
    }
  }
}
