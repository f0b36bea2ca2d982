// Stand-in for the database plug-in's JdbcUrlParserUtil: picks the URL template that fits a URL.
package com.intellij.database.dataSource.url;

import java.util.List;

public final class JdbcUrlParserUtil {
  private JdbcUrlParserUtil() {
  }

  public static StatelessJdbcUrlParser select(List<StatelessJdbcUrlParser> parsers, String url) {
    for (StatelessJdbcUrlParser p : parsers) {
      if (p.accepts(url)) return p;
    }
    return null;
  }
}
