/*
 * Tabbed PHP code style panel that appends a PHPDoc tab and a general PHP tab.
 */
package com.jetbrains.php.lang.formatter.ui;

import com.intellij.application.options.TabbedLanguageCodeStylePanel;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.jetbrains.php.lang.PhpLanguage;

public class PhpCodeStyleMainPanel extends TabbedLanguageCodeStylePanel {
  protected PhpCodeStyleMainPanel(CodeStyleSettings currentSettings, CodeStyleSettings settings) {
    super(PhpLanguage.INSTANCE, currentSettings, settings);
  }

  protected void initTabs(CodeStyleSettings settings) {
    // Base tabs are added first, so the two PHP tabs follow them in this order.
    super.initTabs(settings);
    addTab(new PhpDocCodeStylePanel(settings));
    addTab(new PhpCodeStylePanel(settings));
  }
}
