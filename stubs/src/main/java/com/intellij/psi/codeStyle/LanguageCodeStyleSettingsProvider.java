// Stand-in for the IDE platform's LanguageCodeStyleSettingsProvider: a language's code style options, defaults and preview samples.
package com.intellij.psi.codeStyle;

import com.intellij.application.options.IndentOptionsEditor;
import com.intellij.lang.Language;
import com.intellij.openapi.options.Configurable;

/**
 * Finds a language's provider by reading the langCodeStyleSettingsProvider entries of the plug-in
 * descriptors once, making each implementation through its no-argument constructor and matching
 * getLanguage by identity; an entry whose class cannot be made throws IllegalStateException. The
 * remaining defaults give null, -1 or do nothing.
 */
public abstract class LanguageCodeStyleSettingsProvider extends CodeStyleSettingsProvider {
  /** The pages of a language's code style settings. */
  public enum SettingsType {
    BLANK_LINES_SETTINGS, SPACING_SETTINGS, WRAPPING_AND_BRACES_SETTINGS, INDENT_SETTINGS, COMMENTER_SETTINGS, LANGUAGE_SPECIFIC
  }

  private static volatile java.util.List<LanguageCodeStyleSettingsProvider> ourRegistered;

  /** The provider registered under langCodeStyleSettingsProvider in the plug-ins' descriptors for the language, or null. */
  public static LanguageCodeStyleSettingsProvider forLanguage(Language language) {
    if (ourRegistered == null) {
      java.util.List<LanguageCodeStyleSettingsProvider> registered = new java.util.ArrayList<>();
      ClassLoader loader = LanguageCodeStyleSettingsProvider.class.getClassLoader();
      for (org.w3c.dom.Element entry : com.intellij.ide.plugins.ExampleHost.descriptorEntries(loader, "langCodeStyleSettingsProvider")) {
        try {
          registered.add((LanguageCodeStyleSettingsProvider)Class.forName(entry.getAttribute("implementation"), true, loader)
            .getDeclaredConstructor().newInstance());
        }
        catch (ReflectiveOperationException e) {
          throw new IllegalStateException("Cannot create " + entry.getAttribute("implementation"), e);
        }
      }
      ourRegistered = registered;
    }
    for (LanguageCodeStyleSettingsProvider provider : ourRegistered) {
      if (provider.getLanguage() == language) return provider;
    }
    return null;
  }

  @Override
  public abstract Language getLanguage();

  public abstract String getCodeSample(SettingsType settingsType);

  @Override
  public Configurable createSettingsPage(CodeStyleSettings settings, CodeStyleSettings originalSettings) {
    return createConfigurable(settings, originalSettings);
  }

  public CodeStyleConfigurable createConfigurable(CodeStyleSettings baseSettings, CodeStyleSettings modelSettings) {
    return null;
  }

  public void customizeSettings(CodeStyleSettingsCustomizable consumer, SettingsType settingsType) {
  }

  protected void customizeDefaults(CommonCodeStyleSettings commonSettings, CommonCodeStyleSettings.IndentOptions indentOptions) {
  }

  public IndentOptionsEditor getIndentOptionsEditor() {
    return null;
  }

  /** -1: the page uses the general right margin. */
  public int getRightMargin(SettingsType settingsType) {
    return -1;
  }
}
