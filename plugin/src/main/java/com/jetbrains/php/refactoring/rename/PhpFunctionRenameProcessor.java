/*
 * Renames top-level PHP functions: methods are turned away, references come from the shared rename
 * search, and the two search flags are read from and written to the function-specific fields of
 * the shared settings. A conflict is reported only when the detector returns a non-empty cause for
 * the new name.
 */
package com.jetbrains.php.refactoring.rename;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.refactoring.rename.RenamePsiElementProcessor;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.refactoring.PhpRefactoringSettings;
import com.jetbrains.php.refactoring.validation.PhpFunctionConflictDetector;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Rename handler for top-level functions only; methods are left to the method processor.
 */
public class PhpFunctionRenameProcessor extends RenamePsiElementProcessor
{
	@Override
	public boolean canProcessElement(@NotNull final PsiElement psiElement)
	{
		// A method is also a Function, so the second check is what keeps class methods out.
		return psiElement instanceof Function && !(psiElement instanceof Method);
	}

	@Override
	public Collection<PsiReference> findReferences(final PsiElement element)
	{
		// Unlike the class processor, every reference the search returns is kept, with no
		// filtering by kind.
		return PhpRenameSearchParameters.findReferences(element);
	}

	@Override
	public boolean isToSearchForTextOccurrences(final PsiElement element)
	{
		return PhpRefactoringSettings.getInstance().RENAME_SEARCH_NON_CODE_FOR_FUNCTION;
	}

	@Override
	public boolean isToSearchInComments(final PsiElement element)
	{
		return PhpRefactoringSettings.getInstance().RENAME_SEARCH_IN_COMMENTS_FOR_FUNCTION;
	}

	@Override
	public void setToSearchForTextOccurrences(final PsiElement element, final boolean enabled)
	{
		// The flag lives in the shared settings instance, so it carries over to later function
		// renames.
		PhpRefactoringSettings.getInstance().RENAME_SEARCH_NON_CODE_FOR_FUNCTION = enabled;
	}

	@Override
	public void setToSearchInComments(final PsiElement element, final boolean enabled)
	{
		PhpRefactoringSettings.getInstance().RENAME_SEARCH_IN_COMMENTS_FOR_FUNCTION = enabled;
	}

	@Override
	public void findExistingNameConflicts(final PsiElement element, final String newName, final MultiMap<PsiElement, String> conflicts)
	{
		// The cast relies on canProcessElement having accepted only non-method functions.
		final String cause = new PhpFunctionConflictDetector((Function) element).findConflicts(newName);
		// A null or empty cause means no conflict was found.
		if(StringUtil.isNotEmpty(cause))
		{
			// The cause is attached to the renamed function itself, not to whatever it clashes
			// with.
			conflicts.putValue(element, cause);
		}
	}
}
