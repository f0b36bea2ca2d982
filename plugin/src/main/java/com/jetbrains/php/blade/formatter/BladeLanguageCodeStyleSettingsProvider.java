/*
 * Registers Blade with the code style settings. It supplies the language, a preview sample that
 * mixes directives with HTML, and a smart indent options editor for the indent panel.
 */
package com.jetbrains.php.blade.formatter;

import com.intellij.application.options.IndentOptionsEditor;
import com.intellij.application.options.SmartIndentOptionsEditor;
import com.intellij.lang.Language;
import com.intellij.psi.codeStyle.LanguageCodeStyleSettingsProvider;
import com.jetbrains.php.blade.BladeLanguage;

import org.jetbrains.annotations.NotNull;

public final class BladeLanguageCodeStyleSettingsProvider extends LanguageCodeStyleSettingsProvider {
  @NotNull
  @Override
  public Language getLanguage() {
    return BladeLanguage.INSTANCE;
  }

  @Override
  public String getCodeSample(@NotNull SettingsType settingsType) {
    // The sample nests @foreach inside a div inside @section, with a {{ }} echo in the loop body.
    // This lets the preview show each indent level.
    return """
    @section("messages")
        <div class="alert success">
            <p><strong>Success!</strong></p>
            @foreach ($success->all('<p>:message</p>') as $msg)
                {{ $msg }}
            @endforeach
        </div>
    @show""";
  }

  /**
   * This supplies the indent options panel shown for Blade in the settings dialog.
   */
  public IndentOptionsEditor getIndentOptionsEditor() {
    return new SmartIndentOptionsEditor();
  }
}
