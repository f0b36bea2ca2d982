// Stand-in for the IDE platform's Separator: the line between groups of actions in a menu or toolbar.
package com.intellij.openapi.actionSystem;

public final class Separator extends AnAction {
  private static final Separator INSTANCE = new Separator();

  public static Separator getInstance() {
    return INSTANCE;
  }

  public static Separator create() {
    return INSTANCE;
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
  }
}
