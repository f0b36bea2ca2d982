/*
 * Quick fix that deletes the nearest element matching a condition, starting from the problem
 * element. If a separator token type is given, the fix also removes one adjacent separator so the
 * surrounding list stays well formed. When the matched element is its parent's only child, the
 * parent's whole content is removed instead.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpUse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpRemoveStatementFix implements LocalQuickFix {
  /**
   * Removes `use` clauses, taking a neighbouring comma with each one.
   */
  public static final PhpRemoveStatementFix REMOVE_USE = new PhpRemoveStatementFix("use statement", PhpUse.INSTANCEOF, PhpTokenTypes.opCOMMA);
  private final String name;
  private final Condition<PsiElement> condition;
  /**
   * Token type of the list separator; null means the element is deleted alone.
   */
  private final IElementType delivery;

  public PhpRemoveStatementFix(String name, Condition<PsiElement> condition, @Nullable IElementType delivery) {
    this.name = "Remove " + name;
    this.condition = condition;
    this.delivery = delivery;
  }

  public PhpRemoveStatementFix(String name, Condition<PsiElement> condition) {
    this(name, condition, null);
  }

  @NotNull
  public String getName() {
    return name;
  }

  @NotNull
  public final String getFamilyName() {
    // A fixed family name is shared by every instance, so all removal fixes group together.
    return "remove";
  }

  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    final PsiElement element = descriptor.getPsiElement();
    final PsiElement conditionElement = element == null ? null : PhpPsiUtil.getParentByCondition(element, false, this.condition);
    final PsiElement parentElement = conditionElement == null ? null : conditionElement.getParent();
    // Nothing is done when no matching ancestor exists or when it has no parent.
    if (parentElement == null) {
      return;
    }
    if (delivery == null) {
      parentElement.deleteChildRange(conditionElement, conditionElement);
      return;
    }
    // With only one child, deleting from the parent's first child to its last also clears any
    // surrounding tokens.
    if (parentElement.getChildren().length == 1) {
      parentElement.deleteChildRange(parentElement.getFirstChild(), parentElement.getLastChild());
      return;
    }

    // remove the element together with an adjacent separator, preferring the preceding one
    PsiElement prevElement = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(conditionElement, true);
    if (isDelivery(prevElement, delivery)) {
      parentElement.deleteChildRange(prevElement, conditionElement);
    }
    else {
      PsiElement nextElement = PhpPsiUtil.getNextSiblingIgnoreWhitespace(conditionElement, true);
      // If neither neighbour is a separator, nothing is deleted.
      if (isDelivery(nextElement, delivery)) {
        parentElement.deleteChildRange(conditionElement, nextElement);
      }
    }
  }

  private static boolean isDelivery(@Nullable PsiElement element, @NotNull IElementType delivery) {
    ASTNode node = element == null ? null : element.getNode();
    return node != null && node.getElementType() == delivery;
  }
}
