/*
 * Declares the field-introduction dialog as both a display and the field settings. setData fills
 * it with the occurrence count, the suggested names, the handler, and flags that enable each place
 * to initialize the field. Further flags say whether the enclosing method is a constructor and
 * whether it is static.
 */
package com.jetbrains.php.refactoring.introduce.introduceField;

import com.jetbrains.php.refactoring.introduce.PhpIntroduceBaseDisplay;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBasePresenter;

import org.jetbrains.annotations.NotNull;

public interface PhpIntroduceFieldDisplay extends PhpIntroduceBaseDisplay, PhpIntroduceFieldSettings {
  void setData(int expressionOccurrences,
               @NotNull String[] suggestedNames,
               @NotNull PhpIntroduceBasePresenter.DisplayHandler handler,
               boolean allowInitInFieldDeclaration,
               boolean allowInitInConstructor,
               boolean allowInitInMethodIfAll,
               boolean allowIntroduceMethodPanel,
               boolean isMethodConstructor,
               boolean isStatic);
}
