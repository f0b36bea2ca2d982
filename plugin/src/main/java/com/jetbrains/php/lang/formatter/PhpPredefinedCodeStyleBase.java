package com.jetbrains.php.lang.formatter;

import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.PredefinedCodeStyle;
import com.jetbrains.php.lang.PhpLanguage;
import org.jetbrains.annotations.NotNull;

/**
 * A named PHP code style (PSR1/PSR2, Drupal, Joomla, ...). Each style calls this apply first and
 * then sets its own values, so whatever it sets wins.
 */
public abstract class PhpPredefinedCodeStyleBase extends PredefinedCodeStyle {
  protected PhpPredefinedCodeStyleBase(@NotNull String name) {
    super(name, PhpLanguage.INSTANCE);
  }

  /** The base sets nothing of its own: every value comes from the style that extends it. */
  @Override
  public void apply(CodeStyleSettings settings) {
  }
}
