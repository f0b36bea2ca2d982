// Stand-in for the IDE platform's FacetValidatorsManager: runs the registered checks of a settings editor.
package com.intellij.facet.ui;

import javax.swing.JComponent;

public interface FacetValidatorsManager {
  void registerValidator(FacetEditorValidator validator, JComponent... componentsToWatch);

  void validate();
}
