// Stand-in for the database plug-in's DatabaseProcedureInfo: a stored procedure and its signatures.
package com.intellij.persistence.database;

import java.util.List;

public interface DatabaseProcedureInfo extends DatabaseElementInfo {
  interface Prototype {
    DatabaseTypedElementInfo getReturnType();

    List<? extends DatabaseParameterInfo> getParameters();
  }

  List<? extends Prototype> getPrototypes();

  String getPackage();
}
