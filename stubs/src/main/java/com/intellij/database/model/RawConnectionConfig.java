// Stand-in for the database plug-in's RawConnectionConfig: the driver, URL and extra properties of a connection.
package com.intellij.database.model;

import java.util.Map;

public interface RawConnectionConfig {
  String getDriverClass();

  String getUrl();

  Map<String, String> getAdditionalJdbcProperties();
}
