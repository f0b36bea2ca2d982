// Stand-in for the IDE platform's MessageType: the kind of a balloon message.
package com.intellij.openapi.ui;

public enum MessageType {
  INFO, WARNING, ERROR;

  /** The icon of messages of this kind; none here. */
  public javax.swing.Icon getDefaultIcon() {
    return null;
  }

  public java.awt.Color getPopupBackground() {
    return this == ERROR ? new java.awt.Color(0xF7E2E2) : this == WARNING ? new java.awt.Color(0xF9F4DE) : new java.awt.Color(0xE4F1FB);
  }
}
