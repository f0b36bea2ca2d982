// Stand-in for the IDE platform's CodeStyleAbstractConfigurable: a code style settings page over a panel it creates (on a copy of
// the settings), shown from and applied to the settings.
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

  /** The panel's component. */
  @Override
  public JComponent createComponent() {
    return getPanel().getPanel();
  }

  /** Whether the panel differs from the settings. */
  @Override
  public boolean isModified() {
    return myPanel != null && myPanel.isModified(mySettings);
  }

  /** Writes the panel into the settings. */
  @Override
  public void apply() {
    if (myPanel != null) myPanel.apply(mySettings);
  }

  /** Shows the settings in the panel. */
  @Override
  public void reset() {
    if (myPanel != null) myPanel.reset(mySettings);
  }
}
