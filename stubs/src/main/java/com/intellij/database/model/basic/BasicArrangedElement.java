// Stand-in for the database plug-in's BasicArrangedElement: an element with a position among its siblings.
package com.intellij.database.model.basic;

public interface BasicArrangedElement extends BasicNamedElement {
  short getPosition();
}
