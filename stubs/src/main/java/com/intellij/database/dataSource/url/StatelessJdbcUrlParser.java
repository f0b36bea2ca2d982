// Stand-in for the database plug-in's StatelessJdbcUrlParser: a URL template a driver accepts.
package com.intellij.database.dataSource.url;

public interface StatelessJdbcUrlParser {
  boolean accepts(String url);

  JdbcUrlParser createStatefull();
}
