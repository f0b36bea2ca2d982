// Stand-in for the database plug-in's BasicLikeColumn: a column-like element with a data type.
package com.intellij.database.model.basic;

import com.intellij.database.model.DataType;

public interface BasicLikeColumn extends BasicNamedElement {
  DataType getDataType();

  default BasicLikeTable getLikeTable() { return getParent() instanceof BasicLikeTable ? (BasicLikeTable)getParent() : null; }

  default String getDefaultExpression() { return null; }

  default boolean isNotNull() { return false; }
}
