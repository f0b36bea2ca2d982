package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.Nullable;
import java.util.List;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;

public interface GroupStatement extends Statement {
  Condition<PsiElement> INSTANCEOF = element -> element instanceof GroupStatement;

  /**
   * Collects only direct PhpPsiElement children, not nested statements.
   */
  default @NotNull PsiElement[] getStatements() {
    final PsiElement[] elements = PsiTreeUtil.getChildrenOfType(this, PhpPsiElement.class);
    // getChildrenOfType returns null when no child matches, so an empty group yields the shared
    // empty array rather than null.
    return elements != null ? elements : Statement.EMPTY_ARRAY;
  }

  /**
   * The statements of the group, in order.
   */
  default @NotNull List<PsiElement> statements() {
    return List.of(getStatements());
  }

  /**
   * The one statement of a group that holds exactly one, or null.
   */
  default @Nullable PsiElement getOnlyStatement() {
    PsiElement[] statements = getStatements();
    return statements.length == 1 ? statements[0] : null;
  }
}
