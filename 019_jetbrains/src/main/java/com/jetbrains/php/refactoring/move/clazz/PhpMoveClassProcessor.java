/*
 * Moves a PHP class into another namespace as an IDE refactoring built on a shared base processor.
 * Usages come from three sources: a declaration usage, code references found by search in the
 * refactoring scope, and text occurrences in strings, comments or plain text. Usages are handled
 * in two passes: the main step runs firstStepProcess on each class usage and sets aside non-code
 * usages, and the post step runs secondStepProcess, optimizes imports in the touched files,
 * notifies the element listener and reports statistics. The settings object supplies the class and
 * destination namespace to every stage.
 */
package com.jetbrains.php.refactoring.move.clazz;

import com.intellij.openapi.command.undo.BasicUndoableAction;
import com.intellij.openapi.command.undo.UndoManager;
import com.intellij.openapi.command.undo.UndoableAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.refactoring.listeners.RefactoringElementListener;
import com.intellij.refactoring.listeners.UndoRefactoringElementListener;
import com.intellij.refactoring.ui.UsageViewDescriptorAdapter;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.refactoring.util.NonCodeUsageInfo;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewDescriptor;
import com.intellij.usageView.UsageViewUtil;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.refactoring.PhpBaseRefactoringProcessor;
import com.jetbrains.php.refactoring.move.statistics.PhpMoveRefactoringUsageCollector;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMoveClassProcessor extends PhpBaseRefactoringProcessor {

  private static final Logger LOG = Logger.getInstance(PhpMoveClassProcessor.class);

  private final PhpMoveClassSettings mySettings;
  /**
   * Both flags are passed unchanged to findNonCodeUsages and decide which text occurrences are
   * collected.
   */
  private final boolean mySearchInStringsAndComments;
  private final boolean mySearchForTextOccurrences;

  protected PhpMoveClassProcessor(@NotNull Project project,
                                  @NotNull PhpMoveClassSettings settings,
                                  boolean searchInStringsAndComments,
                                  boolean searchForTextOccurrences) {
    super(project);
    mySettings = settings;
    mySearchInStringsAndComments = searchInStringsAndComments;
    mySearchForTextOccurrences = searchForTextOccurrences;
  }

  @Override
  protected @NotNull UsageViewDescriptor createUsageViewDescriptor(UsageInfo @NotNull [] usages) {
    return new UsageViewDescriptorAdapter() {
      @Override
      public PsiElement @NotNull [] getElements() {
        // The usage view lists only the class being moved as the processed element, whatever
        // usages were found.
        return new PsiElement[]{mySettings.getClassForRefactoring()};
      }

      @Override
      public String getProcessedElementsHeader() {
        return getRefactoringName();
      }

      @Override
      public String getCommentReferencesText(int usagesCount, int filesCount) {
        // The message is fixed and ignores the usage and file counts.
        return PhpBundle.message("refactoring.move.class.in.non.code.message");
      }
    };
  }

  @Override
  protected UsageInfo @NotNull [] findUsages() {
    List<UsageInfo> result = new ArrayList<>();
    PhpClass clazz = mySettings.getClassForRefactoring();
    // An invalid class yields an empty usage array, so nothing is moved and only a warning is
    // logged.
    if (!clazz.isValid()) {
      LOG.warn("Target class psi element is invalid");
      return UsageInfo.EMPTY_ARRAY;
    }

    // One scope holder is computed for the class and shared by the declaration usage and every
    // reference usage.
    PhpPsiElement scopeHolder = PhpCodeInsightUtil.findScopeForUseOperator(clazz);
    result.add(PhpMoveClassUsageInfoProvider.createDeclarationUsageInfo(scopeHolder, mySettings));
    ReferencesSearch.SearchParameters searchParameters =
      new ReferencesSearch.SearchParameters(clazz, myRefactoringScope, false);

    for (PsiReference reference : ReferencesSearch.search(searchParameters)) {
      PhpMoveClassUsageInfo info = PhpMoveClassUsageInfoProvider.createReferenceUsageInfo(scopeHolder, mySettings, reference);
      // References for which the provider returns null are left out of the result.
      if (info != null) {
        result.add(info);
      }
    }
    String fqn = clazz.getFQN();
    StringBuilder fqnBuilder = new StringBuilder();
    // The new qualified name is built from the destination and the short class name, e.g.
    // destination App\Models and class User give App\Models\User, while an empty destination gives
    // just User with no separator.
    if (StringUtil.isNotEmpty(mySettings.getDestinationNamespace())) {
      fqnBuilder.append(mySettings.getDestinationNamespace()).append("\\");
    }
    fqnBuilder.append(clazz.getName());

    List<UsageInfo> nonCodeUsages = new ArrayList<>();
    final String name = PhpLangUtil.toName(fqn);
    // The name derived from the current FQN is the text searched for, and the built string is what
    // found occurrences are tied to.
    findNonCodeUsages(clazz, myRefactoringScope, name, fqnBuilder.toString(), nonCodeUsages, mySearchInStringsAndComments,
                      mySearchForTextOccurrences);

    if (!nonCodeUsages.isEmpty()) {
      result.addAll(nonCodeUsages);
    }
    // Duplicates are dropped, e.g. a place reached both by the reference search and by the text
    // search.
    return UsageViewUtil.removeDuplicatedUsages(result.toArray(UsageInfo.EMPTY_ARRAY));
  }

  @Override
  protected void performMainRefactoring(UsageInfo[] usages) {
    for (UsageInfo usage : usages) {
      // Usages that are neither class usages nor non-code usages are ignored here.
      if (usage instanceof PhpMoveClassUsageInfo) {
        ((PhpMoveClassUsageInfo)usage).firstStepProcess(myProject, mySettings.getDestinationNamespace(), mySettings.getClassForRefactoring());
      }
      else if (usage instanceof NonCodeUsageInfo) {
        // Non-code usages are not changed in this pass; they are kept in the inherited list.
        myNonCodeUsageInfos.add((NonCodeUsageInfo)usage);
      }
    }
  }

  @Override
  protected void performPostRefactoring(UsageInfo[] usages) {
    Set<PsiFile> affectedFiles = new THashSet<>();
    // The FQN and listener are taken before the second-step loop, so the undo hook gets the name
    // the class had when this step began.
    String oldFQN = mySettings.getClassForRefactoring().getFQN();
    RefactoringElementListener listener = getTransaction().getElementListener(mySettings.getClassForRefactoring());

    for (UsageInfo usage : usages) {
      if (usage instanceof PhpMoveClassUsageInfo) {
        try {
          PsiFile file = ((PhpMoveClassUsageInfo)usage)
            .secondStepProcess(myProject, mySettings.getDestinationNamespace(), mySettings.getClassForRefactoring());
          if (file != null) {
            affectedFiles.add(file);
          }
        }
        catch (IncorrectOperationException e) {
          // A failure on one usage shows an error and the loop goes on with the remaining usages.
          CommonRefactoringUtil.showErrorMessage(getRefactoringName(), e.getMessage(), null, myProject);
        }
      }
    }
    // Only files returned non-null by secondStepProcess get their imports optimized.
    optimizeImports(affectedFiles);
    fireListener(listener, oldFQN);

    PhpMoveRefactoringUsageCollector.triggerMoveRefactoringFinished(myProject, "move.class");
  }

  private void fireListener(@Nullable RefactoringElementListener listener, @NotNull String oldFQN) {
    // With no listener nothing is notified and no undo action is registered.
    if (listener != null) {
      listener.elementMoved(mySettings.getClassForRefactoring());
      final UndoableAction action = new BasicUndoableAction() {
        @Override
        public void undo() {
          // Undo reverts the listener only if it supports undo, passing the saved old FQN; redo
          // does nothing.
          if (listener instanceof UndoRefactoringElementListener) {
            ((UndoRefactoringElementListener)listener)
              .undoElementMovedOrRenamed(mySettings.getClassForRefactoring(), oldFQN);
          }
        }

        @Override
        public void redo() {
        }
      };
      UndoManager.getInstance(myProject).undoableActionPerformed(action);
    }
  }

  @Override
  protected @NotNull String getCommandName() {
    return getRefactoringName();
  }

  @NlsContexts.DialogTitle
  public static String getRefactoringName() {
    return PhpBundle.message("refactoring.move.class.name");
  }
}
