// Stand-in for the database plug-in's model serializer: writes and reads stored models; the stand-in has no model classes, so it writes and builds nothing.
package com.intellij.database.serialization;

import com.intellij.database.dataSource.srcStorage.DbSrcModelStorage;
import com.intellij.database.model.basic.BasicModModel;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

public final class ModelSerializerKt {
  private ModelSerializerKt() {
  }

  /** The stand-in models hold nothing to write. */
  public static void serialize(com.intellij.database.model.DasModel model, com.thoughtworks.xstream.io.HierarchicalStreamWriter writer) {
  }

  public static BasicModModel deserialize(HierarchicalStreamReader reader, DbSrcModelStorage.Factory factory) {
    return null;
  }
}
