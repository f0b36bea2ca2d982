// Stand-in for the database plug-in's BasicSynonym: a synonym of another object.
package com.intellij.database.model.basic;

public interface BasicSynonym extends BasicSchemaObject {
  default BasicElement getTargetObject() { return null; }

  default String getTargetObjectName() { return null; }

  default String getTargetSchemaName() { return null; }
}
