// Stand-in for the database plug-in's DataAuditor: told what happens to data requests, such as errors.
package com.intellij.database.datagrid;

public interface DataAuditor {
  void error(DataRequest.Context context, String message, Throwable error);

  class Adapter implements DataAuditor {
    @Override
    public void error(DataRequest.Context context, String message, Throwable error) {
    }
  }
}
