package com.jetbrains.php.refactoring.introduce.introduceVariable;

import com.jetbrains.php.refactoring.introduce.PhpIntroduceBaseSettings;

/**
 * Choices of the introduce-variable refactoring.
 */
public interface PhpIntroduceVariableSettings extends PhpIntroduceBaseSettings {
  /**
   * True to embed the new variable in the string literal the expression came from, false to
   * concatenate it.
   */
  boolean isEmbedVariable();
}
