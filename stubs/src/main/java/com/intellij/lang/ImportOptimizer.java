// Stand-in for the IDE platform's ImportOptimizer: removes unused imports of a file and sorts the rest; processFile
// works out the change and the runnable it returns applies it.
package com.intellij.lang;

import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ImportOptimizer {
  boolean supports(@NotNull PsiFile file);

  @NotNull
  Runnable processFile(@NotNull PsiFile file);

  /** A change that can also say what it did, for the hint shown afterwards. */
  interface CollectingInfoRunnable extends Runnable {
    @Nullable
    String getUserNotificationInfo();
  }
}
