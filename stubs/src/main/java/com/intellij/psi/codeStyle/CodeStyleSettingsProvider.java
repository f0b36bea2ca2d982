// Stand-in for the IDE platform's CodeStyleSettingsProvider: adds a code style page and a plugin's own code style options.
package com.intellij.psi.codeStyle;

import com.intellij.lang.Language;
import com.intellij.openapi.options.Configurable;

public abstract class CodeStyleSettingsProvider {
  public abstract Configurable createSettingsPage(CodeStyleSettings settings, CodeStyleSettings originalSettings);

  public Language getLanguage() {
    return null;
  }

  public CustomCodeStyleSettings createCustomSettings(CodeStyleSettings settings) {
    return null;
  }

  public DisplayPriority getPriority() {
    return DisplayPriority.LANGUAGE_SETTINGS;
  }
}
