package com.jetbrains.php.lang.psi.resolve.types.exclusions;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/**
 * Tells where type inference should not run, e.g. in generated code that is too large to be
 * worth it.
 */
public interface PhpTypeInferenceExclusion {
  ExtensionPointName<PhpTypeInferenceExclusion> EP_NAME = ExtensionPointName.create("com.jetbrains.php.typeInferenceExclusion");

  boolean isExcludedFromTypeInference(@NotNull PsiElement context);
}
