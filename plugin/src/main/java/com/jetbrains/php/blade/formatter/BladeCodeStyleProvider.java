/*
 * Adds a "Blade" page to the code style settings and supplies BladeFormatterOptions as Blade's
 * custom settings object. The page is a tabbed panel for BladeLanguage that shows only the indent
 * options tab.
 */
package com.jetbrains.php.blade.formatter;

import com.intellij.application.options.CodeStyleAbstractConfigurable;
import com.intellij.application.options.CodeStyleAbstractPanel;
import com.intellij.application.options.TabbedLanguageCodeStylePanel;
import com.intellij.lang.Language;
import com.intellij.openapi.options.Configurable;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CodeStyleSettingsProvider;
import com.intellij.psi.codeStyle.CustomCodeStyleSettings;
import com.jetbrains.php.blade.BladeLanguage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BladeCodeStyleProvider extends CodeStyleSettingsProvider {

    @NotNull
    @Override
    public Configurable createSettingsPage(CodeStyleSettings settings, CodeStyleSettings originalSettings) {
        return new MyConfigurable(settings, originalSettings);
    }

    @Nullable
    @Override
    public Language getLanguage() {
        return BladeLanguage.INSTANCE;
    }

    @Override
    public CustomCodeStyleSettings createCustomSettings(CodeStyleSettings settings) {
        return new BladeFormatterOptions(settings);
    }

    private static class MyConfigurable extends CodeStyleAbstractConfigurable {
        public MyConfigurable(@NotNull CodeStyleSettings settings, CodeStyleSettings cloneSettings) {
            // "Blade" is the display name of the settings page.
            super(settings, cloneSettings, "Blade");
        }

        @Override
        protected CodeStyleAbstractPanel createPanel(final CodeStyleSettings settings) {
            // Only initTabs is overridden, so the panel keeps its other default behavior while
            // showing a single indent tab.
            return new TabbedLanguageCodeStylePanel(BladeLanguage.INSTANCE, getCurrentSettings(), settings) {
                @Override
                protected void initTabs(CodeStyleSettings settings) {
                    addIndentOptionsTab(settings);
                }
            };
        }

        @Override
        public String getHelpTopic() {
            // A null result means the page names no help topic.
            return null;
        }
    }
}
