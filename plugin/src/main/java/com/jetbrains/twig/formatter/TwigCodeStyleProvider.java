/*
 * Registers Twig code-style settings. createCustomSettings supplies the TwigFormatterOptions
 * object that TwigBlock later reads. createSettingsPage builds a page named "Twig" whose panel
 * shows the indent options tab and then a Twig-specific options tab.
 */
package com.jetbrains.twig.formatter;

import com.intellij.application.options.CodeStyleAbstractConfigurable;
import com.intellij.application.options.CodeStyleAbstractPanel;
import com.intellij.application.options.TabbedLanguageCodeStylePanel;
import com.intellij.lang.Language;
import com.intellij.openapi.options.Configurable;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CodeStyleSettingsProvider;
import com.intellij.psi.codeStyle.CustomCodeStyleSettings;
import com.jetbrains.twig.TwigLanguage;
import com.jetbrains.twig.formatter.ui.TwigFormatterOptionsPanel;

import org.jetbrains.annotations.NotNull;

public class TwigCodeStyleProvider extends CodeStyleSettingsProvider {
  @NotNull
  @Override
  public Configurable createSettingsPage(CodeStyleSettings settings, CodeStyleSettings originalSettings) {
    // Both settings objects go to the base configurable under the display name "Twig".
    MyConfigurable configurable = new MyConfigurable(settings, originalSettings);
    if (configurable == null) {
      throw new IllegalStateException("@NotNull method com/jetbrains/twig/formatter/TwigCodeStyleProvider.createSettingsPage must not return null");
    }

    return configurable;
  }

  @Override
  public Language getLanguage() {
    return TwigLanguage.INSTANCE;
  }

  @Override
  public CustomCodeStyleSettings createCustomSettings(CodeStyleSettings settings) {
    // TwigBlock fetches this object through getCustomSettings(TwigFormatterOptions.class).
    return new TwigFormatterOptions(settings);
  }

  /**
   * Configurable behind the Twig page; its panel ties the tabs to TwigLanguage.
   */
  private static class MyConfigurable extends CodeStyleAbstractConfigurable {
    public MyConfigurable(@NotNull CodeStyleSettings settings, CodeStyleSettings cloneSettings) {
      super(settings, cloneSettings, "Twig");
    }

    @Override
    protected CodeStyleAbstractPanel createPanel(CodeStyleSettings settings) {
      // getCurrentSettings() comes from the base configurable. initTabs here adds the indent tab
      // first and then the Twig options panel, without calling the superclass version.
      return new TabbedLanguageCodeStylePanel(TwigLanguage.INSTANCE, getCurrentSettings(), settings) {
        @Override
        protected void initTabs(CodeStyleSettings settings) {
          addIndentOptionsTab(settings);
          addTab(new TwigFormatterOptionsPanel(settings));
        }
      };
    }

    @Override
    public String getHelpTopic() {
      // Help topic id for the page's help button.
      return "reference.settingsdialog.codestyle.twig";
    }
  }
}
