/*
 * Unwraps the if branch of an If. The element picked under the If (any child except an else or
 * elseif branch) is mapped to the if's own statement, whose contents replace the If, so every else
 * and elseif branch is dropped.
 */
package com.jetbrains.php.refactoring.unwrap;

import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.Statement;

import java.util.List;

public class PhpIfUnwrapper extends PhpIfBaseUnwrapper {
  public PhpIfUnwrapper() {
    super(PhpBundle.message("unwrap.if"));
  }

  private static boolean isApplicable(PsiElement e) {
    return !(e instanceof Else) && !(e instanceof ElseIf);
  }

  @Override
  public boolean isApplicableTo(PsiElement e) {
    // Matches any direct child of an If that is not an else or elseif branch, such as the
    // condition or the body.
    return isApplicable(e) && e.getParent() instanceof If;
  }

  @Override
  public PsiElement collectAffectedElements(PsiElement e, List<PsiElement> toExtract) {
    super.collectAffectedElements(e, toExtract);

    return PhpPsiUtil.getParentByCondition(e, If.INSTANCEOF);
  }

  @Override
  protected void doUnwrap(PsiElement element, Context context) throws IncorrectOperationException {
    // A child that is not a body, such as the condition, is swapped for the If's own statement; a
    // body element is used as it is.
    if (!(element instanceof GroupStatement) && !(element instanceof Statement)) {
      PsiElement parent = element.getParent();
      assert parent instanceof If;
      // getStatement may return null; the check below then skips the whole unwrap.
      element = ((If) parent).getStatement();
    }
    if (element != null) {
      if (element instanceof GroupStatement) {
        GroupStatement gs = (GroupStatement) element;
        // from is the body's parent, which is the If, since isApplicableTo requires the parent to
        // be an If.
        context.extractGroupStatement(this, gs, gs.getParent());
      } else {
        Statement statement = (Statement) element;
        context.extractSingleStatement(statement, statement.getParent());
      }
      // The body's parent is the If, so deleting it after extraction removes the condition and all
      // else and elseif branches.
      context.delete(element.getParent());
    }
  }
}
