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

  public Connection getConnection(Project project) throws SQLException {
    return DriverManager.getConnection(myUrl, myUsername, myPassword);
  }

  public java.util.Properties getConnectionProperties() {
    java.util.Properties properties = new java.util.Properties();
    if (myUsername != null) properties.setProperty("user", myUsername);
    if (myPassword != null) properties.setProperty("password", myPassword);
    return properties;
  }

  public void releaseConnection(Project project, Connection connection) {
    try {
      connection.close();
    }
    catch (SQLException ignored) {
    }
  }
}
