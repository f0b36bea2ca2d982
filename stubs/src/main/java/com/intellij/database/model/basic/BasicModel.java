// Stand-in for the database plug-in's BasicModel: a database model with its root and server kind.
package com.intellij.database.model.basic;

import org.jetbrains.dekaf.Rdbms;

public interface BasicModel {
  Rdbms getRdbms();

  BasicRoot getRoot();
}
