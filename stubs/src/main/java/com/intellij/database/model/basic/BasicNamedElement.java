// Stand-in for the database plug-in's BasicNamedElement: a model element with a name.
package com.intellij.database.model.basic;

public interface BasicNamedElement extends BasicElement {
  @Override
  String getName();

  @Override
  String getRealName();

  /** A name the server made up (not given by the user). */
  default boolean isNameSurrogate() { return false; }

  /** The name unless the server made it up. */
  default String getNaturalName() { return isNameSurrogate() ? null : getName(); }
}
