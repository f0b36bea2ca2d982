// Stand-in for the database plug-in's DatabaseConnectionInfo: the driver class and URL of a connection.
package com.intellij.persistence.database;

public interface DatabaseConnectionInfo {
  String getDriverClass();

  String getUrl();
}
