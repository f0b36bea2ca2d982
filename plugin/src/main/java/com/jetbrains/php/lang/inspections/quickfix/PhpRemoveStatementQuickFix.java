/*
 * Deletes the statement that contains a flagged element, together with its doc comment. The
 * statement is the enclosing element that PhpPsiUtil.getParentByCondition finds for the given
 * condition. Removal goes through PhpCodeEditUtil with an optional delivery token type. REMOVE_USE
 * is the preset for use statements, with a comma as its delivery.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpRemoveStatementQuickFix implements LocalQuickFix {
  @NotNull
  private final String name;
  /**
   * Decides which enclosing element counts as the statement to remove.
   */
  private final Condition<PsiElement> condition;
  /**
   * Token type passed to removeStatementWithDelivery along with the statement; null when the
   * two-argument constructor is used.
   */
  private final IElementType delivery;

  public static final PhpRemoveStatementQuickFix REMOVE_USE = new PhpRemoveStatementQuickFix("use statement",
                                                                                             PhpUse.INSTANCEOF,
                                                                                             PhpTokenTypes.opCOMMA);

  public PhpRemoveStatementQuickFix(final String name, Condition<PsiElement> condition, @Nullable IElementType delivery) {
    // Example: "use statement" gives the display name "Remove use statement".
    this.name = "Remove " + name;
    this.condition = condition;
    this.delivery = delivery;
  }

  public PhpRemoveStatementQuickFix(String name, Condition<PsiElement> condition) {
    this(name, condition, null);
  }

  @NotNull
  @Override
  public String getName() {
    return name;
  }

  @NotNull
  @Override
  public final String getFamilyName() {
    // Fixed and final, so every removal fix shares one family, whatever it removes.
    return "remove";
  }

  @Override
  public void applyFix(@NotNull final Project project, @NotNull final ProblemDescriptor descriptor) {
    remove(descriptor.getPsiElement());
  }

  /** Removes the statement (with its doc comment) that holds the element. */
  public void remove(@Nullable final PsiElement element) {
    // A null element, or one with no enclosing element that meets the condition, leaves the file
    // untouched.
    PsiElement e = element == null ? null : PhpPsiUtil.getParentByCondition(element, false, condition);
    if (e != null) {
      if (e instanceof PhpNamedElement) {
        // The doc comment is reached through the statement, so it is deleted first, while the
        // statement is still in the tree.
        PhpDocComment comment = ((PhpNamedElement)e).getDocComment();
        if (comment != null) {
          comment.delete();
        }
      }
      PhpCodeEditUtil.removeStatementWithDelivery(e, delivery);
    }
  }
}
