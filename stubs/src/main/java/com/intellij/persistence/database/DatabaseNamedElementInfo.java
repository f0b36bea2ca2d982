// Stand-in for the database plug-in's DatabaseNamedElementInfo: a named element of the old database model.
package com.intellij.persistence.database;

public interface DatabaseNamedElementInfo {
  String getName();
}
