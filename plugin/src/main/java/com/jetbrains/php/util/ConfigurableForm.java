package com.jetbrains.php.util;

import javax.swing.JComponent;

/**
 * The form of a settings page: the page shows its component, asks whether the user changed
 * anything, and has the form apply or undo the changes.
 */
public interface ConfigurableForm {
  JComponent getComponent();

  boolean isModified();

  void apply();

  void reset();
}
