/*
 * Adds text searches to reference searches so constructor uses and string callbacks are found. A
 * class, an aliased class or a __construct method queues case-insensitive word searches for the
 * class name, self and parent, then recurses into direct subclasses without their own constructor.
 * Other methods and callback elements, and plain classes too, get a search for their name inside
 * strings. Global scopes are narrowed to PHP files first.
 */
package com.jetbrains.php.lang.findUsages;

import com.intellij.openapi.application.QueryExecutorBase;
import com.intellij.openapi.fileTypes.FileType;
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
  public PhpConstructorReferenceSearcher() {
    // true asks the base class to run processQuery inside a read action.
    super(true);
  }

  public void processQuery(@NotNull ReferencesSearch.SearchParameters queryParameters, @NotNull Processor<? super PsiReference> consumer) {
    final PsiElement refElement = queryParameters.getElementToSearch();
    // Searched under the original class's name but reported against the alias, with no callback
    // search.
    if (refElement instanceof PhpClassImpl.PhpAliasedClassWrapper) {
      PhpClassImpl.PhpAliasedClassWrapper aliasedClass = (PhpClassImpl.PhpAliasedClassWrapper)refElement;
      searchClassAndChildren(queryParameters, aliasedClass, aliasedClass.getOriginalClass(), new HashSet<PhpClass>());
    }
    else if (refElement instanceof PhpClass) {
      final PhpClass clazz = (PhpClass)refElement;
      searchClassAndChildren(queryParameters, refElement, clazz, new HashSet<PhpClass>());
      searchForCallbacks(queryParameters, clazz);
    }
    else if (refElement instanceof Method) {
      final Method method = (Method)refElement;
      // Ignoring case follows PHP, where method names are case-insensitive.
      if ("__construct".equalsIgnoreCase(method.getName())) {
        PhpClass containingClass = method.getContainingClass();
        if (containingClass == null) {
          return;
        }
        searchClassAndChildren(queryParameters, refElement, containingClass, new HashSet<PhpClass>());
      }
      else {
        searchForCallbacks(queryParameters, method);
      }
    }
    else if (refElement instanceof PhpCallbackElement) {
      searchForCallbacks(queryParameters, (PhpNamedElement)refElement);
    }
  }

  private static void searchForCallbacks(@NotNull ReferencesSearch.SearchParameters queryParameters, @NotNull PhpNamedElement refElement) {
    final String text = refElement.getName();
    if (StringUtil.isNotEmpty(text)) {
      SearchScope searchScope = getEffectiveSearchScope(queryParameters);
      // IN_STRINGS limits matches to string literals, where a callback names its target, e.g.
      // 'foo' passed as a callable; false makes the match case-insensitive.
      queryParameters.getOptimizer().searchWord(text, searchScope, UsageSearchContext.IN_STRINGS, false, refElement);
    }
  }

  private static void searchClassAndChildren(ReferencesSearch.SearchParameters queryParameters,
                                             PsiElement refElement,
                                             PhpClass containingClass,
                                             Set<PhpClass> visited) {
    String textToSearch = containingClass.getName();
    if (StringUtil.isEmptyOrSpaces(textToSearch)) {
      return;
    }
    final SearchScope searchScope = getEffectiveSearchScope(queryParameters);
    queryParameters.getOptimizer().searchWord(textToSearch, searchScope, UsageSearchContext.IN_CODE, false, refElement);
    // self is searched only in the class's own file, as it names the enclosing class; parent can
    // appear in any subclass, so it uses the full scope.
    queryParameters.getOptimizer().searchWord("self", GlobalSearchScope.fileScope(containingClass.getContainingFile()), UsageSearchContext.IN_CODE, false, refElement);
    queryParameters.getOptimizer().searchWord("parent", searchScope, UsageSearchContext.IN_CODE, false, refElement);
    Collection<PhpClass> directSubclasses = PhpIndex.getInstance(containingClass.getProject()).getDirectSubclasses(containingClass.getFQN());
    for (PhpClass directSubclass : directSubclasses) {
      // visited keeps a subclass reached by more than one path from being searched twice.
      if (visited.contains(directSubclass)) {
        continue;
      }
      visited.add(directSubclass);
      // A subclass with its own constructor stops the walk. Example: A declares __construct, B
      // extends A without one, and C extends B with its own; A and B are searched, C is not.
      if (directSubclass.getOwnConstructor() == null) {
        searchClassAndChildren(queryParameters, refElement, directSubclass, visited);
      }
    }
  }

  /**
   * A non-global scope is returned unchanged.
   */
  static SearchScope getEffectiveSearchScope(ReferencesSearch.SearchParameters queryParameters) {
    SearchScope searchScope = queryParameters.getEffectiveSearchScope();
    if (searchScope instanceof GlobalSearchScope) {
      searchScope = GlobalSearchScope.getScopeRestrictedByFileTypes((GlobalSearchScope)searchScope, new FileType[]{PhpFileType.INSTANCE});
    }
    return searchScope;
  }
}
