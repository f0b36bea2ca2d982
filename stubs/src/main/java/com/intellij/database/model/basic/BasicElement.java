// Stand-in for the database plug-in's BasicElement: a node of a database model.
package com.intellij.database.model.basic;

import com.intellij.database.model.ObjectKind;

import java.util.List;

public interface BasicElement {
  BasicModel getModel();

  BasicElement getParent();

  ObjectKind getKind();

  List<? extends BasicElement> getChildren();

  String identity();
}
