/*
 * Quick fix that copies a method's PHPDoc from a same-named method of the containing class's
 * direct superclass. applyFix lifts a reported identifier to its parent and looks up a base
 * comment with getBaseDocComment. It then inserts a copy of that comment before the method. If no
 * base comment is found, the file is left unchanged.
 */
package com.jetbrains.php.lang.inspections.phpdoc;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpAddDocCommentFromBaseQuickFix implements LocalQuickFix {
  public static final PhpAddDocCommentFromBaseQuickFix INSTANCE = new PhpAddDocCommentFromBaseQuickFix();
  public static final String NAME = "Copy PhpDoc from Parent";

  /**
   * Returns null for non-methods, methods outside a class, classes without a superclass, or when
   * nothing in the superclass matches.
   */
  @Nullable
  static PhpDocComment getBaseDocComment(PsiElement element) {
    if (!(element instanceof Method)) {
      return null;
    }
    Method method = (Method)element;
    PhpClass clazz = method.getContainingClass();
    if (clazz == null) {
      return null;
    }
    PhpClass superClass = clazz.getSuperClass();
    if (superClass == null) {
      return null;
    }
    // Only getSuperClass is searched, so interfaces and further ancestors are not consulted.
    for (Method m : superClass.getMethods()) {
      // Names are compared ignoring case and only parameter counts must agree; parameter types are
      // not compared.
      if (method.getName().equalsIgnoreCase(m.getName()) && method.getParameters().length == m.getParameters().length) {
        // The first match wins even if its doc comment is null, so later matches are never
        // checked.
        return m.getDocComment();
      }
    }
    return null;
  }

  @Override
  @NotNull
  public String getName() {
    return NAME;
  }

  @NotNull
  public String getFamilyName() {
    return NAME;
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    PsiElement element = descriptor.getPsiElement();
    // A name token is replaced by its parent so getBaseDocComment can see the Method.
    if (PhpPsiUtil.isOfType(element, PhpTokenTypes.IDENTIFIER)) {
      element = element.getParent();
    }
    final PhpDocComment baseDocComment = getBaseDocComment(element);
    if (baseDocComment != null) {
      // Inserting a copy leaves the superclass's own comment where it is.
      final PsiElement docCopy = baseDocComment.copy();
      assert  docCopy instanceof PhpDocComment: "A copy of PSI element is expected to be PhpDocComment";
      PhpCodeEditUtil.insertDocCommentBefore(element, (PhpDocComment)docCopy);
    }
  }

  /** Puts the doc comment before the element (a function, class or member). */
  public static void addDocCommentForElement(@NotNull PsiElement element, @NotNull PhpDocComment docComment) {
    PhpCodeEditUtil.insertDocCommentBefore(element, docComment);
  }
}
