// Stand-in for the database plug-in's DasObject: an object of a database model.
package com.intellij.database.model;

public interface DasObject {
  String getName();

  ObjectKind getKind();

  DasObject getDasParent();

  default String getComment() { return null; }
}
