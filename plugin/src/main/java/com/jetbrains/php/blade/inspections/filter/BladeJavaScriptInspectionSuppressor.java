/*
 * Hides two kinds of JavaScript reports in code that overlaps Blade-controlled text. It reuses the
 * static helpers of the PHP suppressor: a report is hidden if the element strictly intersects a
 * non-editable fragment of its injected document, or if it sits in a non-Blade injection inside a
 * Blade file.
 */
package com.jetbrains.php.blade.inspections.filter;

import com.intellij.codeInspection.InspectionSuppressor;
import com.intellij.codeInspection.SuppressQuickFix;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Blade Inspection suppressor for related JavaScript type of inspections
 * 1) EqualityComparisonWithCoercionJS
 * 2) JSAnnotator (on "->")
 */
public class BladeJavaScriptInspectionSuppressor implements InspectionSuppressor {

  public boolean isSuppressedFor(@NotNull PsiElement element, @NotNull String toolId) {
    // Any tool id starting with JSAnnotator qualifies, but only when the element's text is exactly
    // the arrow operator.
    if (toolId.startsWith("JSAnnotator") && element.getText().equals("->")) { // PHP arrow operator
      return needSuppressFor(element);
    }

    if (toolId.equals("EqualityComparisonWithCoercionJS")) {
      return needSuppressFor(element);
    }

    return false;
  }

  private static boolean needSuppressFor(@NotNull PsiElement element) {
    List<TextRange> nonEditableFragments = BladePhpInspectionSuppressor.getNonEditableFragments(element.getContainingFile());
    // With intersectsStrict, touching ranges do not count: a fragment ending at offset 10 and an
    // element starting at 10 do not intersect.
    if (ContainerUtil.exists(nonEditableFragments, f -> f.intersectsStrict(element.getTextRange()))) {
      return true;
    }

    return BladePhpInspectionSuppressor.isCustomInjectionInBlade(element);
  }

  @Override
  public SuppressQuickFix @NotNull [] getSuppressActions(@Nullable PsiElement element, @NotNull String toolId) {
    return SuppressQuickFix.EMPTY_ARRAY;
  }
}
