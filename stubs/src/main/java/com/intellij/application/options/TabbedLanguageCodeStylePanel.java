// Stand-in for the IDE platform's TabbedLanguageCodeStylePanel: a language's code style panel made of tabs (no UI here).
package com.intellij.application.options;

import com.intellij.lang.Language;
import com.intellij.psi.codeStyle.CodeStyleSettings;

public abstract class TabbedLanguageCodeStylePanel extends CodeStyleAbstractPanel {
  protected TabbedLanguageCodeStylePanel(Language language, CodeStyleSettings currentSettings, CodeStyleSettings settings) {
    initTabs(settings);
  }

  protected void initTabs(CodeStyleSettings settings) {
  }

  /** Adds a tab with the panel; nothing is shown here. */
  protected void addTab(CodeStyleAbstractPanel tab) {
  }

  /** Adds the shared tab for indents; nothing is shown here. */
  protected void addIndentOptionsTab(CodeStyleSettings settings) {
  }
}
