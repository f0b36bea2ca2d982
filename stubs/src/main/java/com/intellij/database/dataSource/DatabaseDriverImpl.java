// Stand-in for the database plug-in's DatabaseDriverImpl: a driver definition kept in memory.
package com.intellij.database.dataSource;

import com.intellij.database.dataSource.url.StatelessJdbcUrlParser;
import com.intellij.util.ui.classpath.SimpleClasspathElement;

import javax.swing.Icon;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseDriverImpl implements DatabaseDriver {
  private final String myId;
  private final String myName;
  private final String myDriverClass;
  private final Map<String, String> myProperties = new LinkedHashMap<>();
  private final List<SimpleClasspathElement> myClasspath = new ArrayList<>();

  public DatabaseDriverImpl(String id, String name, String driverClass) {
    myId = id;
    myName = name;
    myDriverClass = driverClass;
  }

  public DatabaseDriverImpl copy(String name, boolean sameId) {
    DatabaseDriverImpl copy = new DatabaseDriverImpl(sameId ? myId : name, name, myDriverClass);
    copy.myProperties.putAll(myProperties);
    copy.myClasspath.addAll(myClasspath);
    return copy;
  }

  public void setAdditionalClasspathElements(List<SimpleClasspathElement> elements) {
    myClasspath.clear();
    myClasspath.addAll(elements);
  }

  public String getId() { return myId; }
  public String getName() { return myName; }
  public String getDriverClass() { return myDriverClass; }
  public Map<String, String> getDriverProperties() { return myProperties; }
  public List<SimpleClasspathElement> getClasspathElements() { return myClasspath; }
  /**
   * These four methods return fixed values in this stub: no URL parsers, no dialect, no icon, and
   * every option at its default. The plug-in's driver takes these from its definition and
   * settings.
   */
  public List<StatelessJdbcUrlParser> getJDBCUrlParsers() { return List.of(); }
  public String getSqlDialect() { return null; }
  public Icon getIcon(int flags) { return null; }
  public <T> T getOption(Option<T> option) { return option.defaultValue; }
}
