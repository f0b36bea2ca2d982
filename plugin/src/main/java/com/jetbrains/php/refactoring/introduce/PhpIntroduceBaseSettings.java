/*
 * Minimal settings every introduce refactoring reads: the chosen name and the replace-all choice.
 */
package com.jetbrains.php.refactoring.introduce;

public interface PhpIntroduceBaseSettings
{
	String getName();

	boolean isReplaceAllOccurrences();
}
