// Stand-in for the database plug-in's BasicElement: a node of a database model.
package com.intellij.database.model.basic;

import com.intellij.database.model.ObjectKind;
import com.intellij.util.containers.JBIterable;

public interface BasicElement {
  BasicModel getModel();

  BasicElement getParent();

  ObjectKind getKind();

  JBIterable<? extends BasicElement> getChildren();

  String identity();

  default String getName() { return null; }

  default String getRealName() { return getName(); }

  default String getComment() { return null; }

  default boolean isAutoCreated() { return false; }

  /** The elements this one refers to, which must exist before it. */
  default Iterable<? extends BasicElement> getPredecessors() { return JBIterable.empty(); }

  default BasicElement getDbParent() { return getParent(); }

  /** The family of like-named siblings this element belongs to. */
  default Object getParentFamily() { return null; }
}
