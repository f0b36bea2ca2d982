package com.jetbrains.php.refactoring.introduce.introduceVariable;

import com.jetbrains.php.refactoring.introduce.PhpIntroduceBaseDisplay;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBasePresenter;

import org.jetbrains.annotations.NotNull;

/**
 * Dialog of the introduce-variable refactoring; it also serves as the settings.
 */
public interface PhpIntroduceVariableDisplay extends PhpIntroduceBaseDisplay, PhpIntroduceVariableSettings {
  /**
   * allowEmbeding offers embedding the variable in the string literal the expression came from.
   */
  void setData(int occurrencesCount,
               @NotNull String[] nameSuggestions,
               @NotNull PhpIntroduceBasePresenter.DisplayHandler displayHandler,
               boolean allowEmbeding);
}
