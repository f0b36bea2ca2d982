/*
 * Flags references to internal PHP elements made from outside the code that owns them. The visitor
 * sends method calls, function calls, class references, class constants, fields and constants to
 * one check method, each with its own message key. The check resolves the reference and then
 * applies a chain of early returns. A report is made only when the target is internal, lies in
 * another file and another source root, is not exempted by the test-code rule, and carries an
 * @internal doc tag.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class PhpInternalEntityUsedInspection extends PhpInspection {
  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        check(reference, PhpBundle.message("inspection.message.method.ref.marked.as.internal"), holder);
      }

      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        check(reference, PhpBundle.message("inspection.message.function.ref.marked.as.internal"), holder);
      }

      @Override
      public void visitPhpClassReference(ClassReference reference) {
        check(reference, PhpBundle.message("inspection.message.class.ref.marked.as.internal"), holder);
      }

      @Override
      public void visitPhpClassConstantReference(ClassConstantReference reference) {
        check(reference, PhpBundle.message("inspection.message.constant.ref.marked.as.internal"), holder);
      }

      @Override
      public void visitPhpFieldReference(FieldReference reference) {
        check(reference, PhpBundle.message("inspection.message.field.ref.marked.as.internal"), holder);
      }

      @Override
      public void visitPhpConstantReference(ConstantReference reference) {
        // Uses the same message key as class constants, so both kinds of constant share one
        // wording.
        check(reference, PhpBundle.message("inspection.message.constant.ref.marked.as.internal"), holder);
      }
    };
  }

  /**
   * Each return below is an exemption, checked from cheapest to most costly; unresolved references
   * and targets that are not named elements are skipped.
   */
  private static void check(PhpReference reference, @InspectionMessage String desc, ProblemsHolder holder) {
    PsiElement element = reference.resolve();

    if (element instanceof PhpNamedElement) {
      // Both isInternal and, later, an @internal doc tag are required before anything is reported.
      if (!((PhpNamedElement)element).isInternal()) {
        return;
      }

      PsiFile referenceFile = reference.getContainingFile();
      PsiFile resolvedElementFile = element.getContainingFile();
      // Uses in the file that declares the element are always allowed.
      if (resolvedElementFile.equals(referenceFile)) {
        return;
      }

      ProjectFileIndex index = ProjectRootManager.getInstance(holder.getProject()).getFileIndex();
      VirtualFile referenceVirtualFile = referenceFile.getVirtualFile();
      VirtualFile resolvedVirtualFile = resolvedElementFile.getVirtualFile();

      // Objects.equals also treats two files that both lack a source root (null and null) as one
      // root, so those uses are skipped too.
      if (Objects.equals(index.getSourceRootForFile(referenceVirtualFile), index.getSourceRootForFile(resolvedVirtualFile))) {
        return;
      }

      // Test sources may use internal elements of the project's own code, but not of library code.
      if (index.isInTestSourceContent(referenceVirtualFile) && !index.isInLibrary(resolvedVirtualFile)) {
        return;
      }

      PhpDocComment docComment = ((PhpNamedElement)element).getDocComment();
      if (docComment != null && PhpDocUtil.hasDocTagWithName(docComment, "@internal")) {
        // LIKE_DEPRECATED draws the reference the way deprecated usages are shown.
        holder.registerProblem(reference, desc, ProblemHighlightType.LIKE_DEPRECATED);
      }
    }
  }
}
