// Stand-in for the database plug-in's ImportTarget: where imported lines go.
package com.intellij.database.dbimport;

import com.intellij.database.remote.dbimport.BatchRecords;
import com.intellij.database.remote.dbimport.ErrorRecord;

import java.util.List;

public interface ImportTarget {
  void beforeImportStart(ImportInfo info) throws Exception;

  void afterImportEnd(ImportInfo info);

  List<ErrorRecord> importBatch(ImportInfo info, BatchRecords records) throws Exception;

  Long getInsertedRows() throws Exception;
}
