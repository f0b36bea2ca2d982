/*
 * Declares the dialog for introducing a constant; the same object also serves as the refactoring's
 * settings.
 */
package com.jetbrains.php.refactoring.introduce.introduceConstant;

import com.jetbrains.php.refactoring.introduce.PhpIntroduceBaseDisplay;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBasePresenter;

import org.jetbrains.annotations.NotNull;

public interface PhpIntroduceConstantDisplay extends PhpIntroduceBaseDisplay, PhpIntroduceConstantSettings
{
	/**
	 * The presenter passes itself as the handler and computes both flags from the scope and the
	 * selected expression.
	 */
	void setData(int expressionOccurrences, @NotNull String[] suggestedNames, @NotNull PhpIntroduceBasePresenter.DisplayHandler handler, boolean isFileScope, boolean allowConstSyntax);
}
