/*
 * Unwraps a try statement. Without a finally block the inherited doUnwrap extracts the try body;
 * with one, the try body and then the finally body are extracted before the Try is deleted, so
 * catch blocks are dropped.
 */
package com.jetbrains.php.refactoring.unwrap;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Finally;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Try;

import org.jetbrains.annotations.Nullable;

public class PhpTryUnwrapper extends PhpUnwrapper {
  public PhpTryUnwrapper() {
    super(PhpBundle.message("unwrap.try"));
  }

  @Override
  protected void doUnwrap(PsiElement element, Context context) throws IncorrectOperationException {
    assert element instanceof Try;
    Try tryStatement = (Try) element;

    Finally finallyBlock = tryStatement.getFinallyBlock();
    if (finallyBlock != null) {
      // The first GroupStatement directly under the Try is taken as the try body.
      GroupStatement gs = (GroupStatement) PhpPsiUtil.getChildByCondition(element, GroupStatement.INSTANCEOF);
      GroupStatement gsFinally = (GroupStatement) PhpPsiUtil.getChildByCondition(finallyBlock, GroupStatement.INSTANCEOF);
      // If either body is missing, nothing is extracted or deleted and the code stays as it was.
      if (gsFinally != null && gs != null) {
        context.extractGroupStatement(this, gs, element);
        // Both ranges are extracted against the same Try, and the finally body goes second so it
        // lands after the try body, matching the order in which they ran.
        context.extractGroupStatement(this, gsFinally, element);
        context.delete(element);
      }
    } else {
      super.doUnwrap(element, context);
    }
  }

  @Override
  public boolean isApplicableTo(PsiElement e) {
    return e instanceof Try;
  }

  @Nullable
  @Override
  public IElementType getClosingElementType() {
    // Null sends both bodies down the brace path, because try has no colon form.
    return null;
  }
}
