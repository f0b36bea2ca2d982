/*
 * Handles the rename refactoring for PHP classes. prepareRenaming adds a constructor that is not
 * new-style to the rename set, so it takes the new class name too. findReferences narrows the
 * shared reference search to class references, PhpDoc types and callback references, skips the
 * parent, static and self keywords, and adds constructor references whose text is the class name.
 * The four option methods read and write class-specific flags in the global PhpRefactoringSettings
 * instance.
 */
package com.jetbrains.php.refactoring.rename;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.refactoring.rename.RenamePsiElementProcessor;
import com.intellij.util.Processor;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.PhpCallbackReferenceBase;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.refactoring.PhpRefactoringSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class PhpClassRenameProcessor extends RenamePsiElementProcessor
{
	@Override
	public boolean canProcessElement(@NotNull final PsiElement psiElement)
	{
		return psiElement instanceof PhpClass;
	}

	@Override
	public void prepareRenaming(final PsiElement element, final String newName, final Map<PsiElement, String> allRenames)
	{
		// rename old-style constructors named after the class here
		final PhpClass clazz = (PhpClass) element;
		final Method constructor = clazz.getOwnConstructor();
		// Only a constructor whose name is not new-style is queued, and it gets exactly the
		// class's new name; a new-style constructor keeps its name and is handled in
		// findReferences instead.
		if(constructor != null && !PhpLangUtil.isNewStyleConstructor(constructor.getName()))
		{
			allRenames.put(constructor, newName);
		}
	}

	@NotNull
	@Override
	public Collection<PsiReference> findReferences(final PsiElement element)
	{
		final Collection<PsiReference> references = PhpRenameSearchParameters.findReferences(element);
		// Sized for every found reference, although filtering can leave fewer in the result.
		final Collection<PsiReference> referenceCollection = new ArrayList<PsiReference>(references.size());

		for(PsiReference reference : references)
		{
			if(reference instanceof ClassReference)
			{
				final String name = ((ClassReference) reference).getName();
				// These keywords resolve to a class by context but their text is not the class
				// name, so rewriting them would replace the keyword; for example new self() stays
				// as it is.
				if(!("parent".equals(name) || "static".equals(name) || "self".equals(name)))
				{
					referenceCollection.add(reference);
				}
			}
			else if(reference instanceof PhpDocType)
			{
				referenceCollection.add(reference);
			}
			else if(reference instanceof PhpCallbackReferenceBase)
			{
				referenceCollection.add(reference);
			}
		}

		if(element instanceof PhpClass)
		{
			final Method ownConstructor = ((PhpClass) element).getOwnConstructor();
			// A new-style constructor is reached through expressions written with the class name,
			// so those references must change along with the class.
			if(ownConstructor != null && PhpLangUtil.isNewStyleConstructor(ownConstructor.getName()))
			{
				final String className = ((PhpClass) element).getName();

				ReferencesSearch.search(ownConstructor).forEach(new Processor<PsiReference>()
				{
					@Override
					public boolean process(final PsiReference psiReference)
					{
						// Keeps only constructor references whose canonical text equals the class
						// name, so a call written another way is left alone.
						if(psiReference.getCanonicalText().equals(className))
						{
							referenceCollection.add(psiReference);
						}
						// Returning true lets the search go on through every result instead of
						// stopping at the first.
						return true;
					}
				});
			}
		}

		return referenceCollection;
	}

	@Override
	public boolean isToSearchForTextOccurrences(final PsiElement element)
	{
		return PhpRefactoringSettings.getInstance().RENAME_SEARCH_NON_CODE_FOR_CLASS;
	}

	@Override
	public boolean isToSearchInComments(final PsiElement element)
	{
		return PhpRefactoringSettings.getInstance().RENAME_SEARCH_IN_COMMENTS_FOR_CLASS;
	}

	@Override
	public void setToSearchForTextOccurrences(final PsiElement element, final boolean enabled)
	{
		PhpRefactoringSettings.getInstance().RENAME_SEARCH_NON_CODE_FOR_CLASS = enabled;
	}

	@Override
	public void setToSearchInComments(final PsiElement element, final boolean enabled)
	{
		PhpRefactoringSettings.getInstance().RENAME_SEARCH_IN_COMMENTS_FOR_CLASS = enabled;
	}
}
