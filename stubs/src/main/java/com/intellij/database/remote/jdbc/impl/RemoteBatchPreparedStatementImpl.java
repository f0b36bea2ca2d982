// Stand-in for the database plug-in's RemoteBatchPreparedStatementImpl: holds how batch inserts are to be run.
package com.intellij.database.remote.jdbc.impl;

import com.intellij.database.remote.jdbc.ColumnInfo;
import org.jetbrains.dekaf.Rdbms;

import java.util.List;

public final class RemoteBatchPreparedStatementImpl {
  private RemoteBatchPreparedStatementImpl() {
  }

  public static final class Configuration {
    public final Rdbms rdbms;
    public final String statement;
    public final String oneLineStatement;
    public final String lockQuery;
    public final List<ColumnInfo> columns;
    public final boolean transactions;
    public final boolean savepoints;
    public final boolean batches;
    public final int linesPerStatement;

    public Configuration(Rdbms rdbms, String statement, String oneLineStatement, String lockQuery, List<ColumnInfo> columns,
                         boolean transactions, boolean savepoints, boolean batches, int linesPerStatement) {
      this.rdbms = rdbms;
      this.statement = statement;
      this.oneLineStatement = oneLineStatement;
      this.lockQuery = lockQuery;
      this.columns = columns;
      this.transactions = transactions;
      this.savepoints = savepoints;
      this.batches = batches;
      this.linesPerStatement = linesPerStatement;
    }
  }
}
