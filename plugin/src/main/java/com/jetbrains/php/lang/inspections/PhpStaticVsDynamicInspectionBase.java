package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.lang.annotation.HighlightSeverity;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the inspections on static/dynamic call mismatches: whether calls a magic method may
 * handle are reported too, and with which highlight type.
 */
public abstract class PhpStaticVsDynamicInspectionBase extends PhpInspection {
  public boolean SHOW_FOR_MAGIC = false;

  protected boolean isShowForMagic() {
    return SHOW_FOR_MAGIC;
  }

  /** A call a magic method may handle is less sure to be wrong, so it is shown as a weak warning. */
  protected @NotNull ProblemHighlightType getMagicHighlightType() {
    return ProblemHighlightType.WEAK_WARNING;
  }

  /** The highlight type that shows a problem at the given severity; an unknown severity keeps the inspection's own. */
  public static @NotNull ProblemHighlightType getProblemHighlightType(@Nullable HighlightSeverity severity) {
    if (severity == null) return ProblemHighlightType.GENERIC_ERROR_OR_WARNING;
    if (severity.equals(HighlightSeverity.ERROR)) return ProblemHighlightType.GENERIC_ERROR;
    if (severity.equals(HighlightSeverity.WARNING)) return ProblemHighlightType.WARNING;
    if (severity.equals(HighlightSeverity.WEAK_WARNING)) return ProblemHighlightType.WEAK_WARNING;
    if (severity.equals(HighlightSeverity.INFORMATION)) return ProblemHighlightType.INFORMATION;
    return ProblemHighlightType.GENERIC_ERROR_OR_WARNING;
  }
}
