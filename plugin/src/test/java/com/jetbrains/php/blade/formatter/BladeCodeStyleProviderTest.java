/*
 * Checks that the Blade code style provider is tied to the Blade language, builds its own options
 * inside the settings container it is given, and offers a settings page titled Blade that reports
 * no changes after reset.
 */
package com.jetbrains.php.blade.formatter;

import com.intellij.openapi.options.Configurable;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CustomCodeStyleSettings;
import com.jetbrains.php.blade.BladeLanguage;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class BladeCodeStyleProviderTest {
  @Test
  void bladePageAndOptionsJoinTheCodeStyleSettings() {
    BladeCodeStyleProvider provider = new BladeCodeStyleProvider();
    CodeStyleSettings settings = new CodeStyleSettings();
    assertSame(BladeLanguage.INSTANCE, provider.getLanguage());

    CustomCodeStyleSettings options = provider.createCustomSettings(settings);
    assertInstanceOf(BladeFormatterOptions.class, options);
    // The options must point back to the container that was passed in, not to a fresh one.
    assertSame(settings, options.getContainer());

    Configurable page = provider.createSettingsPage(settings, new CodeStyleSettings());
    assertEquals("Blade", page.getDisplayName());
    // The component is created before reset and the modified check, the order a settings dialog
    // uses.
    page.createComponent();
    page.reset();
    assertFalse(page.isModified());
  }
}
