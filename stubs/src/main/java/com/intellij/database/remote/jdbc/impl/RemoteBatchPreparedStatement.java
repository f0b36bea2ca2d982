// Stand-in for the database plug-in's RemoteBatchPreparedStatement: inserts imported lines in batches.
package com.intellij.database.remote.jdbc.impl;

import com.intellij.database.remote.dbimport.BatchRecords;
import com.intellij.database.remote.dbimport.ErrorRecord;

import java.rmi.RemoteException;
import java.util.List;

public interface RemoteBatchPreparedStatement {
  List<ErrorRecord> addBatch(BatchRecords records, String lastSql) throws RemoteException;

  Long getInsertedLinesCount() throws RemoteException;

  void close() throws RemoteException;
}
