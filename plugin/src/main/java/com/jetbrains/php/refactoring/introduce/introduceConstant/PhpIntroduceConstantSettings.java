package com.jetbrains.php.refactoring.introduce.introduceConstant;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBaseSettings;
import org.jetbrains.annotations.Nullable;

public interface PhpIntroduceConstantSettings extends PhpIntroduceBaseSettings
{
	/**
	 * True when define is chosen instead of const.
	 */
	boolean isDefineSyntax();

	/**
	 * Where the constant is declared: the file, namespace or class the expression is in.
	 */
	@Nullable PsiElement getScope();

	/**
	 * Visibility of a class constant; null where none is chosen (a file constant).
	 */
	@Nullable PhpModifier.Access getAccess();

	/**
	 * Presets "replace all occurrences" where the settings come from a dialog; fixed settings ignore it.
	 */
	default void setAllOccurrencesByDefault(boolean allOccurrences) {}
}
