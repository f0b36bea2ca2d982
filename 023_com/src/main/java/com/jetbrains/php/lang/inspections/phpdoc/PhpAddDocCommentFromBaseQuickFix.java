/*
 * Copies the PhpDoc comment of a matching method in the direct superclass onto the method a
 * problem is reported on. applyFix resolves the reported element to the method, getBaseDocComment
 * looks up the base method's comment, and a copy of it is inserted before the method.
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

  @Nullable
  static PhpDocComment getBaseDocComment(PsiElement target) {
    // Only methods have a base to copy from; any other target yields null.
    if (!(target instanceof Method)) return null;
    Method func = (Method) target;
    PhpClass clazz = func.getContainingClass();
    if (clazz == null) return null;
    // Only the direct superclass is searched; ancestors further up are not consulted.
    final PhpClass baseClass = clazz.getSuperClass();
    if (baseClass == null) return null;

    final Method[] methods = baseClass.getMethods();
    for (Method method : methods) {
      // Names match case-insensitively, so foo and FOO match, and the parameter counts must be
      // equal: child foo($a) matches base foo($x) but not foo($x, $y). The first match ends the
      // search, even if its doc comment is null.
      if ((func.getName().equalsIgnoreCase(method.getName())) &&
          (func.getParameters().length == method.getParameters().length)) {
        return method.getDocComment();
      }
    }
    return null;
  }

  @NotNull
  public String getFamilyName() {
    return NAME;
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    PsiElement element = descriptor.getPsiElement();
    // The problem may be reported on the method's name token, whose parent is the method that
    // getBaseDocComment expects.
    if (PhpPsiUtil.isOfType(element, PhpTokenTypes.IDENTIFIER)) element = element.getParent();

    final PhpDocComment baseDocComment = getBaseDocComment(element);
    if (baseDocComment != null) {
      // The comment is copied rather than moved, leaving the base method's comment in place.
      final PsiElement psiElement = baseDocComment.copy();
      assert psiElement instanceof PhpDocComment:"A copy of PSI element is expected to be PhpDocComment";
      PhpCodeEditUtil.insertDocCommentBeforeAndGetTextRange(element, (PhpDocComment)psiElement);
    }
  }

}
