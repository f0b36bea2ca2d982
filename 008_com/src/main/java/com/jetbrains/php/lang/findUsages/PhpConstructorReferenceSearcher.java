/*
 * Queues extra word searches for find-usages on a PHP class, its constructor or a callback
 * element, through the search optimizer. A class or a `__construct` method starts a recursive
 * walk. The walk queues the class name and the keywords "self" and "parent", then repeats for each
 * direct subclass that has no constructor of its own, since such a subclass inherits the searched
 * constructor. Other methods and callback elements are only searched by name inside string
 * literals. Every search is limited to PHP files when the requested scope is global.
 */
package com.jetbrains.php.lang.findUsages;

import com.intellij.openapi.application.QueryExecutorBase;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.UsageSearchContext;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.util.Processor;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpCallbackElement;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PhpConstructorReferenceSearcher extends QueryExecutorBase<PsiReference, ReferencesSearch.SearchParameters> {

  /**
   * Passing true makes the platform run processQuery inside a read action.
   */
  public PhpConstructorReferenceSearcher() {
    super(true);
  }

  @Override
  public void processQuery(@NotNull ReferencesSearch.SearchParameters queryParameters, @NotNull Processor<PsiReference> consumer) {
    PsiElement refElement = queryParameters.getElementToSearch();

    // The wrapper is itself a PhpClass, so it must be tested before the PhpClass branch. The alias
    // name is searched, but matches are reported against the original class, and no string-literal
    // search is done.
    if (refElement instanceof PhpClassImpl.PhpAliasedClassWrapper) {
      PhpClassImpl.PhpAliasedClassWrapper aliasedClassWrapper = (PhpClassImpl.PhpAliasedClassWrapper) refElement;
      searchClassAndChildren(queryParameters, aliasedClassWrapper.getOriginalClass(), aliasedClassWrapper, new HashSet<PhpClass>());
    } else if (refElement instanceof PhpClass) {
      PhpClass clazz = (PhpClass) refElement;
      searchClassAndChildren(queryParameters, refElement, clazz, new HashSet<PhpClass>());

      searchForCallbacks(queryParameters, clazz);
    } else if (refElement instanceof Method) {
      Method method = (Method) refElement;

      // PHP method names are case-insensitive, so `__CONSTRUCT` also counts as the constructor.
      // Any other method gets only the string-literal search.
      if ("__construct".equalsIgnoreCase(method.getName())) {
        PhpClass containingClass = method.getContainingClass();

        // A constructor outside a class has no name to look for, so nothing is queued.
        if (containingClass == null) {
          return;
        }

        searchClassAndChildren(queryParameters, refElement, containingClass, new HashSet<PhpClass>());
      } else {
        searchForCallbacks(queryParameters, method);
      }
    } else if (refElement instanceof PhpCallbackElement) {
      searchForCallbacks(queryParameters, (PhpCallbackElement) refElement);
    }
  }

  /**
   * Queues the element's name as a word inside string literals. An empty name queues nothing.
   */
  private static void searchForCallbacks(@NotNull ReferencesSearch.SearchParameters queryParameters, @NotNull PhpNamedElement refElement) {
    String text = refElement.getName();

    if (StringUtil.isNotEmpty(text)) {
      SearchScope searchScope = getEffectiveSearchScope(queryParameters);
      queryParameters.getOptimizer().searchWord(text, searchScope, UsageSearchContext.IN_STRINGS, false, refElement);
    }
  }

  /**
   * Matches are always reported against refElement, while the word searched is the name of
   * containingClass. The visited set is shared across the whole recursion so that each subclass is
   * walked at most once.
   */
  private static void searchClassAndChildren(ReferencesSearch.SearchParameters queryParameters,
                                             PsiElement refElement,
                                             PhpClass containingClass,
                                             Set<PhpClass> visited) {
    String textToSearch = containingClass.getName();

    // A blank name leaves nothing to search for, so the subclasses of this class are not walked
    // either.
    if (StringUtil.isEmptyOrSpaces(textToSearch)) {
      return;
    }

    SearchScope searchScope = getEffectiveSearchScope(queryParameters);

    queryParameters.getOptimizer().searchWord(textToSearch, searchScope, UsageSearchContext.IN_CODE, false, refElement);
    // "self" is only looked for in the file of the class being searched, because it names the
    // enclosing class only inside that class's own body.
    queryParameters.getOptimizer().searchWord("self", GlobalSearchScope.fileScope(containingClass.getContainingFile()), UsageSearchContext.IN_CODE,
        false, refElement);
    // "parent" can appear in any subclass's file, so it uses the full scope, unlike "self".
    queryParameters.getOptimizer().searchWord("parent", searchScope, UsageSearchContext.IN_CODE, false, refElement);

    Collection<PhpClass> directSubclasses = PhpIndex.getInstance(containingClass.getProject()).getDirectSubclasses(containingClass.getFQN());

    for (PhpClass directSubclass : directSubclasses) {
      if (visited.contains(directSubclass)) {
        continue;
      }
      // The subclass is marked before it is walked, so a class reached again through another path
      // is skipped.
      visited.add(directSubclass);

      // Example: A defines a constructor, B extends A without one, and C extends B with its own.
      // Searching A's constructor walks A and then B. C is not walked, because `new C` calls C's
      // own constructor.
      if (directSubclass.getOwnConstructor() == null) {
        searchClassAndChildren(queryParameters, refElement, directSubclass, visited);
      }
    }
  }

  /**
   * A global scope is narrowed to PHP files. A local scope is returned unchanged.
   */
  private static SearchScope getEffectiveSearchScope(ReferencesSearch.SearchParameters queryParameters) {
    SearchScope searchScope = queryParameters.getEffectiveSearchScope();

    if (searchScope instanceof GlobalSearchScope) {
      searchScope = GlobalSearchScope.getScopeRestrictedByFileTypes((GlobalSearchScope) searchScope, PhpFileType.INSTANCE);
    }

    return searchScope;
  }
}
