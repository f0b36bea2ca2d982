// Stand-in for the database plug-in's DataSource: a named source of database connections.
package com.intellij.javaee.dataSource;

public abstract class DataSource {
  private String myName;

  public String getUniqueId() {
    return getName();
  }

  public String getName() {
    return myName;
  }

  public void setName(String name) {
    myName = name;
  }

  /** Double quotes, with embedded quotes doubled, as standard SQL writes a delimited identifier. */
  public String quoteIdentifier(String identifier) {
    return '"' + identifier.replace("\"", "\"\"") + '"';
  }
}
