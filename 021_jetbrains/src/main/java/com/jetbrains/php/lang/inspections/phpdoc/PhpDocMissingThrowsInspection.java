/*
 * Flags function and method doc comments whose @throws types do not cover every exception class
 * the function throws. The check is one-sided: each thrown type must match some documented type
 * through PhpDocSignatureInspection.typesMatch, while extra documented exceptions are never
 * reported. Problems are registered on the doc comment and offer the update-doc quick fix owned by
 * PhpDocSignatureInspection.
 */
package com.jetbrains.php.lang.inspections.phpdoc;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpDocMissingThrowsInspection extends PhpInspection {
  @NotNull
  public HighlightDisplayLevel getDefaultLevel() {
    return HighlightDisplayLevel.WEAK_WARNING;
  }

  /**
   * The fix instance is shared with PhpDocSignatureInspection, not created here.
   */
  private static final LocalQuickFix FIXES[] = new LocalQuickFix[]{PhpDocSignatureInspection.UPDATE_PHP_DOC_QUICK_FIX};
  private static final String DISPLAY_NAME = PhpBundle.message("inspection.doc.throws");

  private static final String MESSAGE = PhpBundle.message("inspection.doc.throws.problem");

  @Nls
  @NotNull
  @Override
  public String getDisplayName() {
    return DISPLAY_NAME;
  }

  @NotNull
  @Override
  public String[] getGroupPath() {
    return GROUP_PATH_PHPDOC;
  }

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunction(Function function) {
        if (!PhpDocUtil.hasDocCommentWithPHPDocTags(function)) {
          return;
        }
        final PhpDocComment docComment = function.getDocComment();
        if (docComment == null) {
          return;
        }
        if (!checkThrows(docComment, function)) {
          reportMissingThrows(holder, docComment);
        }
      }

      @Override
      public void visitPhpMethod(Method method) {
        if (!PhpDocUtil.hasDocCommentWithPHPDocTags(method)) {
          return;
        }
        final PhpDocComment docComment = method.getDocComment();
        //we do not suggest add missing PhpDoc here
        //hence docComment == null
        if (docComment == null) {
          return;
        }
        // Only methods skip @inheritDoc blocks, because they can take documentation from a parent;
        // plain functions are always checked.
        if (docComment.hasInheritDocTag()) {
          return;
        }
        if (!checkThrows(docComment, method)) {
          reportMissingThrows(holder, docComment);
        }
      }
    };
  }

  private static void reportMissingThrows(@NotNull ProblemsHolder holder, PhpDocComment docComment) {
    holder.registerProblem(docComment, MESSAGE, FIXES);
  }

  // False if docComment.@throws is less than actual function.throws
  private static boolean checkThrows(@NotNull PhpDocComment comment, @NotNull Function function) {
    // Each thrown type is made global before matching, and the first one with no match returns
    // false. If a function throws A and B but the doc lists only A, the result is false. A
    // function that throws nothing always passes.
    PhpType[] funcExceptions = function.getExceptionClasses();
    PhpType[] docExceptions = comment.getExceptionClasses();
    if (funcExceptions.length > 0) {
      for (PhpType exceptionClass : funcExceptions) {
        exceptionClass = exceptionClass.global(function.getProject());
        boolean isDocumented = false;
        for (PhpType docExceptionClass : docExceptions) {
          if (PhpDocSignatureInspection.typesMatch(docExceptionClass, exceptionClass)) {
            isDocumented = true;
            break;
          }
        }
        if (!isDocumented) {
          return false;
        }
      }
    }
    return true;
  }
}
