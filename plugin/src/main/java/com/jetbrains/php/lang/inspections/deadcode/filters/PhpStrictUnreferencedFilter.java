/*
 * First-phase filter: it keeps the base exclusion of entry points and additionally requires that
 * the node was never called.
 */
package com.jetbrains.php.lang.inspections.deadcode.filters;

import com.intellij.codeInspection.GlobalInspectionContext;
import com.jetbrains.php.lang.inspections.deadcode.PhpUnusedDeclarationInspection;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefElementImpl;
import org.jetbrains.annotations.NotNull;

/** The first phase: nodes that nothing in the graph refers to at all. */
public class PhpStrictUnreferencedFilter extends PhpCommonRefFilter {
  public PhpStrictUnreferencedFilter(@NotNull PhpUnusedDeclarationInspection tool, @NotNull GlobalInspectionContext context) {
    super(tool, context);
  }

  @Override
  public boolean accepts(@NotNull PhpRefElementImpl refElement) {
    // The base check runs first, so an entry point is rejected even when wasNotCalled is true.
    return super.accepts(refElement) && refElement.wasNotCalled();
  }
}
