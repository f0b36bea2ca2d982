// Stand-in for the IDE platform's IndentOptionsEditor: the indent part of a code style page (its controls are kept, not shown).
package com.intellij.application.options;

import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class IndentOptionsEditor {
  private final JPanel myPanel = new JPanel();

  protected void addComponents() {
  }

  protected void add(JComponent component) {
    myPanel.add(component);
  }

  public JComponent createPanel() {
    addComponents();
    return myPanel;
  }

  public boolean isModified(CodeStyleSettings settings, CommonCodeStyleSettings.IndentOptions options) {
    return false;
  }

  public void apply(CodeStyleSettings settings, CommonCodeStyleSettings.IndentOptions options) {
  }

  public void reset(CodeStyleSettings settings, CommonCodeStyleSettings.IndentOptions options) {
  }
}
