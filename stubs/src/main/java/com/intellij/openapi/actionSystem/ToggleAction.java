// Stand-in for the IDE platform's ToggleAction: an action with an on/off state.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

/**
 * Unlike the platform, toggling never sets the presentation's selected mark.
 */
public abstract class ToggleAction extends AnAction {
  public ToggleAction(String text) {
    super(text);
  }

  public ToggleAction(String text, String description, Icon icon) {
    super(text, description, icon);
  }

  public ToggleAction(java.util.function.Supplier<String> text, java.util.function.Supplier<String> description, Icon icon) {
    super(text, description, icon);
  }

  public abstract boolean isSelected(AnActionEvent e);

  public abstract void setSelected(AnActionEvent e, boolean state);

  @Override
  public final void actionPerformed(AnActionEvent e) {
    setSelected(e, !isSelected(e));
  }
}
