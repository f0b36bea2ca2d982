/*
 * Customises renaming of PHP classes. prepareRenaming adds the class's own constructor to the same
 * rename when PhpLangUtil.isNewStyleConstructor rejects its name. findReferences narrows the base
 * search to class references and doc types. For a constructor that check accepts, it also adds
 * calls to that constructor whose text equals the class name. The four search-flag methods read
 * and write fields on the PhpRefactoringSettings singleton, so a choice made in one rename carries
 * over to the next.
 */
package com.jetbrains.php.refactoring.rename;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.refactoring.rename.RenamePsiElementProcessor;
import com.intellij.util.Processor;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.refactoring.PhpRefactoringSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class PhpClassRenameProcessor extends RenamePsiElementProcessor {
  public boolean canProcessElement(@NotNull PsiElement element) {
    return element instanceof PhpClass;
  }

  @Override
  public void prepareRenaming(final PsiElement element, final String newName, final Map<PsiElement, String> allRenames) {
    // The cast relies on canProcessElement having admitted only PhpClass elements.
    final PhpClass clazz = (PhpClass)element;
    final Method constructor = clazz.getOwnConstructor();
    if (constructor != null) {
      String methodName = constructor.getName();
      // A constructor that fails the check is mapped to the same new name, so the class and that
      // constructor change together. A constructor that passes keeps its name.
      if (!PhpLangUtil.isNewStyleConstructor(methodName)) {
        allRenames.put(constructor, newName);
      }
    }
  }

  @NotNull
  @Override
  public Collection<PsiReference> findReferences(PsiElement element) {
    final Collection<PsiReference> references = super.findReferences(element);
    // Capacity comes from the base result count. The list only shrinks through filtering here, but
    // it can grow again when constructor calls are added below.
    final Collection<PsiReference> referenceCollection = new ArrayList<PsiReference>(references.size());

    // References that are neither ClassReference nor PhpDocType are dropped entirely.
    for (PsiReference reference : references) {
      if (reference instanceof ClassReference) {
        String name = ((ClassReference)reference).getName();
        // The keywords parent, static and self point at a class by context rather than by its
        // name, so they are left out and the rename does not touch them.
        if (!"parent".equals(name) && !"static".equals(name) && !"self".equals(name))
          referenceCollection.add(reference);
      }
      else if (reference instanceof PhpDocType) {
        referenceCollection.add(reference);
      }
    }

    // Calls of a constructor named after the class are references to the class too
    if (element instanceof PhpClass) {
      final Method constructor = ((PhpClass)element).getOwnConstructor();
      // Runs only when the class has its own constructor and isNewStyleConstructor accepts that
      // constructor's name.
      if (constructor != null && PhpLangUtil.isNewStyleConstructor(constructor.getName())) {
        final String className = ((PhpClass)element).getName();
        ReferencesSearch.search(constructor).forEach(new Processor<PsiReference>() {
          public boolean process(PsiReference reference) {
            // Only references whose canonical text equals the class name are kept. For class Foo,
            // a reference reading Foo is added and any other text is skipped.
            if (reference.getCanonicalText().equals(className)) {
              referenceCollection.add(reference);
            }
            // Returning true lets the search visit every result instead of stopping early.
            return true;
          }
        });
      } 
    }
    return referenceCollection;
  }

  @Override
  public boolean isToSearchForTextOccurrences(PsiElement element) {
    // Paired with the setter below: both use the same settings field, so this getter returns the
    // value the last setter call stored.
    return PhpRefactoringSettings.getInstance().RENAME_SEARCH_NON_CODE_FOR_CLASS;
  }

  @Override
  public boolean isToSearchInComments(PsiElement element) {
    return PhpRefactoringSettings.getInstance().RENAME_SEARCH_IN_COMMENTS_FOR_CLASS;
  }

  @Override
  public void setToSearchForTextOccurrences(PsiElement element, boolean enabled) {
    PhpRefactoringSettings.getInstance().RENAME_SEARCH_NON_CODE_FOR_CLASS = enabled;
  }

  @Override
  public void setToSearchInComments(PsiElement element, boolean enabled) {
    PhpRefactoringSettings.getInstance().RENAME_SEARCH_IN_COMMENTS_FOR_CLASS = enabled;
  }
}
