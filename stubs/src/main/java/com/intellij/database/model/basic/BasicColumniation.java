// Stand-in for the database plug-in's BasicColumniation: an element over a list of its table's columns (key, index, check).
package com.intellij.database.model.basic;

import java.util.List;

public interface BasicColumniation extends BasicMinorObject {
  default List<String> getColNames() { return List.of(); }

  default BasicLikeTable getLikeTable() { return getParent() instanceof BasicLikeTable ? (BasicLikeTable)getParent() : null; }

  default BasicTable getTable() { return getParent() instanceof BasicTable ? (BasicTable)getParent() : null; }

  default String getTableName() { BasicLikeTable t = getLikeTable(); return t == null ? null : t.getName(); }
}
