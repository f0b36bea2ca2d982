/*
 * Registers Blade with the language code style settings by supplying the preview sample, a smart
 * indent options editor and default common settings.
 */
package com.jetbrains.php.blade.formatter;

import com.intellij.application.options.IndentOptionsEditor;
import com.intellij.application.options.SmartIndentOptionsEditor;
import com.intellij.lang.Language;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.codeStyle.LanguageCodeStyleSettingsProvider;
import com.jetbrains.php.blade.BladeLanguage;

import org.jetbrains.annotations.NotNull;

public class BladeLanguageCodeStyleSettingsProvider extends LanguageCodeStyleSettingsProvider {
  @NotNull
  @Override
  public Language getLanguage() {
    return BladeLanguage.INSTANCE;
  }

  @Override
  public String getCodeSample(@NotNull SettingsType settingsType) {
    // The same text serves every settings type; it nests HTML and a @foreach inside a @section so
    // that indent changes show in the preview.
    return "@section(\"messages\")\n" +
      "    <div class=\"alert success\">\n" +
      "        <p><strong>Success!</strong></p>\n" +
      "        @foreach ($success->all('<p>:message</p>') as $msg)\n" +
      "            {{ $msg }}\n" +
      "        @endforeach\n" +
      "    </div>\n" +
      "@show";
  }

  @Override
  public IndentOptionsEditor getIndentOptionsEditor() {
    return new SmartIndentOptionsEditor();
  }

  @Override
  public CommonCodeStyleSettings getDefaultCommonSettings() {
    CommonCodeStyleSettings commonCodeStyleSettings = new CommonCodeStyleSettings(getLanguage());
    // Gives the default settings their own indent options object, which the smart indent editor
    // then edits.
    commonCodeStyleSettings.initIndentOptions();
    return commonCodeStyleSettings;
  }
}
