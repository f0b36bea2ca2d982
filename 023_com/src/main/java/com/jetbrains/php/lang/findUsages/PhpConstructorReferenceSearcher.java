/*
 * Extends reference searches so that PHP classes, constructors, other methods and callback
 * elements are also found through plain word hits. For a class or a constructor it queues an
 * in-code search for the class name and, outside renames, the words self, parent, static and this.
 * It then walks direct subclasses from the PHP index, recursing only into those without their own
 * constructor, since these inherit it. Non-constructor methods, callback elements and classes also
 * get a search for their name inside string literals. All searches are queued on the request
 * optimizer and limited to PHP files when the scope is global.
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
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpCallbackElement;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.refactoring.rename.PhpRenameSearchParameters;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PhpConstructorReferenceSearcher extends QueryExecutorBase<PsiReference, ReferencesSearch.SearchParameters> {
    public PhpConstructorReferenceSearcher() {
        // Passing true makes the base class run processQuery inside a read action, which the PSI
        // and index calls below need.
        super(true);
    }

    @Override
    public void processQuery(@NotNull ReferencesSearch.SearchParameters queryParameters, @NotNull Processor<PsiReference> consumer) {
        PsiElement refElement = queryParameters.getElementToSearch();
        if (refElement instanceof PhpClass) {

            // Searches carrying PhpAliasSearchParameters get neither the class-name nor the string
            // search from here.
            if (!(queryParameters instanceof PhpCodeInsightUtil.PhpAliasSearchParameters)) {
                PhpClass clazz = (PhpClass)refElement;
                searchClassAndChildren(queryParameters, refElement, clazz, new HashSet<PhpClass>());
                searchForCallbacks(queryParameters, clazz);
            }
        }
        else if (refElement instanceof Method) {
            Method method = (Method)refElement;
            // PHP method names are case-insensitive, so __CONSTRUCT also counts as a constructor.
            if ("__construct".equalsIgnoreCase(method.getName())) {
                PhpClass containingClass = method.getContainingClass();
                // A constructor with no containing class has no class name to search for, so
                // nothing is queued.
                if (containingClass == null) return;
                searchClassAndChildren(queryParameters, refElement, containingClass, new HashSet<PhpClass>());
            }
            else {
                searchForCallbacks(queryParameters, method);
            }
        }
        else if (refElement instanceof PhpCallbackElement) {
            searchForCallbacks(queryParameters, (PhpCallbackElement)refElement);
        }
    }

    /**
     * Only queues a case-insensitive word search of the element's name in string literals, where
     * callbacks name methods and classes; a null or empty name queues nothing.
     */
    private static void searchForCallbacks(@NotNull ReferencesSearch.SearchParameters queryParameters, @NotNull PhpNamedElement refElement) {
        String text = refElement.getName();
        if (StringUtil.isNotEmpty(text)) {
            final SearchScope searchScope = getEffectiveSearchScope(queryParameters);
            queryParameters.getOptimizer().searchWord(
                text, searchScope, UsageSearchContext.IN_STRINGS, false, refElement
            );
        }
    }

    /**
     * The visited set is shared across the whole recursion so each subclass is handled at most
     * once, even if the index reports it on several paths; the root class itself is never put in
     * it.
     */
    private static void searchClassAndChildren(
        ReferencesSearch.SearchParameters queryParameters, PsiElement refElement, PhpClass containingClass, Set<PhpClass> visited
    ) {
        String textToSearch = containingClass.getName();
        if (StringUtil.isEmptyOrSpaces(textToSearch)) return;

        final SearchScope searchScope = getEffectiveSearchScope(queryParameters);
        queryParameters.getOptimizer().searchWord(
            textToSearch, searchScope, UsageSearchContext.IN_CODE, false, refElement
        );

        // A rename search gets only the class-name word; the keyword words are queued for other
        // searches.
        if (!(queryParameters instanceof PhpRenameSearchParameters)) {
            queryParameters.getOptimizer().searchWord("self", searchScope, UsageSearchContext.IN_CODE, false, refElement);
            queryParameters.getOptimizer().searchWord("parent", searchScope, UsageSearchContext.IN_CODE, false, refElement);
            queryParameters.getOptimizer().searchWord("static", searchScope, UsageSearchContext.IN_CODE, false, refElement);
            queryParameters.getOptimizer().searchWord("this", searchScope, UsageSearchContext.IN_CODE, false, refElement);
        }

        // Subclasses are looked up by the fully qualified name of the current class, so each level
        // of recursion asks the index again.
        Collection<PhpClass> directSubclasses = PhpIndex.getInstance(containingClass.getProject()).getDirectSubclasses(containingClass.getFQN());
        for (PhpClass directSubclass : directSubclasses) {
            if (visited.contains(directSubclass)) continue;
            visited.add(directSubclass);
            // Example: A declares __construct, B extends A without one, C extends B with its own;
            // B's name is searched, while C and everything below C are skipped.
            if (directSubclass.getOwnConstructor() == null) {
                searchClassAndChildren(queryParameters, refElement, directSubclass, visited);
            }
        }
    }

    /**
     * Also used by PhpAliasReferenceSearcher; local scopes are returned unchanged, and only global
     * scopes are narrowed to PHP files.
     */
    static SearchScope getEffectiveSearchScope(ReferencesSearch.SearchParameters queryParameters) {
        SearchScope searchScope = queryParameters.getEffectiveSearchScope();
        if (searchScope instanceof GlobalSearchScope) {
            searchScope = GlobalSearchScope.getScopeRestrictedByFileTypes(
                (GlobalSearchScope)searchScope, PhpFileType.INSTANCE
            );
        }
        return searchScope;
    }

}
