/*
 * Handles the rename refactoring for PHP class fields, both properties and constants, but not
 * those declared in doc comments. findExistingNameConflicts compares the new name with the
 * containing class's own fields and enum cases and records at most one clash. The option methods
 * read and write field-specific flags in the global PhpRefactoringSettings instance.
 */
package com.jetbrains.php.refactoring.rename;

import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.refactoring.PhpRefactoringSettings;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public class PhpFieldRenameProcessor extends PhpClassMemberRenameProcessor
{
	@Override
	public boolean canProcessElement(@NotNull final PsiElement psiElement)
	{
		return psiElement instanceof Field && !(psiElement instanceof PhpDocProperty);
	}

	@Override
	public void findExistingNameConflicts(final PsiElement element, final String newName, final MultiMap<PsiElement, String> conflicts)
	{
		final Field originalField = (Field) element;
		final PhpClass contClass = originalField.getContainingClass();
		if(contClass == null)
		{
			// A field outside any class has nothing to clash with here, so no conflict is
			// recorded.
			return;
		}

		// A constant clashes only with another constant, and a property only with another
		// property. A constant and a property with the same name never count as a conflict.
		// An enum's cases share the constants' names, so they are compared as constants too.
		for(Field field : ContainerUtil.concat(List.of(contClass.getOwnFields()), List.copyOf(contClass.getEnumCases())))
		{
			final String currentFieldName = field.getName();
			// Skipping the field being renamed means that keeping its current name is not reported
			// as a conflict.
			if(field == originalField)
			{
				continue;
			}
			if(originalField.isConstant() && field.isConstant())
			{
				// Constants are compared with equalsConstantNames and properties with
				// equalsFieldNames, so each kind follows its own name-matching rule.
				if(PhpLangUtil.equalsConstantNames(newName, currentFieldName))
				{
					conflicts.putValue(field, PhpBundle.message("conflict.constant.with.same.name.already.exists"));
					// Leaving the loop after the first match records a single conflict even if
					// several fields would match.
					break;
				}
			}
			else if(!originalField.isConstant() && !field.isConstant())
			{
				if(PhpLangUtil.equalsFieldNames(newName, currentFieldName))
				{
					conflicts.putValue(field, PhpBundle.message("conflict.field.with.same.name.already.exists"));
					break;
				}
			}
		}
	}

	@Override
	public boolean isToSearchForTextOccurrences(final PsiElement element)
	{
		return PhpRefactoringSettings.getInstance().RENAME_SEARCH_NON_CODE_FOR_FIELD;
	}

	@Override
	public boolean isToSearchInComments(final PsiElement element)
	{
		return PhpRefactoringSettings.getInstance().RENAME_SEARCH_IN_COMMENTS_FOR_FIELD;
	}

	@Override
	public void setToSearchForTextOccurrences(final PsiElement element, final boolean enabled)
	{
		PhpRefactoringSettings.getInstance().RENAME_SEARCH_NON_CODE_FOR_FIELD = enabled;
	}

	@Override
	public void setToSearchInComments(final PsiElement element, final boolean enabled)
	{
		PhpRefactoringSettings.getInstance().RENAME_SEARCH_IN_COMMENTS_FOR_FIELD = enabled;
	}
}
