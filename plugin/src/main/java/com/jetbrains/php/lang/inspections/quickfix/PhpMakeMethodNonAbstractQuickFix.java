/*
 * Turns an abstract method into a concrete one. applyFix climbs from the problem element to the
 * method and changes its modifier to implemented through the shared modifier helper. It then swaps
 * a trailing semicolon for the empty body of a dummy function.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

/** Drops {@code abstract} from a method and gives it an empty body in place of the closing semicolon. */
public final class PhpMakeMethodNonAbstractQuickFix implements LocalQuickFix {
  public static final PhpMakeMethodNonAbstractQuickFix INSTANCE = new PhpMakeMethodNonAbstractQuickFix();

  /**
   * Private, so INSTANCE is the only instance.
   */
  private PhpMakeMethodNonAbstractQuickFix() {
  }

  @Override
  public @Nls @NotNull String getFamilyName() {
    return PhpBundle.message("quickfix.make.method.non.abstract.family.name");
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    // With false, the start element itself may be the method.
    Method method = PhpPsiUtil.getParentOfClass(descriptor.getStartElement(), false, Method.class);
    // A method that is no longer abstract is left alone, so applying the fix twice changes
    // nothing.
    if (method == null || !method.isAbstract()) return;
    PhpChangeMethodModifiersQuickFix.changeMethodModifier(method, method.getModifier().copy(PhpModifier.Abstractness.IMPLEMENTED));
    PsiElement last = method.getLastChild();
    // A body is added only when the method ends in a semicolon; otherwise only the modifier
    // changes.
    if (PhpPsiUtil.isOfType(last, PhpTokenTypes.opSEMICOLON)) {
      // The last child of the dummy "function foo() {}" is its empty "{}" body.
      last.replace(PhpPsiElementFactory.createMethod(project, "function foo() {}").getLastChild());
    }
  }
}
