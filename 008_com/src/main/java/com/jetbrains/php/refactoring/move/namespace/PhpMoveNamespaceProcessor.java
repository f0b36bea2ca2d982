/*
 * Runs the move-namespace refactoring over a fixed set of namespaces, a target name and a map from
 * old relative file paths to new file locations. findUsages passes all of this state, plus both
 * search flags, to PhpMoveNamespaceUsageSearcher. performMainRefactoring then applies each
 * returned PhpMoveNamespaceUsage and collects the files it touched. It stores non-code usages in
 * the inherited list and ends with one import optimization over the touched files.
 */
package com.jetbrains.php.refactoring.move.namespace;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.refactoring.util.NonCodeUsageInfo;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewDescriptor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.refactoring.PhpBaseRefactoringProcessor;
import com.jetbrains.php.refactoring.PhpFileCreationInfo;

import gnu.trove.THashSet;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMoveNamespaceProcessor extends PhpBaseRefactoringProcessor {
  private String myNewNamespaceName;
  private Collection<PhpNamespace> myNamespaces;
  /**
   * Keyed by old relative path; passed unchanged to the usage searcher, which decides which usages
   * carry a file move.
   */
  private Map<String, PhpFileCreationInfo> myOldPathToNew;
  private final boolean mySearchInStringsAndComments;
  private final boolean mySearchForTextOccurrences;

  protected PhpMoveNamespaceProcessor(@NotNull Project project, @NotNull Collection<PhpNamespace> namespace, @NotNull String newNamespaceName,
                                      @NotNull Map<String, PhpFileCreationInfo> oldRelativePathToNew, boolean searchInStringsAndComments,
                                      boolean searchForTextOccurrences) {
    super(project);
    myNamespaces = namespace;
    myNewNamespaceName = newNamespaceName;
    myOldPathToNew = oldRelativePathToNew;
    mySearchInStringsAndComments = searchInStringsAndComments;
    mySearchForTextOccurrences = searchForTextOccurrences;
  }

  @NotNull
  @Override
  protected UsageViewDescriptor createUsageViewDescriptor(@NotNull UsageInfo[] usages) {
    UsageViewDescriptor descriptor = new UsageViewDescriptor() {
      @NotNull
      @Override
      public PsiElement[] getElements() {
        // No processed elements are listed; the view shows only the bundle texts below.
        return PsiElement.EMPTY_ARRAY;
      }

      @Override
      public String getProcessedElementsHeader() {
        return PhpBundle.message("refactoring.move.namespace.header.message");
      }

      @Override
      public String getCodeReferencesText(int usagesCount, int filesCount) {
        // Returns the same bundle text whatever the usage and file counts.
        return PhpBundle.message("refactoring.move.namespace.message");
      }

      @Nullable
      @Override
      public String getCommentReferencesText(int usagesCount, int filesCount) {
        return PhpBundle.message("refactoring.move.namespace.in.non.code.message");
      }
    };
    return descriptor;
  }

  @NotNull
  @Override
  protected UsageInfo[] findUsages() {
    return PhpMoveNamespaceUsageSearcher.getInstance(myProject)
      .findUsages(myNamespaces, myNewNamespaceName, myOldPathToNew, mySearchInStringsAndComments, mySearchForTextOccurrences);
  }

  @Override
  protected void performMainRefactoring(UsageInfo[] usages) {
    // A set, so a file with several usages is optimized only once.
    final Set<PsiFile> affectedFiles = new THashSet<>();
    for (UsageInfo i : usages) {
      if (i instanceof PhpMoveNamespaceUsage) {
        ((PhpMoveNamespaceUsage)i).performRefactoring();
        final PsiFile file = i.getFile();
        // The file is read after performRefactoring, which may have moved it; null or invalid
        // files are left out of import optimization.
        if (file != null && file.isValid()) affectedFiles.add(file);
      }
      else if (i instanceof NonCodeUsageInfo) {
        // Non-code usages are not edited here, only kept in the inherited myNonCodeUsageInfos
        // list.
        myNonCodeUsageInfos.add((NonCodeUsageInfo)i);
      }
    }
    // Runs after every usage has been applied, so imports are cleaned against the final text.
    optimizeImports(affectedFiles);
  }

  @Override
  protected String getCommandName() {
    return PhpMoveNamespaceDelegate.REFACTORING_NAME;
  }
}
