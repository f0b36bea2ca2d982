// Stand-in for the database plug-in's OraCollectionType: a collection type of Oracle in a database model.
package com.intellij.database.model.oracle;

import com.intellij.database.model.DataType;
import com.intellij.database.model.basic.BasicSchemaObject;

public interface OraCollectionType extends BasicSchemaObject {
  default int getUpperBound() { return 0; }

  default DataType getElementType() { return null; }

  default boolean isArray() { return false; }
}
