/*
 * Unwraps one elseif branch: its body replaces the entire If it belongs to, so the condition and
 * every sibling branch disappear. collectAffectedElements reports the enclosing If as the affected
 * element, and doUnwrap extracts the body from the elseif's direct parent before deleting that
 * parent.
 */
package com.jetbrains.php.refactoring.unwrap;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.Statement;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class PhpElseIfUnwrapper extends PhpIfBaseUnwrapper {
  public PhpElseIfUnwrapper() {
    super(PhpBundle.message("unwrap.elseif"));
  }

  @Override
  public boolean isApplicableTo(PsiElement e) {
    return e instanceof ElseIf;
  }

  @Override
  public PsiElement collectAffectedElements(PsiElement e, List<PsiElement> toExtract) {
    // Keeps the inherited filling of toExtract; only the returned element is overridden.
    super.collectAffectedElements(e, toExtract);

    // The nearest enclosing If is reported rather than the elseif itself, because the whole If is
    // what unwrapping removes.
    return PhpPsiUtil.getParentByCondition(e, If.INSTANCEOF);
  }

  @Override
  protected void doUnwrap(PsiElement element, Context context) throws IncorrectOperationException {
    // Null when the branch body is a single statement without braces or a colon.
    GroupStatement gs = (GroupStatement) PhpPsiUtil.getChildByCondition(element, GroupStatement.INSTANCEOF);
    // The direct parent is taken as the If that is replaced and deleted.
    PsiElement ifStatement = element.getParent();
    if (ifStatement != null) {
      // The elseif body replaces the whole If statement, so the condition, the if branch and every
      // other branch are dropped. A body with neither braces nor a colon is one statement, moved
      // out on its own.
      if (gs != null) {
        context.extractGroupStatement(this, gs, ifStatement);
      } else {
        Statement statement = (Statement) PhpPsiUtil.getChildByCondition(element, Statement.INSTANCEOF);
        context.extractSingleStatement(statement, ifStatement);
      }
      // Deletion comes after extraction so the body is moved out before its If is removed.
      context.delete(ifStatement);
    }
  }

  @Nullable
  @Override
  public IElementType getClosingElementType() {
    // endif lets a colon-form body, as in 'elseif ($a): foo(); endif;', be extracted by the
    // alternative-syntax path.
    return PhpTokenTypes.kwENDIF;
  }
}
