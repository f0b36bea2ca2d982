/*
 * Warns when a value whose type is exactly string is indexed by something that is clearly not an
 * integer. For each array access, isIntTypeOrAmbiguous tests the index value first. Only when that
 * test fails does isStringType test the accessed value. The warning sits on the index and quotes
 * its text.
 */
package com.jetbrains.php.lang.inspections.type;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpIllegalStringOffsetInspection extends PhpInspection {
  private static final String WARNING_KEY = "inspection.illegal.string.offset.problem";

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    PhpElementVisitor visitor = new PhpElementVisitor() {
      @Override
      public void visitPhpArrayAccessExpression(@NotNull ArrayAccessExpression element) {
        final ArrayIndex index = element.getIndex();
        // An index with an empty text range is skipped. Example: for $s['a'] with $s typed string,
        // the index is a string literal and so not an int, the value is string, and the warning is
        // registered.
        if (index != null && !index.getTextRange().isEmpty() && !isIntTypeOrAmbiguous(index.getValue())) {
          final PsiElement value = element.getValue();
          if (isStringType(value)) {
            final String warning = PhpBundle.message(WARNING_KEY, index.getText());
            holder.registerProblem(index, warning);
          }
        }
      }
    };
    return visitor;
  }

  private static boolean isStringType(@Nullable PsiElement value) {
    if (PhpPsiUtil.isOfType(value, PhpElementTypes.STRING)) {
      return true;
    }
    else if (value instanceof PhpTypedElement) {
      final PhpType valueType = ((PhpTypedElement)value).getType().global(value.getProject()).filterUnknown();
      // The test is equality, not intersection, so a value typed string|null is not treated as a
      // string.
      if (PhpType.STRING.equals(valueType)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Literals decide the result directly. Otherwise any chance of int counts, and so do undefined
   * or partly unknown types, so a warning follows only for indexes known to be non-int. Example:
   * $i typed int|string intersects int, returns true and suppresses the warning.
   */
  private static boolean isIntTypeOrAmbiguous(@Nullable PsiElement index) {
    if (PhpPsiUtil.isOfType(index, PhpElementTypes.STRING)) {
      return false;
    }
    else if (PhpPsiUtil.isOfType(index, PhpElementTypes.NUMBER)) {
      return true;
    }
    else if (index instanceof PhpTypedElement) {
      // Unknown parts are kept here, unlike in isStringType, so that hasUnknown can see them.
      final PhpType valueType = ((PhpTypedElement)index).getType().global(index.getProject());
      if (PhpType.intersects(valueType, PhpType.INT) || valueType.isUndefined() || valueType.hasUnknown()) {
        return true;
      }
    }
    return false;
  }
}
