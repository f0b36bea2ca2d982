// Stand-in for the IDE platform's ComponentContainer: something that owns a Swing component, such as a console.
package com.intellij.openapi.ui;

import com.intellij.openapi.Disposable;

import javax.swing.JComponent;

public interface ComponentContainer extends Disposable {
  JComponent getComponent();

  JComponent getPreferredFocusableComponent();
}
