// Stand-in for the IDE platform's ParameterInfo: one parameter of a changed signature, with its index in the old one.
package com.intellij.refactoring.changeSignature;

import org.jetbrains.annotations.Nullable;

public interface ParameterInfo {
  /** The old index of a parameter that the change adds. */
  int NEW_PARAMETER = -1;

  int getOldIndex();

  @Nullable String getDefaultValue();

  default boolean isNew() {
    return getOldIndex() == NEW_PARAMETER;
  }
}
