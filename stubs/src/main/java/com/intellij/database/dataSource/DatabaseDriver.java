// Stand-in for the database plug-in's DatabaseDriver: a JDBC driver definition: class, properties, class path and options.
package com.intellij.database.dataSource;

import com.intellij.database.dataSource.url.StatelessJdbcUrlParser;
import com.intellij.util.ui.classpath.SimpleClasspathElement;

import javax.swing.Icon;
import java.util.List;
import java.util.Map;

public interface DatabaseDriver {
  enum SchemaControl { AUTOMATIC, MANUAL }

  /** A typed driver option with its default. */
  final class Option<T> {
    public final String name;
    public final T defaultValue;

    public Option(String name, T defaultValue) {
      this.name = name;
      this.defaultValue = defaultValue;
    }
  }

  Option<SchemaControl> OPTION_SCHEMA_CONTROL = new Option<>("schema-control", SchemaControl.AUTOMATIC);

  String getId();

  String getName();

  String getDriverClass();

  Map<String, String> getDriverProperties();

  List<SimpleClasspathElement> getClasspathElements();

  List<StatelessJdbcUrlParser> getJDBCUrlParsers();

  String getSqlDialect();

  Icon getIcon(int flags);

  <T> T getOption(Option<T> option);
}
