package com.jetbrains.twig.formatter;

import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CustomCodeStyleSettings;

/**
 * Twig's own code style options: whether a space stands inside the tag delimiters "{% ... %}" and
 * inside the print delimiters "{{ ... }}". Field names are the stored option keys.
 */
public class TwigFormatterOptions extends CustomCodeStyleSettings {
  public boolean SPACES_INSIDE_DELIMITERS = true;
  public boolean SPACES_INSIDE_VARIABLE_DELIMITERS = true;

  public TwigFormatterOptions(CodeStyleSettings container) {
    super("TwigCodeStyleSettings", container);
  }
}
