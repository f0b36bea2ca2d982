// Stand-in for the IDE platform's AnnotationHolder: collects what annotators report.
package com.intellij.lang.annotation;

import org.jetbrains.annotations.NotNull;

public interface AnnotationHolder {
  @NotNull AnnotationBuilder newAnnotation(@NotNull HighlightSeverity severity, @NotNull String message);

  /** An annotation with no message, e.g. for colouring only. */
  default @NotNull AnnotationBuilder newSilentAnnotation(@NotNull HighlightSeverity severity) {
    return newAnnotation(severity, "");
  }
}
