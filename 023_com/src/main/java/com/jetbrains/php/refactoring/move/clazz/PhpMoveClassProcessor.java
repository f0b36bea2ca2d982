/*
 * Moves a PHP class into another namespace as a two-phase refactoring. findUsages gathers a usage
 * for the class declaration and one for each project reference the usage-info factory accepts. It
 * also gathers text matches of the old qualified name in strings, comments or plain text, as the
 * two flags request. performMainRefactoring runs the first step on each class usage and queues the
 * non-code matches. performPostRefactoring then runs the second step and optimizes imports in the
 * files that step returns.
 */
package com.jetbrains.php.refactoring.move.clazz;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.refactoring.ui.UsageViewDescriptorAdapter;
import com.intellij.refactoring.util.NonCodeUsageInfo;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewDescriptor;
import com.intellij.util.CommonProcessors;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.refactoring.PhpBaseRefactoringProcessor;

import gnu.trove.THashSet;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PhpMoveClassProcessor extends PhpBaseRefactoringProcessor {
  public static final String REFACTORING_NAME = PhpBundle.message("refactoring.move.class.name");
  private PhpMoveClassSettings mySettings;
  /**
   * These two flags are passed to findNonCodeUsages to choose whether strings and comments, and
   * plain text occurrences, are searched.
   */
  private final boolean mySearchInStringsAndComments;
  private final boolean mySearchForTextOccurrences;

  protected PhpMoveClassProcessor(@NotNull Project project, @NotNull PhpMoveClassSettings settings, boolean searchInStringsAndComments, boolean searchForTextOccurrences) {
    super(project);
    mySettings = settings;
    mySearchInStringsAndComments = searchInStringsAndComments;
    mySearchForTextOccurrences = searchForTextOccurrences;
  }

  @NotNull
  protected UsageViewDescriptor createUsageViewDescriptor(UsageInfo[] usages) {
    return new UsageViewDescriptorAdapter() {
      @NotNull
      public PsiElement[] getElements() {
        return new PsiElement[]{mySettings.getClassForRefactoring()};
      }

      public String getProcessedElementsHeader() {
        return REFACTORING_NAME;
      }

      public String getCommentReferencesText(int usagesCount, int filesCount) {
        return PhpBundle.message("refactoring.move.class.in.non.code.message");
      }
    };
  }

  @NotNull
  protected UsageInfo[] findUsages() {
    // A set, so a usage reported twice is kept once.
    final Set<UsageInfo> usages = new THashSet<UsageInfo>();
    PhpClass clazz = mySettings.getClassForRefactoring();
    // The declaration usage and every reference usage are built against this same scope holder.
    final PhpPsiElement scopeHolder = PhpCodeInsightUtil.findScopeForUseOperator(clazz);
    usages.add(PhpMoveClassUsageInfo.createDeclarationUsageInfo(scopeHolder, mySettings));

    CommonProcessors.FindProcessor<PsiReference> finder = new CommonProcessors.FindProcessor<PsiReference>() {
      @Override
      protected boolean accept(PsiReference reference) {
        // A null result means this reference needs no usage and is skipped.
        PhpMoveClassUsageInfo info = PhpMoveClassUsageInfo.createReferenceUsageInfo(scopeHolder, mySettings, reference);
        if (info != null) {
          usages.add(info);
        }
        // Returning false tells FindProcessor that nothing was found, so the search goes on and
        // visits every reference.
        return false;
      }
    };

    GlobalSearchScope scope = GlobalSearchScope.projectScope(clazz.getProject());
    // The third argument is ignoreAccessScope, left false.
    ReferencesSearch.SearchParameters searchParameters = new ReferencesSearch.SearchParameters(clazz, scope, false);
    ReferencesSearch.search(searchParameters).forEach(finder);

    String fqn = clazz.getFQN();
    // Without a qualified name, no text search is done.
    if (fqn != null) {
      // For example, destination App\Models and class User give App\Models\User, while an empty
      // destination gives just User.
      StringBuilder newFqn = new StringBuilder();
      String newNamespace = mySettings.getDestinationNamespace();
      if (!StringUtil.isEmpty(newNamespace)) {
        newFqn.append(newNamespace);
        newFqn.append("\\");
      }
      newFqn.append(clazz.getName());
      findNonCodeUsages(clazz, PhpLangUtil.toName(fqn), newFqn.toString(), usages, mySearchInStringsAndComments, mySearchForTextOccurrences);
    }

    return usages.toArray(new UsageInfo[usages.size()]);
  }

  protected void performMainRefactoring(UsageInfo[] usages) {
    for (UsageInfo usage : usages) {
      // Every first step runs here before any second step, which waits for performPostRefactoring.
      if (usage instanceof PhpMoveClassUsageInfo) {
        ((PhpMoveClassUsageInfo) usage).firstStepProcess(myProject, mySettings.getDestinationNamespace(), mySettings.getClassForRefactoring());
      } else if (usage instanceof NonCodeUsageInfo) {
        // Non-code matches are not edited here; they are added to the inherited
        // myNonCodeUsageInfos collection.
        myNonCodeUsageInfos.add((NonCodeUsageInfo) usage);
      }
    }
  }

  protected void performPostRefactoring(UsageInfo[] usages) {
    Set<PsiFile> affectedFiles = new THashSet<PsiFile>();
    for (UsageInfo usage : usages) {
      if (usage instanceof PhpMoveClassUsageInfo) {
        PsiFile file = ((PhpMoveClassUsageInfo) usage).secondStepProcess(myProject, mySettings.getDestinationNamespace(), mySettings.getClassForRefactoring());
        // A null result means there is no file to clean up; the set holds each file once, so
        // imports are optimized once per file.
        if (file != null) {
          affectedFiles.add(file);
        }
      }
    }
    optimizeImports(affectedFiles);
  }

  protected String getCommandName() {
    return REFACTORING_NAME;
  }
}
