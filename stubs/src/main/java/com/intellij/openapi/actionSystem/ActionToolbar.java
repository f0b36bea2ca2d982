// Stand-in for the IDE platform's ActionToolbar: a toolbar of a group's actions.
package com.intellij.openapi.actionSystem;

import javax.swing.JComponent;

public interface ActionToolbar {
  JComponent getComponent();
}
