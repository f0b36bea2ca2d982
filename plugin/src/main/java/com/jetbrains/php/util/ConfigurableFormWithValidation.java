package com.jetbrains.php.util;

import com.intellij.openapi.options.ConfigurationException;

import javax.swing.JComponent;

/**
 * The form of a settings page: its component, and the modified/apply/reset cycle, with a check
 * the page runs before it applies.
 */
public interface ConfigurableFormWithValidation {
  JComponent getComponent();

  boolean isModified();

  void apply();

  void reset();

  /** Fails with the message to show when the entered values can't be applied. */
  void validate() throws ConfigurationException;
}
