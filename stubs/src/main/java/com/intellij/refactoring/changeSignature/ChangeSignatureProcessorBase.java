// Stand-in for the IDE platform's ChangeSignatureProcessorBase: runs a signature change through the registered usage processors.
package com.intellij.refactoring.changeSignature;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.intellij.refactoring.ui.ConflictsDialog;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.containers.MultiMap;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ChangeSignatureProcessorBase extends BaseRefactoringProcessor {
  protected final ChangeInfo myChangeInfo;

  protected ChangeSignatureProcessorBase(@NotNull Project project, ChangeInfo changeInfo) {
    super(project);
    myChangeInfo = changeInfo;
  }

  public ChangeInfo getChangeInfo() {
    return myChangeInfo;
  }

  @Override
  protected UsageInfo @NotNull [] findUsages() {
    List<UsageInfo> usages = new ArrayList<>();
    for (ChangeSignatureUsageProcessor processor : ChangeSignatureUsageProcessor.EP_NAME.getExtensions()) {
      Collections.addAll(usages, processor.findUsages(myChangeInfo));
    }
    return usages.toArray(UsageInfo.EMPTY_ARRAY);
  }

  /**
   * Unlike the platform, this stub does not ask the processors' registerConflictResolvers for
   * resolve snapshots, nor apply them after the change.
   */
  @Override
  protected void performRefactoring(UsageInfo @NotNull [] usages) {
    ChangeSignatureUsageProcessor[] processors = ChangeSignatureUsageProcessor.EP_NAME.getExtensions();
    for (UsageInfo usage : usages) {
      for (ChangeSignatureUsageProcessor processor : processors) {
        if (processor.processUsage(myChangeInfo, usage, true, usages)) break;
      }
    }
    for (ChangeSignatureUsageProcessor processor : processors) {
      if (processor.processPrimaryMethod(myChangeInfo)) break;
    }
    for (UsageInfo usage : usages) {
      for (ChangeSignatureUsageProcessor processor : processors) {
        if (processor.processUsage(myChangeInfo, usage, false, usages)) break;
      }
    }
  }

  @Override
  protected @NotNull String getCommandName() {
    return "Change Signature";
  }

  /** Gathers the conflicts every registered usage processor finds for the change. */
  public static void collectConflictsFromExtensions(@NotNull com.intellij.openapi.util.Ref<UsageInfo[]> refUsages,
                                                    @NotNull MultiMap<PsiElement, String> conflicts, @NotNull ChangeInfo info) {
    for (ChangeSignatureUsageProcessor processor : ChangeSignatureUsageProcessor.EP_NAME.getExtensions()) {
      MultiMap<PsiElement, String> found = processor.findConflicts(info, refUsages);
      if (found != null) conflicts.putAllValues(found);
    }
  }

  protected ConflictsDialog prepareConflictsDialog(MultiMap<PsiElement, String> conflicts, UsageInfo[] usages) {
    return new ConflictsDialog(myProject, conflicts);
  }

  /** Called when the conflicts were shown; nothing to record here. */
  protected void prepareSuccessful() {
  }
}
