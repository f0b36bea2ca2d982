package com.jetbrains.php.testFramework.ui;

import com.jetbrains.php.testFramework.PhpTestFrameworkConfiguration;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/**
 * An extra part of a test framework's settings form (e.g. the detected version, PhpSpec's prefixes),
 * edited like a configurable against the framework configuration.
 */
public interface PhpTestAdditionalInfoComponent {
  @NotNull JComponent getComponent();

  boolean isModified(@NotNull PhpTestFrameworkConfiguration state);

  void apply(@NotNull PhpTestFrameworkConfiguration state);

  void reset(@NotNull PhpTestFrameworkConfiguration state);

  default void disposeUIResources() {
  }
}
