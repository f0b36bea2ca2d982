/*
 * Flags == and != between two values that both resolve to object types, which PHP compares by
 * property values rather than by identity. The visitor checks the operator token and rules out
 * number or string literals on either side, then calls isObject on both operands. A hit gets a
 * warning on the operator and a quick fix. isObject resolves the operand's global type and accepts
 * it only when no primitive or plural entry remains and DateTime is not convertible from it.
 */
package com.jetbrains.php.lang.inspections.probablyBug;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.quickfix.PhpNonStrictObjectEqualityQuickFix;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpNonStrictObjectEqualityInspection extends PhpInspection {
  private static final String WARNING_KEY = "inspection.non.strict.object.equality";

  /**
   * Single-class type used to exempt DateTime comparisons, which PHP compares by the moment in
   * time.
   */
  private static final PhpType DATETIME = PhpType.builder().add("\\DateTime").build();

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    PsiElementVisitor visitor = new PhpElementVisitor() {
      @Override
      public void visitPhpBinaryExpression(@NotNull BinaryExpression element) {
        PsiElement operation = element.getOperation();
        // Only loose equality operators are checked; === and !== are not reported.
        IElementType[] operations = new IElementType[]{PhpTokenTypes.opEQUAL, PhpTokenTypes.opNOT_EQUAL};
        if (PhpPsiUtil.isOfType(operation, operations)) {
          PsiElement left = element.getLeftOperand();
          PsiElement right = element.getRightOperand();

          // A number or string literal on either side ends the check before any type is resolved.
          if (!PhpPsiUtil.isOfType(right, PhpElementTypes.NUMBER, PhpElementTypes.STRING) &&
              !PhpPsiUtil.isOfType(left, PhpElementTypes.NUMBER, PhpElementTypes.STRING) &&
              isObject(left) && isObject(right)) {
            String warning = PhpBundle.message(WARNING_KEY);
            holder.registerProblem(operation, warning, PhpNonStrictObjectEqualityQuickFix.INSTANCE);
          }
        }
      }
    };
    return visitor;
  }

  private static boolean isObject(@Nullable PsiElement element) {
    if (element instanceof PhpTypedElement) {
      Project project = element.getProject();
      // Nulls and unknown entries are dropped first, so ?Foo counts as Foo and an unresolved part
      // contributes nothing.
      PhpType type = ((PhpTypedElement)element).getType().global(project).filterNull().filterUnknown();
      PhpType typeNoPrimitive = type.filterPrimitives();
      PhpType typeNoPrimitiveAndPlural = typeNoPrimitive.filterPlurals();
      if (!typeNoPrimitiveAndPlural.isEmpty()) {
        // Any primitive or plural entry rejects the operand. For Foo|int, the type has 2 entries
        // and the filtered type 1, so 2 - 1 = 1 > 0 gives false. For Foo alone, 1 - 1 = 0, so
        // checking continues.
        boolean containsPrimitiveOrPlural = type.size() - typeNoPrimitiveAndPlural.size() > 0;
        if (containsPrimitiveOrPlural) {
          return false;
        }

        // DateTime itself, or any type the index shows DateTime is convertible from, is not
        // treated as a plain object.
        if (DATETIME.isConvertibleFrom(type, PhpIndex.getInstance(project))) {
          return false;
        }
        return true;
      }
    }

    // Untyped elements, null operands and types left empty after filtering all give false.
    return false;
  }
}
