/*
 * Runs the move-namespace refactoring for a collection of PHP namespaces. The usage searcher
 * collects code usages and non-code occurrences, using the target namespace name and the file-path
 * map. performMainRefactoring then applies each code usage and remembers the files it touched. It
 * hands non-code usages to the inherited list and finally optimizes imports in the touched files.
 */
package com.jetbrains.php.refactoring.move.namespace;

import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.refactoring.util.NonCodeUsageInfo;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewDescriptor;
import com.intellij.util.containers.ContainerUtil;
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
  private final String myNewNamespaceName;
  private final Collection<PhpNamespace> myNamespaces;
  /**
   * Passed to the usage searcher unchanged; this class never reads or alters its entries.
   */
  private final Map<String, PhpFileCreationInfo> myOldPathToNew;
  private final boolean mySearchInStringsAndComments;
  private final boolean mySearchForTextOccurrences;

  protected PhpMoveNamespaceProcessor(@NotNull Project project,
                                      @NotNull Collection<PhpNamespace> namespace,
                                      @NotNull String newNamespaceName,
                                      @NotNull Map<String, PhpFileCreationInfo> oldRelativePathToNew,
                                      boolean searchInStringsAndComments,
                                      boolean searchForTextOccurrences) {
    super(project);

    myNamespaces = namespace;
    myNewNamespaceName = newNamespaceName;
    myOldPathToNew = oldRelativePathToNew;
    mySearchInStringsAndComments = searchInStringsAndComments;
    mySearchForTextOccurrences = searchForTextOccurrences;
  }

  @Override
  protected @NotNull UsageViewDescriptor createUsageViewDescriptor(@NotNull UsageInfo @NotNull [] usages) {
    return new UsageViewDescriptor() {
      @Override
      public @NotNull PsiElement @NotNull [] getElements() {
        // No elements are reported as being refactored, so the usage view shows only the headers
        // and the found usages.
        return PsiElement.EMPTY_ARRAY;
      }

      @Override
      public String getProcessedElementsHeader() {
        return PhpBundle.message("refactoring.move.namespace.header.message");
      }

      @Override
      public String getCodeReferencesText(int usagesCount, int filesCount) {
        // The same text is returned whatever the usage and file counts are.
        return PhpBundle.message("refactoring.move.namespace.message");
      }

      @Override
      public @Nullable String getCommentReferencesText(int usagesCount, int filesCount) {
        return PhpBundle.message("refactoring.move.namespace.in.non.code.message");
      }
    };
  }

  @Override
  protected UsageInfo @NotNull [] findUsages() {
    // All options are forwarded as given, and this class adds no filtering of its own. What the
    // preview shows and what gets changed is decided entirely by the searcher.
    return PhpMoveNamespaceUsageSearcher.getInstance(myProject)
                                        .findUsages(myNamespaces, myNewNamespaceName, myOldPathToNew, mySearchInStringsAndComments,
                                                    mySearchForTextOccurrences);
  }

  @Override
  protected void performMainRefactoring(UsageInfo[] usages) {
    // Files are held through smart pointers because applying usages rewrites PSI, which can
    // invalidate plain references before imports are optimized. The set also keeps one entry per
    // file when a file has several usages.
    Set<SmartPsiElementPointer<PsiFile>> affectedFiles = new THashSet<>();

    for (UsageInfo usage : usages) {
      if (usage instanceof PhpMoveNamespaceUsage) {
        //noinspection ConstantConditions
        ((PhpMoveNamespaceUsage)usage).performRefactoring();

        PsiFile file = usage.getFile();

        // A usage may leave its file null or invalid after the edit; such files are skipped rather
        // than tracked.
        if (file != null && file.isValid()) {
          affectedFiles.add(SmartPointerManager.getInstance(myProject).createSmartPsiElementPointer(file));
        }
      }
      else if (usage instanceof NonCodeUsageInfo) {
        // Non-code usages are not changed here; they are only gathered into the inherited list for
        // later handling.
        myNonCodeUsageInfos.add((NonCodeUsageInfo)usage);
      }
    }

    // Queued background tasks are finished first so that import optimization runs against
    // up-to-date indexes after the edits.
    DumbService.getInstance(myProject).completeJustSubmittedTasks();
    // Pointers whose file no longer resolves return null and are dropped by mapNotNull, so only
    // live files are optimized.
    optimizeImports(ContainerUtil.mapNotNull(affectedFiles, pointer -> pointer.getElement()));
  }

  @Override
  protected @NotNull String getCommandName() {
    // Reuses the refactoring name defined on the delegate so both report the same command title.
    return PhpMoveNamespaceDelegate.REFACTORING_NAME;
  }
}
