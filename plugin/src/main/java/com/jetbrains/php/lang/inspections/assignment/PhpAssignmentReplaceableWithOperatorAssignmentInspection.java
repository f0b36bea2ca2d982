/*
 * Offers to rewrite `$a = $a op $b` as the compound form `$a op= $b`. A shared condition built
 * once in the static block decides which assignments qualify. For each match, the visitor takes a
 * fix array from a cache keyed by the fix's message, builds the replacement text, and registers an
 * information-level problem.
 */
package com.jetbrains.php.lang.inspections.assignment;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.quickfix.assignment.ReplaceAssignmentWithOperatorAssignmentQuickFix;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

public class PhpAssignmentReplaceableWithOperatorAssignmentInspection extends PhpInspection {
  /**
   * Built in the static block. Only plain assignments whose value is a binary expression over the
   * target variable pass.
   */
  private static final Condition<AssignmentExpression> REPLACEABLE_ASSIGNMENT_CONDITION;

  /**
   * Keyed by the localized fix name. Each operator's fix name therefore maps to one shared
   * single-element array, which later visits reuse. A concurrent map lets visitors on several
   * threads read and fill it.
   */
  private static final Map<String, ReplaceAssignmentWithOperatorAssignmentQuickFix[]> fixesCache =
    new ConcurrentHashMap<String, ReplaceAssignmentWithOperatorAssignmentQuickFix[]>();

  static {
    // Arithmetic, bitwise binary and concatenation operators all have a compound assignment form.
    TokenSet replaceableOperatorTypes = TokenSet.orSet(
      PhpTokenTypes.tsMATH_OPS, PhpTokenTypes.tsBIT_BINARY_OPS, TokenSet.create(PhpTokenTypes.opCONCAT)
    );

    // Only these operators let the variable appear on either side. `$a = $b * $a` qualifies, but
    // `$a = $b - $a` and `$a = $b . $a` do not, because swapping operands would change the result.
    TokenSet commutativeOperatorTypes = TokenSet.create(PhpTokenTypes.opPLUS, PhpTokenTypes.opMUL,
                                                        PhpTokenTypes.opBIT_AND, PhpTokenTypes.opBIT_OR, PhpTokenTypes.opBIT_XOR);

    REPLACEABLE_ASSIGNMENT_CONDITION = new PhpReplaceableAssignmentCondition(replaceableOperatorTypes, commutativeOperatorTypes);
  }

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpAssignmentExpression(AssignmentExpression assignment) {
        if (!REPLACEABLE_ASSIGNMENT_CONDITION.value(assignment)) {
          return;
        }
        // The condition has already established that the value is a binary expression, so the cast
        // and the assertion cannot fail here.
        BinaryExpression expression = (BinaryExpression)assignment.getValue();
        assert expression != null;

        String operator = ReplaceAssignmentWithOperatorAssignmentQuickFix.getOperatorText(expression);
        String name = PhpBundle.message("quickfix.replace.assignment.with.operator.assignment.name", operator);

        // The get and the put are separate steps. Two threads may both build an array for the same
        // name, and the later put replaces the earlier one.
        ReplaceAssignmentWithOperatorAssignmentQuickFix[] fixes = fixesCache.get(name);

        if (fixes == null) {
          fixes = new ReplaceAssignmentWithOperatorAssignmentQuickFix[]{new ReplaceAssignmentWithOperatorAssignmentQuickFix(name)};
          fixesCache.put(name, fixes);
        }
        // The replacement text comes from the assignment, not from the cached fix, so one shared
        // fix serves every matching assignment.
        String replacementExpression = fixes[0].getReplacementExpressionString(assignment);
        String message = PhpBundle.message("inspection.assignment.replaceable.with", replacementExpression);

        holder.registerProblem(assignment, message, ProblemHighlightType.INFORMATION, fixes);
      }
    };
  }
}
