/*
 * Quick fix that copies the PhpDoc comment of a matching method in the direct superclass and
 * inserts that copy before the method the problem points at. applyFix resolves the problem
 * element, asks getBaseDocComment for the source comment and inserts it through PhpCodeEditUtil,
 * doing nothing when no comment is found. The class keeps no instance fields, so the shared
 * INSTANCE can be reused.
 */
package com.jetbrains.php.lang.inspections.phpdoc;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpAddDocCommentFromBaseQuickFix implements LocalQuickFix {
  public static final PhpAddDocCommentFromBaseQuickFix INSTANCE = new PhpAddDocCommentFromBaseQuickFix();
  public static final String NAME = "Copy PhpDoc from Parent";

  /**
   * Returns the doc comment of the superclass method with the same name and parameter count.
   */
  @Nullable
  static PhpDocComment getBaseDocComment(PsiElement element) {
    if (!(element instanceof Method)) {
      return null;
    }

    Method method = (Method) element;
    PhpClass containingClass = method.getContainingClass();
    if (containingClass == null) {
      return null;
    }

    PhpClass baseClass = containingClass.getSuperClass();
    if (baseClass == null) {
      return null;
    }

    // Only the direct superclass is searched, and the first method whose name matches
    // case-insensitively with the same parameter count wins, e.g. foo($a) matches FOO($x) but not
    // foo($x, $y).
    for (Method m : baseClass.getMethods()) {
      if (method.getName().equalsIgnoreCase(m.getName()) && method.getParameters().length == m.getParameters().length) {
        // Returns null without checking further methods when the matching base method has no doc
        // comment.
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

    IElementType nodeType = element.getNode().getElementType();
    // When the descriptor points at an identifier token, its parent is used, so a method name
    // resolves to the Method that getBaseDocComment expects.
    if (nodeType == PhpTokenTypes.IDENTIFIER) {
      element = element.getParent();
    }

    PhpDocComment docComment = getBaseDocComment(element);
    if (docComment != null) {
      // A copy is inserted so the superclass's own comment stays where it is.
      PsiElement docCopy = docComment.copy();
      assert docCopy instanceof PhpDocComment : "A copy of PSI element is expected to be PhpDocComment";
      PhpCodeEditUtil.insertDocCommentBefore(element, (PhpDocComment) docCopy);
    }
  }
}
