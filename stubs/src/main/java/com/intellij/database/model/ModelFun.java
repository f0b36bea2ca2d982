// Stand-in for the database plug-in's ModelFun: small queries over a database model.
package com.intellij.database.model;

import com.intellij.database.model.basic.BasicDatabase;
import com.intellij.database.model.basic.BasicElement;
import com.intellij.database.model.basic.BasicSchema;

public final class ModelFun {
  private ModelFun() {
  }

  public static BasicSchema getCurrentSchema(BasicDatabase database) {
    for (BasicElement e : database.getChildren()) {
      if (e instanceof BasicSchema && ((BasicSchema)e).isCurrent()) return (BasicSchema)e;
    }
    return null;
  }
}
