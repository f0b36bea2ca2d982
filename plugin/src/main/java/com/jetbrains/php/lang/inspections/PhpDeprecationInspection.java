/*
 * Marks references to deprecated PHP elements with deprecated-style highlighting. Each visit
 * method passes the reference and a kind-specific message to check, where #ref is replaced by the
 * reference text. check collects the declarations the reference may resolve to. It reports once if
 * any of them is marked deprecated and has an @deprecated tag in its doc comment. Because every
 * resolve candidate is examined, an ambiguous name with several declarations is flagged if even
 * one of them qualifies.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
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

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpDeprecationInspection extends PhpInspection {
  private static final String DISPLAY_NAME = "Deprecated";

  @NotNull
  @Override
  public HighlightDisplayLevel getDefaultLevel() {
    // Weak warning by default, so deprecated usages are highlighted less strongly than ordinary
    // warnings.
    return HighlightDisplayLevel.WEAK_WARNING;
  }

  @NotNull
  @Override
  public String[] getGroupPath() {
    return GROUP_PATH_GENERAL;
  }

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        check(reference, "Method #ref is deprecated", holder);
      }

      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        check(reference, "Function #ref is deprecated", holder);
      }

      @Override
      public void visitPhpClassReference(ClassReference reference) {
        check(reference, "Class #ref is deprecated", holder);
      }

      @Override
      public void visitPhpClassConstantReference(ClassConstantReference reference) {
        check(reference, "Constant #ref is deprecated", holder);
      }

      @Override
      public void visitPhpFieldReference(FieldReference reference) {
        check(reference, "Field #ref is deprecated", holder);
      }

      @Override
      public void visitPhpConstantReference(ConstantReference reference) {
        check(reference, "constant #ref is deprecated", holder);
      }
    };
  }

  public static final String DEPRECATED_TAG = "@deprecated";

  /**
   * All declarations the reference resolves to (every candidate, not only the single best one), without nulls or
   * repeats.
   */
  public static @NotNull Collection<? extends PsiElement> multiResolve(@NotNull PhpReference reference) {
    // Results without an element are dropped, and distinct removes candidates that are equal to
    // each other.
    return Arrays.stream(reference.multiResolve(false)).map(ResolveResult::getElement)
      .filter(Objects::nonNull).distinct().collect(Collectors.toList());
  }

  private static void check(PsiReference reference, String desc, ProblemsHolder holder) {
    Collection<? extends PsiElement> candidates;
    // PHP references go through multiResolve so every candidate is checked; other references fall
    // back to their single resolve result.
    if (reference instanceof PhpReference) {
      candidates = multiResolve((PhpReference) reference);
    } else {
      // If resolve() gives null, the list holds one null, which fails the instanceof test below,
      // so nothing is reported.
      candidates = Collections.singletonList(reference.resolve());
    }

    for (PsiElement element : candidates) {
      if (element instanceof PhpNamedElement) {
        // isDeprecated alone is not enough: a problem also needs an @deprecated tag in that
        // element's own doc comment.
        if (!((PhpNamedElement) element).isDeprecated())
          continue;

        PhpDocComment docComment = ((PhpNamedElement) element).getDocComment();
        if (docComment != null) {
          PsiElement[] elements = docComment.getTagElementsByName(DEPRECATED_TAG);
          // Example: a function declared twice, once plain and once tagged @deprecated, gets a
          // single problem. The return stops at the first match, so one reference is never
          // reported twice.
          if (elements.length > 0) {
            holder.registerProblem(reference, desc, ProblemHighlightType.LIKE_DEPRECATED);
            return;
          }
        }
      }
    }
  }

  @Nls
  @NotNull
  @Override
  public String getDisplayName() {
    return DISPLAY_NAME;
  }
}
