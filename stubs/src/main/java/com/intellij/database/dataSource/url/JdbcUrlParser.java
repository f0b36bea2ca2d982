// Stand-in for the database plug-in's JdbcUrlParser: reads the parts of one JDBC URL.
package com.intellij.database.dataSource.url;

public interface JdbcUrlParser {
  void setUrlText(String url);

  boolean isValid();

  String getParameter(String name);
}
