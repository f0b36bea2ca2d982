package com.jetbrains.php.lang.psi.resolve.types.exclusions;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/**
 * Asks the registered exclusions whether type inference should skip an element.
 */
public final class PhpTypeInferenceExclusions {
  private PhpTypeInferenceExclusions() {
  }

  public static boolean isExcludedFromTypeInference(@NotNull PsiElement context) {
    for (PhpTypeInferenceExclusion exclusion : PhpTypeInferenceExclusion.EP_NAME.getExtensionList()) {
      if (exclusion.isExcludedFromTypeInference(context)) return true;
    }
    return false;
  }
}
