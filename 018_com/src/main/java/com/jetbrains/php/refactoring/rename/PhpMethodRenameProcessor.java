/*
 * Handles the rename refactoring for PHP methods: it accepts Method elements that are not declared
 * in doc comments, and it hands a rename of the class's own constructor over to the class itself.
 * It also reports a clash when another own method of the class already has the target name, and it
 * always asks for a preview. The four option methods read and write the same two method-specific
 * flags in the global PhpRefactoringSettings instance, so a choice made in one rename becomes the
 * default for the next method rename.
 */
package com.jetbrains.php.refactoring.rename;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.refactoring.PhpRefactoringSettings;

import org.jetbrains.annotations.NotNull;

public class PhpMethodRenameProcessor extends PhpClassMemberRenameProcessor
{
	@Override
	public boolean canProcessElement(@NotNull final PsiElement psiElement)
	{
		// PhpDocMethod is itself a Method, so it has to be excluded explicitly to keep
		// doc-declared methods out of this processor.
		return psiElement instanceof Method && !(psiElement instanceof PhpDocMethod);
	}

	@Override
	public PsiElement substituteElementToRename(final PsiElement element, final Editor editor)
	{
		// renaming a constructor renames its class instead
		final Method methodElement = (Method) element;
		final PhpClass clazz = methodElement.getContainingClass();
		if(clazz != null)
		{
			final Method constructor = clazz.getOwnConstructor();
			// The identity test means only the constructor declared in this class is redirected;
			// an ordinary method, or a class with no own constructor, keeps the method as the
			// rename target.
			if(constructor != null && constructor == methodElement)
			{
				return clazz;
			}
		}
		return element;
	}

	@Override
	public void findExistingNameConflicts(final PsiElement element, final String newName, final MultiMap<PsiElement, String> conflicts)
	{
		final Method currentMethod = (Method) element;
		final PhpClass contClass = currentMethod.getContainingClass();
		if(contClass == null)
		{
			return;
		}
		// Only methods declared in the class itself are checked, so a same-named inherited method
		// is not reported; comparing against element skips the method itself, so renaming it to
		// its current name is no conflict.
		final Method conflictedMethod = contClass.findOwnMethodByName(newName);
		if(conflictedMethod != null && conflictedMethod != element)
		{
			conflicts.putValue(conflictedMethod, PhpBundle.message("conflict.method.with.same.name.already.exists"));
		}
	}

	@Override
	public boolean isToSearchForTextOccurrences(final PsiElement element)
	{
		return PhpRefactoringSettings.getInstance().RENAME_SEARCH_NON_CODE_FOR_METHOD;
	}

	@Override
	public boolean isToSearchInComments(final PsiElement element)
	{
		return PhpRefactoringSettings.getInstance().RENAME_SEARCH_IN_COMMENTS_FOR_METHOD;
	}

	@Override
	public void setToSearchForTextOccurrences(final PsiElement element, final boolean enabled)
	{
		PhpRefactoringSettings.getInstance().RENAME_SEARCH_NON_CODE_FOR_METHOD = enabled;
	}

	@Override
	public void setToSearchInComments(final PsiElement element, final boolean enabled)
	{
		PhpRefactoringSettings.getInstance().RENAME_SEARCH_IN_COMMENTS_FOR_METHOD = enabled;
	}

	@Override
	public boolean forcesShowPreview()
	{
		// Returning true makes the preview of usages appear on every method rename.
		return true;
	}

}
