// Stand-in for the IDE platform's CodeStyleAbstractConfigurable: a code style settings page over a panel it creates.
package com.intellij.application.options;

import com.intellij.psi.codeStyle.CodeStyleConfigurable;
import com.intellij.psi.codeStyle.CodeStyleSettings;

import javax.swing.JComponent;

public abstract class CodeStyleAbstractConfigurable implements CodeStyleConfigurable {
  private final CodeStyleSettings mySettings;
  private final CodeStyleSettings myCloneSettings;
  private final String myDisplayName;
  private CodeStyleAbstractPanel myPanel;

  public CodeStyleAbstractConfigurable(CodeStyleSettings settings, CodeStyleSettings cloneSettings, String displayName) {
    mySettings = settings;
    myCloneSettings = cloneSettings;
    myDisplayName = displayName;
  }

  protected abstract CodeStyleAbstractPanel createPanel(CodeStyleSettings settings);

  public CodeStyleSettings getCurrentSettings() {
    return mySettings;
  }

  @Override
  public String getDisplayName() {
    return myDisplayName;
  }

  public String getHelpTopic() {
    return null;
  }

  /** The panel over the settings copy, created on first use. */
  public CodeStyleAbstractPanel getPanel() {
    if (myPanel == null) myPanel = createPanel(myCloneSettings);
    return myPanel;
  }

  /** Creates the panel over the settings copy; the stand-in shows no component. */
  @Override
  public JComponent createComponent() {
    getPanel();
    return null;
  }

  @Override
  public boolean isModified() {
    return false;
  }

  @Override
  public void apply() {
  }
}
