/*
 * Unwraps an else branch: its body replaces the whole enclosing If, dropping the condition, the if
 * branch and any elseif branches. It mirrors the elseif unwrapper step for step, reporting the
 * nearest enclosing If as affected and extracting from the else's direct parent before deleting
 * it.
 */
package com.jetbrains.php.refactoring.unwrap;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.Statement;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class PhpElseUnwrapper extends PhpIfBaseUnwrapper {
  public PhpElseUnwrapper() {
    super(PhpBundle.message("unwrap.else"));
  }

  @Override
  public boolean isApplicableTo(PsiElement e) {
    return e instanceof Else;
  }

  @Override
  public PsiElement collectAffectedElements(PsiElement e, List<PsiElement> toExtract) {
    super.collectAffectedElements(e, toExtract);

    // The whole If is reported as affected because the whole If is removed.
    return PhpPsiUtil.getParentByCondition(e, If.INSTANCEOF);
  }

  @Override
  protected void doUnwrap(PsiElement element, Context context) throws IncorrectOperationException {
    // Null when the else body is a single statement without braces or a colon.
    GroupStatement gs = (GroupStatement) PhpPsiUtil.getChildByCondition(element, GroupStatement.INSTANCEOF);
    PsiElement ifStatement = element.getParent();
    if (ifStatement != null) {
      // extractGroupStatement picks the syntax: for 'else: foo(); endif;' the group starts with
      // foo() rather than '{', so the colon path runs.
      if (gs != null) {
        context.extractGroupStatement(this, gs, ifStatement);
      } else {
        Statement statement = (Statement) PhpPsiUtil.getChildByCondition(element, Statement.INSTANCEOF);
        context.extractSingleStatement(statement, ifStatement);
      }
      // Deleting the If after extraction removes the condition and every other branch.
      context.delete(ifStatement);
    }
  }

  @Nullable
  @Override
  public IElementType getClosingElementType() {
    return PhpTokenTypes.kwENDIF;
  }
}
