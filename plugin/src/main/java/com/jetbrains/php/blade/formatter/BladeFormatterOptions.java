package com.jetbrains.php.blade.formatter;

import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CustomCodeStyleSettings;

/**
 * Blade's own group in the code style settings. The Blade page offers only the shared indent
 * options, so the group holds no options of its own yet.
 */
public class BladeFormatterOptions extends CustomCodeStyleSettings {
  public BladeFormatterOptions(CodeStyleSettings container) {
    super("BladeFormatterOptions", container);
  }
}
