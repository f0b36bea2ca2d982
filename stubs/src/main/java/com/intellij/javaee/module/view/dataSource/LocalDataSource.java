// Stand-in for the database plug-in's LocalDataSource: a JDBC data source given by driver, URL and credentials.
package com.intellij.javaee.module.view.dataSource;

import com.intellij.javaee.dataSource.DataSource;
import com.intellij.openapi.project.Project;
import com.intellij.persistence.database.DatabaseConnectionInfo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class LocalDataSource extends DataSource implements DatabaseConnectionInfo {
  private String myDriverClass;
  private String myUrl;
  private String myUsername;
  private String myPassword;

  @Override
  public String getDriverClass() {
    return myDriverClass;
  }

  public void setDriverClass(String driverClass) {
    myDriverClass = driverClass;
  }

  @Override
  public String getUrl() {
    return myUrl;
  }

  public void setUrl(String url) {
    myUrl = url;
  }

  public String getUsername() {
    return myUsername;
  }

  public void setUsername(String username) {
    myUsername = username;
  }

  public String getPassword() {
    return myPassword;
  }

  public void setPassword(String password) {
    myPassword = password;
  }

  /**
   * Connects through DriverManager alone and never loads myDriverClass or the classpath elements,
   * so only a driver that DriverManager can already see will work; the database plug-in's data
   * source loads its driver from those classpath elements.
   */
  public Connection getConnection(Project project) throws SQLException {
    return DriverManager.getConnection(myUrl, myUsername, myPassword);
  }

  public java.util.Properties getConnectionProperties() {
    java.util.Properties properties = new java.util.Properties();
    if (myUsername != null) properties.setProperty("user", myUsername);
    if (myPassword != null) properties.setProperty("password", myPassword);
    return properties;
  }

  private boolean myGlobal;
  private java.util.List<com.intellij.util.ui.classpath.SimpleClasspathElement> myClasspathElements = new java.util.ArrayList<>();

  /** A separate data source with the same settings. */
  public LocalDataSource copy(Project project, boolean withTables) {
    LocalDataSource copy = new LocalDataSource();
    copy.setName(getName());
    copy.myDriverClass = myDriverClass;
    copy.myUrl = myUrl;
    copy.myUsername = myUsername;
    copy.myPassword = myPassword;
    copy.myGlobal = myGlobal;
    copy.myClasspathElements = new java.util.ArrayList<>(myClasspathElements);
    return copy;
  }

  /** The tables and procedures read from the database; none are read here. */
  public java.util.List<Object> getTables() {
    return java.util.List.of();
  }

  public java.util.List<Object> getProcedures() {
    return java.util.List.of();
  }

  public boolean isGlobal() {
    return myGlobal;
  }

  public void setGlobal(boolean global) {
    myGlobal = global;
  }

  public java.util.List<com.intellij.util.ui.classpath.SimpleClasspathElement> getClasspathElements() {
    return myClasspathElements;
  }

  public void setClasspathElements(java.util.List<com.intellij.util.ui.classpath.SimpleClasspathElement> elements) {
    myClasspathElements = new java.util.ArrayList<>(elements);
  }

  public void releaseConnection(Project project, Connection connection) {
    try {
      connection.close();
    }
    catch (SQLException ignored) {
    }
  }
}
