package com.jetbrains.php.refactoring.introduce.introduceConstant;

import com.jetbrains.php.refactoring.introduce.PhpIntroduceBaseSettings;

public interface PhpIntroduceConstantSettings extends PhpIntroduceBaseSettings
{
	/**
	 * True when define is chosen instead of const.
	 */
	boolean isDefineSyntax();
}
