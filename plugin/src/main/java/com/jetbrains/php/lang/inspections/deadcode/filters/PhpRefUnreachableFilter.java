package com.jetbrains.php.lang.inspections.deadcode.filters;

import com.intellij.codeInspection.GlobalInspectionContext;
import com.jetbrains.php.lang.inspections.deadcode.PhpUnusedDeclarationInspection;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefElementImpl;
import org.jetbrains.annotations.NotNull;

/** The later phases: nodes that no entry point reaches (they may still be referred to by other unreachable code). */
public class PhpRefUnreachableFilter extends PhpCommonRefFilter {
  public PhpRefUnreachableFilter(@NotNull PhpUnusedDeclarationInspection tool, @NotNull GlobalInspectionContext context) {
    super(tool, context);
  }

  @Override
  public boolean accepts(@NotNull PhpRefElementImpl refElement) {
    return super.accepts(refElement) && !refElement.isReachable();
  }
}
