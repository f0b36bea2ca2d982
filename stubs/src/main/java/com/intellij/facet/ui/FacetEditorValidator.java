// Stand-in for the IDE platform's FacetEditorValidator: one check of a settings editor's input.
package com.intellij.facet.ui;

import org.jetbrains.annotations.NotNull;

public abstract class FacetEditorValidator {
  public abstract @NotNull ValidationResult check();
}
