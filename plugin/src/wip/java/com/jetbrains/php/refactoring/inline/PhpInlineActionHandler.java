package com.jetbrains.php.refactoring.inline;

import com.intellij.lang.Language;
import com.intellij.lang.refactoring.InlineActionHandler;
import com.jetbrains.php.lang.PhpLanguage;

/**
 * Base of the PHP Inline refactorings: they apply in PHP code only.
 */
public abstract class PhpInlineActionHandler extends InlineActionHandler {
  @Override
  public boolean isEnabledForLanguage(Language language) {
    return language == PhpLanguage.INSTANCE;
  }
}
