/*
 * Finds uses of a PHP class's constructor by queuing word searches instead of walking references
 * itself. processQuery accepts a class, or a method named __construct, works out which class's
 * constructor is meant and hands off to searchClassAndChildren. That helper queues searches for
 * the class name, self and parent, then repeats them for inheriting subclasses, sharing one
 * visited set across the recursion. Every queued search carries the original element, so a match
 * found through a subclass still counts as a use of the searched constructor.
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
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PhpConstructorReferenceSearcher extends QueryExecutorBase<PsiReference, ReferencesSearch.SearchParameters> {

  public PhpConstructorReferenceSearcher() {
    // Passing true makes the base class run processQuery inside a read action.
    super(true);
  }

  public void processQuery(@NotNull final ReferencesSearch.SearchParameters queryParameters,
                           @NotNull final Processor<PsiReference> consumer) {
    // consumer is never called here; matches arrive through the optimizer's queued word searches.
    final PsiElement refElement = queryParameters.getElementToSearch();

    if (refElement instanceof PhpClass) {
      searchClassAndChildren(queryParameters, refElement, (PhpClass)refElement, new HashSet<PhpClass>());
    } else if (refElement instanceof Method) {
      // PHP method names are case-insensitive, so __Construct also qualifies; any other method
      // queues no searches.
      if (!"__construct".equalsIgnoreCase(((Method)refElement).getName())) {
        return;
      }
      final PhpClass containingClass = ((Method)refElement).getContainingClass();
      if (containingClass == null) {
        return;
      }
      searchClassAndChildren(queryParameters, refElement, containingClass, new HashSet<PhpClass>());
    }
  }

  /**
   * Queues word searches for the class name, for "self" in the searched class's file and for
   * "parent" in PHP files. It then recurses into direct subclasses that declare no constructor of
   * their own, since creating those still calls the inherited one. visited keeps each subclass
   * from being walked twice.
   */
  private static void searchClassAndChildren(final ReferencesSearch.SearchParameters queryParameters,
                                             final PsiElement refElement,
                                             final PhpClass containingClass,
                                             final Set<PhpClass> visited) {
    // A class with a blank name leaves nothing to search for, so the class and all of its
    // subclasses are skipped.
    final String textToSearch = containingClass.getName();
    if (StringUtil.isEmptyOrSpaces(textToSearch)) {
      return;
    }

    SearchScope searchScope = queryParameters.getEffectiveSearchScope();
    // Only a global scope is narrowed to PHP files; a local scope is used as given.
    if (searchScope instanceof GlobalSearchScope) {
      searchScope = GlobalSearchScope.getScopeRestrictedByFileTypes(((GlobalSearchScope)searchScope), PhpFileType.INSTANCE);
    }
    queryParameters.getOptimizer().searchWord(textToSearch, searchScope, UsageSearchContext.IN_CODE, false, refElement);
    // "self" can only point at this constructor from within the file of the class being searched.
    queryParameters.getOptimizer().searchWord("self", GlobalSearchScope.fileScope(containingClass.getContainingFile()),
                                              UsageSearchContext.IN_CODE, false, refElement);
    queryParameters.getOptimizer().searchWord("parent", searchScope, UsageSearchContext.IN_CODE, false, refElement);

    // Example: if B extends A without a constructor and C extends B, searching A's constructor
    // also queues the words B and C; if B declared its own constructor, the walk would stop at B.
    Collection<PhpClass> directSubclasses = PhpIndex.getInstance(containingClass.getProject()).getDirectSubclasses(containingClass.getFQN());
    for (PhpClass directSubclass: directSubclasses) {
      if (visited.contains(directSubclass)) {
        continue;
      }
      visited.add(directSubclass);
      if (directSubclass.getOwnConstructor() == null) {
        searchClassAndChildren(queryParameters, refElement, directSubclass, visited);
      }
    }
  }
}
