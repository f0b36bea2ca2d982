/*
 * Flags array accesses that read an offset of a string-typed value using an index that is neither
 * int-typed nor of uncertain type. The visitor skips nested accesses, then requires both that
 * isIntTypeOrAmbiguous rejects the index and that isStringType accepts the accessed value before
 * reporting on the index. Both helpers treat literal PSI types before falling back to inferred
 * types.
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

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpArrayAccessExpression(@NotNull ArrayAccessExpression element) {
        PsiElement value = element.getValue();
        //ignore multi-array (like $a[][])
        if (value instanceof ArrayAccessExpression) return;

        ArrayIndex index = element.getIndex();
        // An empty index range is the append form $s[], which has no offset to check.
        if (index != null && !index.getTextRange().isEmpty() && !isIntTypeOrAmbiguous(index.getValue()) && isStringType(value)) {
          holder.registerProblem(index, PhpBundle.message("inspection.illegal.string.offset.problem", index.getText()));
        }
      }
    };
  }

  private static boolean isStringType(@Nullable PsiElement value) {
    // A string literal value qualifies without any type inference.
    if (PhpPsiUtil.isOfType(value, PhpElementTypes.STRING)) return true;
    if (value instanceof PhpTypedElement) {
      PhpType valueType = ((PhpTypedElement)value).getType().global(value.getProject()).filterUnknown();
      // Only an exact string type counts, so a value typed string|null is not flagged.
      if (PhpType.STRING.equals(valueType)) return true;
    }
    return false;
  }

  private static boolean isIntTypeOrAmbiguous(@Nullable PsiElement index) {
    // A string literal index such as 'a' is not int, so $s['a'] on a string value is reported.
    if (PhpPsiUtil.isOfType(index, PhpElementTypes.STRING)) return false;
    if (PhpPsiUtil.isOfType(index, PhpElementTypes.NUMBER)) return true;

    if (index instanceof PhpTypedElement) {
      PhpType valueType = ((PhpTypedElement)index).getType();
      // The raw type is tested for int first; only then is it completed and any undefined, unknown
      // or mixed result treated as ambiguous, which suppresses the report.
      if (PhpType.intersectsGlobal(index.getProject(), valueType, PhpType.INT)) {
        return true;
      }

      valueType = valueType.global(index.getProject());
      if (valueType.isUndefined() || valueType.hasUnknown() || PhpType.intersects(valueType, PhpType.MIXED)) {
        return true;
      }
    }
    return false;
  }
}
