// Stand-in for the IDE platform's CommenterForm: the commenting options part of a code style page (no controls shown here).
package com.intellij.application.options.codeStyle;

import com.intellij.lang.Language;
import com.intellij.psi.codeStyle.CodeStyleSettings;

import javax.swing.JPanel;

public class CommenterForm {
  private final Language myLanguage;
  private final JPanel myPanel = new JPanel();

  public CommenterForm(Language language) {
    myLanguage = language;
  }

  public JPanel getCommenterPanel() {
    return myPanel;
  }

  public void reset(CodeStyleSettings settings) {
  }

  public void apply(CodeStyleSettings settings) {
  }

  public boolean isModified(CodeStyleSettings settings) {
    return false;
  }
}
