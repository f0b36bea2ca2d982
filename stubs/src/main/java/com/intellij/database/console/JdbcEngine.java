// Stand-in for the database plug-in's JdbcEngine: describes the columns of a result set.
package com.intellij.database.console;

import com.intellij.database.datagrid.mutating.ColumnDescriptor;
import com.intellij.database.dialects.DatabaseDialectEx;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class JdbcEngine implements com.intellij.database.datagrid.DataProducer, com.intellij.openapi.Disposable {
  private final com.intellij.database.dataSource.AbstractDataSource myDataSource;

  /** The stand-in connects to nothing: requests end at once, successfully. */
  public JdbcEngine(com.intellij.openapi.project.Project project, com.intellij.database.DataBus bus,
                    com.intellij.database.dataSource.AbstractDataSource dataSource, Object runConfiguration, boolean editable) {
    myDataSource = dataSource;
  }

  @Override
  public void processRequest(com.intellij.database.datagrid.DataRequest request) {
    // The result is always null here because this stub runs no query; the plug-in's engine runs
    // the request against the database and reports its rows or its error.
    request.getPromise().setResult(null);
  }

  @Override
  public void dispose() {
  }

  /**
   * This stub ignores the dialect, and each descriptor it builds holds only the column label and
   * the JDBC type code, whereas the plug-in's engine uses the dialect to describe columns.
   */
  public static ColumnDescriptor[] getColumnDescriptors(ResultSet resultSet, DatabaseDialectEx dialect) throws SQLException {
    ResultSetMetaData metaData = resultSet.getMetaData();
    ColumnDescriptor[] result = new ColumnDescriptor[metaData.getColumnCount()];
    for (int i = 0; i < result.length; i++) {
      String name = metaData.getColumnLabel(i + 1);
      int type = metaData.getColumnType(i + 1);
      result[i] = new ColumnDescriptor() {
        public String getName() {
          return name;
        }

        public int getType() {
          return type;
        }
      };
    }
    return result;
  }
}
