/*
 * Hooks PHP into code style settings: supplies the settings page, the PhpCodeStyleSettings object
 * holding the PHP options, and the page's name and priority.
 */
package com.jetbrains.php.lang.formatter.ui;

import com.intellij.openapi.options.Configurable;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CodeStyleSettingsProvider;
import com.intellij.psi.codeStyle.CustomCodeStyleSettings;
import com.intellij.psi.codeStyle.DisplayPriority;
import com.intellij.util.PlatformUtils;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;

import org.jetbrains.annotations.NotNull;

public class PhpCodeStyleSettingsProvider extends CodeStyleSettingsProvider {

  @NotNull
  public Configurable createSettingsPage(CodeStyleSettings settings, CodeStyleSettings originalSettings) {
    // The page edits settings, while originalSettings holds the saved state it is compared
    // against.
    final PhpCodeStyleConfigurable configurable = new PhpCodeStyleConfigurable(settings, originalSettings);
    return configurable;
  }

  public CustomCodeStyleSettings createCustomSettings(CodeStyleSettings settings) {
    // Makes the PHP options object for the given settings; the panels and the doc preprocessor
    // reach such an object through getCustomSettings.
    return new PhpCodeStyleSettings(settings);
  }

  public String getConfigurableDisplayName(){
    return "PHP";
  }

  public DisplayPriority getPriority(){
    // PhpStorm lists PHP as a key language; other products list it as an ordinary language.
    return PlatformUtils.isPhpStorm() ? DisplayPriority.KEY_LANGUAGE_SETTINGS :  DisplayPriority.LANGUAGE_SETTINGS;
  }

}
