/*
 * Visits class references and skips any reference that has no name. Each remaining reference is
 * resolved to all of its candidate declarations, and these are passed to a subclass hook together
 * with the element to highlight. The visitor holds no state of its own; the holder and the
 * on-the-fly flag are passed through unchanged from buildVisitor.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.lang.ASTNode;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveResult;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

/**
 * Base for inspections of class references: resolves each named class reference and hands the
 * results, with the name element as anchor, to {@link #checkClassResolveResult}.
 */
public abstract class PhpUndefinedClassInspectionBase extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpClassReference(ClassReference reference) {
        String name = reference.getName();
        // A null or empty name leaves nothing to look up, so nothing is passed on for that
        // reference.
        if (name == null || name.isEmpty()) return;
        ASTNode nameNode = reference.getNameNode();
        // If the reference has no name node, the whole reference serves as the anchor.
        PsiElement anchor = nameNode != null ? nameNode.getPsi() : reference;
        // All resolve results are passed, not just the first, so the subclass can tell an empty
        // result from several candidates.
        checkClassResolveResult(reference, name, anchor, reference.multiResolve(false), holder, isOnTheFly);
      }
    };
  }

  protected abstract void checkClassResolveResult(PhpReference reference,
                                                  String name,
                                                  PsiElement anchor,
                                                  ResolveResult[] results,
                                                  @NotNull ProblemsHolder holder,
                                                  boolean isOnTheFly);
}
