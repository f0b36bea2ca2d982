/*
 * Reports a keyed foreach loop that copies elements into an empty array declared just before it,
 * under a single condition, and offers a quick fix that rewrites it as array_filter. The visitor
 * first checks the loop header, then reads the result array name from the preceding statement. It
 * then strips the loop body down to a lone if without else or elseif, and strips that if's body
 * down to one assignment. The empty-array and block-unwrapping logic comes from
 * PhpLoopCanBeConvertedToArrayMapInspection. The public static helpers are shared with other code.
 */
package com.jetbrains.php.lang.inspections.codeStyle;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.quickfix.PhpConvertLoopToArrayFilterQuickFix;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Looks for simple loops that copies some elements of an array to another which can be replaced by single array_filter call.
 *
 * E.g. <code>
 * $filteredArray = [];
 * foreach ($someArray as $k => $v) {
 *   if ($v > 10) {
 *     $filteredArray[$k] = $v;
 *   }
 * }
 * </code> can be replaced with <code>
 * $filteredArray = array_filter($someArray, function ($v) {
 *   return $v > 10;
 * });
 * </code>
 */
public class PhpLoopCanBeConvertedToArrayFilterInspection extends PhpInspection {

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    PhpElementVisitor visitor = new PhpElementVisitor() {
          @Override
          public void visitPhpForeach(ForeachStatement foreach) {
            // Only keyed loops qualify, because the copy must write under the same key; `foreach
            // ($a as $v)` is skipped here.
            Variable key = foreach.getKey();
            if (key == null) {
              return;
            }
            Variable value = foreach.getValue();
            // Loops whose value variable PhpWorkaroundUtil.isReadReference reports as a reference
            // are skipped.
            if (value == null || PhpWorkaroundUtil.isReadReference(value)) {
              return;
            }
            // The result array name is the raw text of the declared variable, and the iterated
            // array name is the raw text of whatever expression is iterated. Both are later
            // compared as text against array access bases.
            String resultArrayName = getEmptyArrayNameDeclaredBeforeLoop(foreach);
            PsiElement iteratedArray = foreach.getArray();
            String iteratedArrayName = iteratedArray != null ? iteratedArray.getText() : null;
            if (resultArrayName == null || iteratedArrayName == null) {
              return;
            }
            // The body must reduce to exactly one statement that is an if; a block holding the if
            // plus anything else unwraps to null and fails the cast.
            If anIf = ObjectUtils.tryCast(PhpLoopCanBeConvertedToArrayMapInspection.unwrapStatement(foreach.getStatement()), If.class);
            if (anIf != null && anIf.getElseBranch() == null && anIf.getElseIfBranches().length == 0) {
              Statement ifStatement = PhpLoopCanBeConvertedToArrayMapInspection.unwrapStatement(anIf.getStatement());
              // The result array name goes into the parameter named fromArrayName and is matched
              // against the assignment target. The iterated array name is matched against the
              // assigned value.
              if (isArrayCopying(ifStatement, resultArrayName, iteratedArrayName, key.getName(), value.getName())) {
                // The problem is anchored on the loop's first child rather than the whole loop.
                holder.registerProblem(foreach.getFirstChild(), PhpBundle.message("inspection.loop.can.be.converted.to.arrayfilter"),
                                       PhpConvertLoopToArrayFilterQuickFix.INSTANCE);
              }
            }
          }
        };
    return visitor;
  }

  /**
   * Returns null unless the closest preceding statement sibling is a plain declaration of an empty
   * array. For `$r = []; foreach (...)` it returns the text "$r".
   */
  @Nullable
  public static String getEmptyArrayNameDeclaredBeforeLoop(@NotNull PsiElement element) {
    AssignmentExpression arrayDeclaration = PhpLoopCanBeConvertedToArrayMapInspection.getEmptyArrayDeclaration(
      PhpPsiUtil.getPrevSiblingByCondition(element, Statement.INSTANCEOF));
    PhpPsiElement array = arrayDeclaration != null ? arrayDeclaration.getVariable() : null;
    return array != null ? array.getText() : null;
  }

  /**
   * True only when the statement's first PSI child is an assignment whose target is the first
   * named array indexed by the key variable. The assigned value must be either the second named
   * array indexed by the same key, or the bare value variable.
   */
  private static boolean isArrayCopying(@Nullable Statement statement,
                                        @NotNull String fromArrayName,
                                        @NotNull String toArrayName,
                                        @NotNull String keyName,
                                        @NotNull String valueName) {
    if (statement != null) {
      AssignmentExpression assignmentExpression = ObjectUtils.tryCast(statement.getFirstPsiChild(), AssignmentExpression.class);
      // A SelfAssignmentExpression is rejected even though it is an AssignmentExpression.
      if (assignmentExpression != null && !(assignmentExpression instanceof SelfAssignmentExpression)) {
        PhpPsiElement value = assignmentExpression.getValue();
        ArrayAccessExpression toArray = ObjectUtils.tryCast(value, ArrayAccessExpression.class);
        ArrayAccessExpression fromArray = ObjectUtils.tryCast(assignmentExpression.getVariable(), ArrayAccessExpression.class);
        // The target check must pass in both cases. For result "$r", iterated "$a", key k and
        // value v, `$r[$k] = $v;` and `$r[$k] = $a[$k];` match, but `$r[$k] = $a[$j];` and `$r[] =
        // $v;` do not.
        return hasName(fromArray, fromArrayName) && accessByVariableName(fromArray, keyName) &&
               (hasName(toArray, toArrayName) && accessByVariableName(toArray, keyName) || isVariableWithName(value, valueName));
      }
    }
    return false;
  }

  static boolean isVariableWithName(@Nullable PsiElement element, @NotNull String name) {
    return element instanceof Variable && StringUtil.equals(((Variable)element).getName(), name);
  }

  @Contract("null,_ -> false")
  public static boolean accessByVariableName(@Nullable ArrayAccessExpression assigneeArray, @NotNull String indexVariableName) {
    Variable accessIndexValue = getIndexVariable(assigneeArray);
    return accessIndexValue != null && StringUtil.equals(accessIndexValue.getName(), indexVariableName);
  }

  @Nullable
  public static Variable getIndexVariable(ArrayAccessExpression assigneeArray) {
    ArrayIndex accessIndex = assigneeArray != null ? assigneeArray.getIndex() : null;
    return accessIndex != null ? ObjectUtils.tryCast(accessIndex.getValue(), Variable.class) : null;
  }

  @Contract("null,_ -> false")
  public static boolean hasName(@Nullable ArrayAccessExpression arrayAccess, @NotNull String name) {
    PsiElement array = arrayAccess != null ? arrayAccess.getValue() : null;
    return array != null && StringUtil.equals(array.getText(), name);
  }

}
