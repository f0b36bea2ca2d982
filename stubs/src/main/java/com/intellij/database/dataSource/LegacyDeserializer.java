// Stand-in for the database plug-in's LegacyDeserializer: reads models stored in the old format; the stand-in cannot, and gives none.
package com.intellij.database.dataSource;

import com.intellij.database.dataSource.srcStorage.DbSrcModelStorage;
import com.intellij.database.dialects.DatabaseDialectEx;
import com.intellij.database.introspection.IntrospectionScope;
import com.intellij.database.model.basic.BasicModModel;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

public final class LegacyDeserializer {
  private LegacyDeserializer() {
  }

  public static BasicModModel deserialize(HierarchicalStreamReader reader, DbSrcModelStorage.Factory factory, DatabaseDialectEx dialect,
                                          IntrospectionScope introspectionScope, IntrospectionScope resolveScope) {
    return null;
  }
}
