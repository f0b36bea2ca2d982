package com.jetbrains.php.lang.inspections.parameterCountMismatch;

import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.refactoring.changeSignature.ChangeSignatureUsageProcessor;
import com.intellij.usageView.UsageInfo;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeInfo;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Changes a function's signature to fit a call of it.
 */
public class PhpChangeFunctionSignatureFromUsageQuickFix {
  /**
   * The usages that a change of the function's signature touches, found by the registered usage processors
   * under a cancellable progress; null when the search was cancelled.
   */
  public static @Nullable Collection<UsageInfo> getUsages(@NotNull Project project, @NotNull PhpChangeInfo changeInfo) {
    List<UsageInfo> usages = new ArrayList<>();
    Function function = changeInfo.getMethod();
    boolean completed = ProgressManager.getInstance().runProcessWithProgressSynchronously(() -> {
      for (ChangeSignatureUsageProcessor processor : ChangeSignatureUsageProcessor.EP_NAME.getExtensions()) {
        Collections.addAll(usages, processor.findUsages(changeInfo));
      }
    }, "Looking for usages of " + function.getName(), true, project);
    return completed ? usages : null;
  }
}
