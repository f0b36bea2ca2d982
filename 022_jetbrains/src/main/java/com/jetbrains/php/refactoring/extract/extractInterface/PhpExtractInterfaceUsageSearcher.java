/*
 * Finds references to a class across a search scope and keeps only those in type positions that
 * the extracted interface can take over. It keeps PHPDoc types whose parent is a PHPDoc tag, and
 * class references inside parameters, catch clauses or PHPDoc types, either directly or one level
 * up. Matches are gathered into a list as a side effect of the processor and returned as an array.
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
 * This class finds class' usages and returns them as UsageInfo[]
 */
public class PhpExtractInterfaceUsageSearcher {
  private Project myProject;
  private PhpClass myClass;

  public PhpExtractInterfaceUsageSearcher(@NotNull Project project, @NotNull PhpClass aClass) {
    myProject = project;
    myClass = aClass;
  }

  public UsageInfo[] findUsages() {
    // The no-argument form searches the whole project scope.
    GlobalSearchScope scope = GlobalSearchScope.projectScope(myProject);

    return findUsages(scope);
  }

  public UsageInfo[] findUsages(@NotNull SearchScope searchScope) {
    ReferencesSearch.SearchParameters searchParameters = new ReferencesSearch.SearchParameters(myClass, searchScope, false);
    final List<UsageInfo> usageInfos = new ArrayList<>();

    CommonProcessors.FindProcessor<PsiReference> finder = new CommonProcessors.FindProcessor<PsiReference>() {
      @Override
      protected boolean accept(PsiReference reference) {
        // Collect PHPDoc type references that belong directly to a PHPDoc tag
        if (reference instanceof PhpDocType) {
          PsiElement parent = ((PhpDocType)reference).getParent();
          if (parent instanceof PhpDocTag) {
            usageInfos.add(new UsageInfo(reference));
          }
        } else if (reference instanceof ClassReference) {
          PsiElement parent = ((ClassReference)reference).getParent();

          // Collect class references used in parameters, catch blocks or PHPDoc types, directly or one level up
          if (isReferenceToReplace(parent) || isReferenceToReplace(parent.getParent())) {
            usageInfos.add(new UsageInfo(reference));
          }
        }

        // A FindProcessor stops at the first accepted element, so always returning false keeps the
        // search visiting every reference while matches are collected above.
        return false;
      }

      private boolean isReferenceToReplace(@NotNull PsiElement parent) {
        return parent instanceof Parameter || parent instanceof Catch || parent instanceof PhpDocType;
      }
    };
    ReferencesSearch.search(searchParameters).forEach(finder);

    // An empty array is returned when no reference passes the filters.
    return usageInfos.toArray(new UsageInfo[usageInfos.size()]);
  }
}
