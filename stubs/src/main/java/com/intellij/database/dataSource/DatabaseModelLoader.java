// Stand-in for the database plug-in's DatabaseModelLoader: keeps the introspection scope when a new model arrives.
package com.intellij.database.dataSource;

import com.intellij.database.introspection.IntrospectionScope;
import com.intellij.database.model.basic.BasicModel;

public final class DatabaseModelLoader {
  private DatabaseModelLoader() {
  }

  public static IntrospectionScope updateIntrospectionScope(BasicModel model, IntrospectionScope scope, boolean keepExisting) {
    return scope;
  }
}
