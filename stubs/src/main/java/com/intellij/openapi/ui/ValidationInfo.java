// Stand-in for the IDE platform's ValidationInfo: a problem that a settings form reports, and the
// component it concerns.
package com.intellij.openapi.ui;

import javax.swing.JComponent;

public class ValidationInfo {
  public final String message;
  public final JComponent component;

  public ValidationInfo() {
    this("", null);
  }

  public ValidationInfo(String message) {
    this(message, null);
  }

  public ValidationInfo(String message, JComponent component) {
    this.message = message;
    this.component = component;
  }
}
