// Stand-in for the database plug-in's BasicNamedElement: a model element with a name.
package com.intellij.database.model.basic;

public interface BasicNamedElement extends BasicElement {
  String getName();

  String getRealName();
}
