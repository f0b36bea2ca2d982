// Stand-in for the IDE platform's DumbAwareToggleAction: a toggle action that also runs while indexes are built.
package com.intellij.openapi.project;

import com.intellij.openapi.actionSystem.ToggleAction;

import javax.swing.Icon;

public abstract class DumbAwareToggleAction extends ToggleAction implements DumbAware {
  public DumbAwareToggleAction(String text, String description, Icon icon) {
    super(text, description, icon);
  }

  public DumbAwareToggleAction(java.util.function.Supplier<String> text, java.util.function.Supplier<String> description, Icon icon) {
    super(text, description, icon);
  }
}
