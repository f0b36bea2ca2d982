// Stand-in for the database plug-in's ColumnInfo: the JDBC type of a column a statement binds.
package com.intellij.database.remote.jdbc;

public final class ColumnInfo {
  public final String name;
  public final int jdbcType;

  public ColumnInfo(String name, int jdbcType) {
    this.name = name;
    this.jdbcType = jdbcType;
  }
}
