/*
 * Finds references to one class within a search scope and keeps only those used as types: class
 * references in parameters, catch clauses or doc types, and doc types inside PHPDoc tags. The
 * class and project are fixed at construction, and the no-argument findUsages searches the whole
 * project scope. Each call builds a fresh result list, so repeated calls do not share results.
 */
package com.jetbrains.php.refactoring.extract.extractInterface;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.CommonProcessors;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Searches for usage of specified class in other classes
 */
public class PhpExtractInterfaceUsageSearcher {
    private Project myProject;
    private PhpClass myClass;

    public PhpExtractInterfaceUsageSearcher(@NotNull Project project, @NotNull PhpClass aClass) {
        myProject = project;
        myClass = aClass;
    }

    /**
     * Defaults to every file in the project.
     */
    public UsageInfo[] findUsages() {
        GlobalSearchScope scope = GlobalSearchScope.projectScope(myProject);
        return findUsages(scope);
    }

    public UsageInfo[] findUsages(@NotNull SearchScope searchScope) {
        // The third argument, false, keeps the search from ignoring access scope.
        ReferencesSearch.SearchParameters searchParameters = new ReferencesSearch.SearchParameters(myClass, searchScope, false);
        final List<UsageInfo> usageInfos = new ArrayList<UsageInfo>();
        CommonProcessors.FindProcessor<PsiReference> finder = new CommonProcessors.FindProcessor<PsiReference>() {
            @Override
            protected boolean accept(PsiReference reference) {
                // Doc types count only when they sit directly in a PHPDoc tag, such as a @param or
                // @return type.
                if (reference instanceof PhpDocType) {
                    PsiElement parent = ((PhpDocType) reference).getParent();
                    if (parent instanceof PhpDocTag) {
                        usageInfos.add(new UsageInfo(reference));
                    }
                } else if (reference instanceof ClassReference) {
                    PsiElement parent = ((ClassReference) reference).getParent();
                    // Code references count only as parameter type hints, caught exception types
                    // or names inside a doc type; other uses such as new or extends are ignored.
                    if (parent instanceof Parameter || parent instanceof Catch || parent instanceof PhpDocType) {
                        usageInfos.add(new UsageInfo(reference));
                    }
                }
                // never report a match, so every reference gets visited
                return false;
            }
        };
        ReferencesSearch.search(searchParameters).forEach(finder);
        // The list is filled by the processor as a side effect, because accept never returns a
        // match.
        return usageInfos.toArray(new UsageInfo[usageInfos.size()]);
    }
}
