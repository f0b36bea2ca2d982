// Stand-in for the database plug-in's DatabaseConnection: an open JDBC connection of a data source.
package com.intellij.database.dataSource;

import com.intellij.database.remote.jdbc.impl.RemoteBatchPreparedStatement;
import com.intellij.database.remote.jdbc.impl.RemoteBatchPreparedStatementImpl;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;

public interface DatabaseConnection {
  Statement createStatement() throws SQLException;

  DatabaseMetaData getMetaData() throws SQLException;

  void setAutoCommit(boolean autoCommit) throws SQLException;

  RemoteBatchPreparedStatement prepareBatchStatement(RemoteBatchPreparedStatementImpl.Configuration configuration) throws SQLException;
}
