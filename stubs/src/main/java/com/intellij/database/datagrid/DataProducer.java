// Stand-in for the database plug-in's DataProducer: runs data requests (queries, schema switches) against a data source.
package com.intellij.database.datagrid;

public interface DataProducer {
  void processRequest(DataRequest request);
}
