/*
 * Base filter for the phases of the unused declaration inspection. Subclasses narrow accepts by
 * calling this version first, so entry points stay excluded in every phase.
 */
package com.jetbrains.php.lang.inspections.deadcode.filters;

import com.intellij.codeInspection.GlobalInspectionContext;
import com.jetbrains.php.lang.inspections.deadcode.PhpUnusedDeclarationInspection;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefElementImpl;
import org.jetbrains.annotations.NotNull;

/** Picks the graph nodes the unused declaration inspection looks at in one phase: never entry points. */
public abstract class PhpCommonRefFilter {
  protected final PhpUnusedDeclarationInspection myTool;
  protected final GlobalInspectionContext myContext;

  protected PhpCommonRefFilter(@NotNull PhpUnusedDeclarationInspection tool, @NotNull GlobalInspectionContext context) {
    myTool = tool;
    myContext = context;
  }

  public boolean accepts(@NotNull PhpRefElementImpl refElement) {
    // A node is rejected if the graph marks it as an entry or the tool's entry point check accepts
    // it.
    return !refElement.isEntry() && !myTool.isSuitedForEntryPoint(refElement);
  }
}
