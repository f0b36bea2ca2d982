package com.jetbrains.php.config;

import com.intellij.openapi.Disposable;
import com.jetbrains.php.config.interpreters.PhpInterpreterComboBox;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/**
 * Provides the interpreter combo box and its panel.
 *
 * @see PhpInterpreterConfigurationForm
 */
public interface PhpInterpreterProviderForm extends Disposable {
  /**
   * The configuration form calls setProject and reset on this combo and disposes this provider
   * with itself.
   */
  @NotNull
  PhpInterpreterComboBox getInterpreterComboBox();

  @NotNull
  JPanel getMainComponent();
}
