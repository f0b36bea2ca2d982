/*
 * Registers the PHP code style page under the name PHP, with a PhpCodeStyleMainPanel as its UI.
 */
package com.jetbrains.php.lang.formatter.ui;

import com.intellij.application.options.CodeStyleAbstractConfigurable;
import com.intellij.application.options.CodeStyleAbstractPanel;
import com.intellij.psi.codeStyle.CodeStyleSettings;

import org.jetbrains.annotations.NotNull;

public class PhpCodeStyleConfigurable extends CodeStyleAbstractConfigurable {

  public PhpCodeStyleConfigurable(@NotNull CodeStyleSettings settings, CodeStyleSettings cloneSettings) {
    super(settings, cloneSettings, "PHP");
  }

  protected CodeStyleAbstractPanel createPanel(CodeStyleSettings settings) {
    // The main panel gets the current settings and the editable settings passed in.
    return new PhpCodeStyleMainPanel(getCurrentSettings(), settings);
  }

  public String getHelpTopic() {
    // Help topic id opened from this page.
    return "reference.settings.codestyle.php";
  }
}
