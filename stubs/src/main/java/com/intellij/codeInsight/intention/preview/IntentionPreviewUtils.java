// Stand-in for the IDE platform's IntentionPreviewUtils: tells code whether it runs for an intention preview (never here).
package com.intellij.codeInsight.intention.preview;

import com.intellij.psi.PsiElement;
import com.intellij.util.ThrowableRunnable;

public final class IntentionPreviewUtils {
  private IntentionPreviewUtils() {
  }

  public static boolean isIntentionPreviewActive() {
    return false;
  }

  public static boolean isPreviewElement(PsiElement element) {
    return false;
  }

  /** Runs the change: at once, as there is no preview copy and no write lock here. */
  public static <E extends Throwable> void write(ThrowableRunnable<E> runnable) throws E {
    runnable.run();
  }
}
