/*
 * Builds one left-aligned row of text labels and clickable links for debugger setup hints, with
 * 3-pixel horizontal and 1-pixel vertical gaps. Pieces appear in the order the add methods are
 * called, so callers compose a sentence by alternating labels and links.
 */
package com.jetbrains.php.debug;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.help.HelpManager;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.labels.ActionLink;

import java.awt.FlowLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDebugConfigInstruction extends JPanel {
  public PhpDebugConfigInstruction() {
    super(new FlowLayout(FlowLayout.LEFT, 3, 1));
  }

  public PhpDebugConfigInstruction(@NotNull @Nls String text) {
    this();
    addLabel(text);
  }

  public void addAction(@NotNull @Nls String text, @NotNull AnAction action) {
    addChild(new ActionLink(text, action));
  }

  public void addAction(@NotNull ActionLink link) {
    addChild(link);
  }

  public void addLabel(@NotNull @Nls String text) {
    addChild(new JBLabel(text));
  }

  public void addHelpLink(@NotNull @Nls String text, @Nullable String helpId) {
    // Clicking the link opens the IDE help topic named by helpId, which is passed through as given
    // even when null.
    addChild(new ActionLink(text, new AnAction() {
      @Override
      public void actionPerformed(@NotNull AnActionEvent e) {
        HelpManager.getInstance().invokeHelp(helpId);
      }
    }));
  }

  private void addChild(@NotNull JComponent component) {
    add(component);
  }
}
