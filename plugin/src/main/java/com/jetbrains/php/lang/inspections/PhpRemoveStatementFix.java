/*
 * Quick fix that removes the nearest enclosing element matching a condition, such as a use
 * statement, and optionally one adjacent separator token. When a separator type is given, removing
 * an item from a list also removes the separator before it, or failing that the one after it, so
 * the list stays well formed.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpUse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpRemoveStatementFix implements LocalQuickFix {
  public static final PhpRemoveStatementFix REMOVE_USE = new PhpRemoveStatementFix("use statement", PhpUse.INSTANCEOF, PhpTokenTypes.opCOMMA);

  private final String name;
  private final Condition<PsiElement> condition;
  private final IElementType delivery;

  public PhpRemoveStatementFix(String name, Condition<PsiElement> condition, @Nullable IElementType delivery) {
    // The display name is the given noun with a prefix, so REMOVE_USE shows Remove use statement.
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
    return PhpBundle.message("php.remove.statement.fix.family.name");
  }

  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    PsiElement element = descriptor.getPsiElement();
    // Walks up from the problem element to the first element satisfying the condition; a null at
    // any step ends the fix without changes.
    PsiElement instruction = element == null ? null : PhpPsiUtil.getParentByCondition(element, false, condition);
    PsiElement parent = instruction == null ? null : instruction.getParent();
    if (parent == null) {
      return;
    }

    if (delivery == null) {
      parent.deleteChildRange(instruction, instruction);
    }
    else {
      // If the parent has a single PSI child, its whole content is cleared from first to last
      // child, separators included.
      if (parent.getChildren().length == 1) {
        parent.deleteChildRange(parent.getFirstChild(), parent.getLastChild());
        return;
      }
      PsiElement possibleComma = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(instruction, true);
      // In a list A, B removing B deletes the comma before it, leaving A; removing A finds no
      // preceding comma and deletes A with the following one.
      if (isDelivery(possibleComma, delivery)) {
        parent.deleteChildRange(possibleComma, instruction);
      }
      else {
        // If neither neighbour is a separator, nothing is deleted.
        possibleComma = PhpPsiUtil.getNextSiblingIgnoreWhitespace(instruction, true);
        if (isDelivery(possibleComma, delivery)) {
          parent.deleteChildRange(instruction, possibleComma);
        }
      }
    }
  }

  /**
   * True only when the element exists and its AST node has exactly the separator type.
   */
  private static boolean isDelivery(@Nullable PsiElement element, @NotNull IElementType delivery) {
    ASTNode node = element == null ? null : element.getNode();
    return node != null && node.getElementType() == delivery;
  }
}
