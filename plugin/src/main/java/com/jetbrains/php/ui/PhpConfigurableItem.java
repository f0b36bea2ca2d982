/*
 * Abstract settings page whose optional top-right component defaults to none. Subclasses override
 * createTopRightComponent to supply one.
 */
package com.jetbrains.php.ui;

import com.intellij.openapi.options.Configurable;

import javax.swing.JComponent;

public abstract class PhpConfigurableItem implements Configurable {
  protected JComponent createTopRightComponent() {
    return null;
  }
}
