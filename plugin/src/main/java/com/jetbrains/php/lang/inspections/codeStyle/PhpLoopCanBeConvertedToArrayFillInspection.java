/*
 * Finds PHP for loops that fill an array with one scalar or outside variable at each counter
 * index, and offers a quick fix that replaces the loop with a single array_fill assignment. The
 * visitor calls three static extractors, one each for the loop's init, condition and step, and
 * requires all three to name the same counter before isArrayFillingByIndex checks the body. The
 * quick fix finds the For again from the reported element and reruns the same extractors to get
 * the start value, the limit and the operator. It then swaps the loop for the new statement and
 * deletes the empty-array declaration just before it.
 */
package com.jetbrains.php.lang.inspections.codeStyle;

import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.quickfix.PhpConvertLoopToArrayMapQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.PhpQuickFixBase;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.For;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpLoopCanBeConvertedToArrayFillInspection extends PhpInspection {

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    PhpElementVisitor visitor = new PhpElementVisitor() {
      @Override
      public void visitPhpFor(For forStatement) {
        // Each extractor returns null unless its header part has exactly one expression of the
        // expected shape, so the name checks below only run when all three parts are simple.
        final Variable variable = getInitialVariable(forStatement);
        if (variable == null) {
          return;
        }

        final Variable conditionalVariable = getConditionalVariable(forStatement);
        final String variableName = variable.getName();
        // StringUtil.equals treats two nulls as equal, which is why the null check on the other
        // variable comes first.
        if (conditionalVariable == null || !StringUtil.equals(variableName, conditionalVariable.getName())) {
          return;
        }
        final Variable incrementedVariable = getIncrementedVariable(forStatement);
        if (incrementedVariable == null || !StringUtil.equals(variableName, incrementedVariable.getName())) {
          return;
        }

        // A null name here makes isArrayFillingByIndex return false, so loops without a matching
        // declaration before them are never reported.
        String arrayName = PhpLoopCanBeConvertedToArrayFilterInspection.getEmptyArrayNameDeclaredBeforeLoop(forStatement);
        if (isArrayFillingByIndex(PhpLoopCanBeConvertedToArrayMapInspection.unwrapStatement(forStatement.getStatement()),
                                  variableName, arrayName)) {
          // The problem is placed on the loop's first child, and applyFix walks up from that
          // element to recover the For.
          holder.registerProblem(forStatement.getFirstChild(), PhpBundle.message("inspection.loop.can.be.converted.to.arrayfill"),
                                 PhpConvertLoopToArrayFill.INSTANCE);
        }
      }
    };
    return visitor;
  }

  private static class PhpConvertLoopToArrayFill extends PhpQuickFixBase {

    /**
     * The fix holds no per-problem state, so one shared instance serves every registered problem.
     */
    private final static PhpConvertLoopToArrayFill INSTANCE = new PhpConvertLoopToArrayFill();
    private final String NAME = PhpBundle.message("quickfix.convert.loop.to.arrayfilll");

    @Nls
    @NotNull
    @Override
    public String getFamilyName() {
      return NAME;
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      final For forStatement = (For)PhpPsiUtil.getParentByCondition(descriptor.getStartElement(), false, For.INSTANCEOF);
      if (forStatement == null) {
        return;
      }
      // The fix only goes ahead when the statement before the loop yields an empty-array
      // declaration with a named variable; that statement is removed later because the array_fill
      // assignment replaces it.
      final Statement prevStatement = PhpPsiUtil.getPrevSiblingByCondition(forStatement, Statement.INSTANCEOF);
      final AssignmentExpression emptyArrayDeclaration = PhpLoopCanBeConvertedToArrayMapInspection.getEmptyArrayDeclaration(prevStatement);
      PhpPsiElement resultArray = emptyArrayDeclaration != null ? emptyArrayDeclaration.getVariable() : null;
      String resultArrayName = resultArray != null ? resultArray.getName() : null;
      if (resultArrayName == null) {
        return;
      }

      final Variable initialVariable = getInitialVariable(forStatement);
      final AssignmentExpression initialAssignment = initialVariable != null ?
                                                     ObjectUtils.tryCast(initialVariable.getParent(), AssignmentExpression.class) :
                                                     null;
      PhpPsiElement initialValue = initialAssignment != null ? initialAssignment.getValue() : null;
      if (initialValue == null) {
        return;
      }

      final Variable conditionalVariable = getConditionalVariable(forStatement);
      final BinaryExpression condition = conditionalVariable != null ?
                                         ObjectUtils.tryCast(conditionalVariable.getParent(), BinaryExpression.class) :
                                         null;
      if (condition == null) {
        return;
      }
      // getConditionalVariable only accepts < and <=, so anything other than <= here means a
      // strict bound.
      boolean includingLimit = PhpPsiUtil.isOfType(condition.getOperation(), PhpTokenTypes.opLESS_OR_EQUAL);
      PsiElement limitValue = condition.getRightOperand();
      if (limitValue == null) {
        return;
      }

      // The text of the assigned element value becomes the fill value, the fourth argument of
      // array_fill.
      PsiElement pushValue = PhpConvertLoopToArrayMapQuickFix.getArrayPushValue(forStatement.getStatement());
      if (pushValue == null) {
        return;
      }

      Statement statementToReplaceWith =
        createArrayFillStatement(project, pushValue.getText(), resultArrayName, initialValue.getText(), limitValue.getText(),
                                 includingLimit);
      if (statementToReplaceWith != null) {
        // This runs while the loop is still in the tree, before replace detaches it.
        PhpConvertLoopToArrayMapQuickFix.restoreComments(forStatement);

        forStatement.replace(statementToReplaceWith);
        prevStatement.delete();
      }
    }

    @Nullable
    private static Statement createArrayFillStatement(@NotNull Project project,
                                                      @NotNull String pushValue,
                                                      @NotNull String arrayName,
                                                      @NotNull String initialValueText,
                                                      @NotNull String limitValueText,
                                                      boolean includeLimit) {

      // The start and limit texts are a plain number or a plain variable, because the extractors
      // accept only those types, so the string form needs no parentheses.
      String count;
      try {
        // With a variable bound the element count stays a PHP expression
        if (limitValueText.startsWith("$") || initialValueText.startsWith("$")) {
          // For example, start 0 and limit $n with <= gives "$n-0+1".
          count = limitValueText + "-" + initialValueText + (includeLimit ? "+1" : "");
        }
        else {
          // For example, for ($i = 2; $i <= 5; $i++) gives 5 - 2 + 1 = 4. A number text that
          // Integer.parseInt rejects, such as a float, returns null and the fix leaves the code
          // unchanged.
          count = String.valueOf(Integer.parseInt(limitValueText) - Integer.parseInt(initialValueText) + (includeLimit ? 1 : 0));
        }
      }
      catch (NumberFormatException e) {
        return null;
      }

      // With array name arr, start 2, count 4 and value 0, this builds "$arr = array_fill(2, 4,
      // 0);".
      return PhpPsiElementFactory.createStatement(project,
                                                  String.format(
                                                    "$%s = array_fill(%s, %s, %s);",
                                                    arrayName,
                                                    initialValueText,
                                                    count,
                                                    pushValue
                                                  ));
    }
  }

  /**
   * Looks only at the first PSI child of the unwrapped loop body, and requires it to be an
   * assignment of the form $array[$index] = value to the named array.
   */
  private static boolean isArrayFillingByIndex(@Nullable Statement statement,
                                               @NotNull String indexName,
                                               @Nullable String arrayName) {
    if (statement == null || arrayName == null) {
      return false;
    }

    final AssignmentExpression assignmentExpression = ObjectUtils.tryCast(statement.getFirstPsiChild(), AssignmentExpression.class);
    // SelfAssignmentExpression is excluded, so only a plain = assignment qualifies.
    if (assignmentExpression == null || assignmentExpression instanceof SelfAssignmentExpression) {
      return false;
    }

    final ArrayAccessExpression fromArray = ObjectUtils.tryCast(assignmentExpression.getVariable(), ArrayAccessExpression.class);
    // The counter and the target array are passed as forbidden names, because array_fill writes
    // one fixed value and cannot copy values that change with the index. For example, $arr[$i] =
    // $i is rejected.
    return PhpLoopCanBeConvertedToArrayFilterInspection.hasName(fromArray, arrayName) &&
           PhpLoopCanBeConvertedToArrayFilterInspection.accessByVariableName(fromArray, indexName) &&
           isScalarOrVariable(assignmentExpression.getValue(), indexName, arrayName);
  }

  /**
   * Null and any other expression type give false. A variable passes only when its name is not
   * among the forbidden names.
   */
  public static boolean isScalarOrVariable(@Nullable PhpPsiElement value, @NotNull String... forbiddenVariableNames) {
    if (value instanceof Variable) {
      return !ContainerUtil.newHashSet(forbiddenVariableNames).contains(value.getName());
    }

    return PhpPsiUtil.isOfType(value, PhpElementTypes.NUMBER, PhpElementTypes.STRING) ||
           value instanceof ConstantReference;
  }

  @Nullable
  public static Variable getIncrementedVariable(@NotNull final For forStatement) {
    // A step with several expressions, such as $i++, $j++, returns null even if the first one is
    // an increment.
    final PhpPsiElement[] expressions = forStatement.getRepeatedExpressions();
    if (expressions.length != 1) {
      return null;
    }

    final UnaryExpression expression = ObjectUtils.tryCast(expressions[0], UnaryExpression.class);
    if (expression != null && PhpPsiUtil.isOfType(expression.getOperation(), PhpTokenTypes.opINCREMENT)) {
      // The operand must itself be a plain variable, or the result is null.
      return ObjectUtils.tryCast(expression.getValue(), Variable.class);
    }

    return null;
  }


  @Nullable
  public static Variable getInitialVariable(@NotNull final For forStatement) {
    // Requires exactly one initializer, and its assigned value must be a number literal or a
    // variable; the quick fix copies that value's text as the array_fill start index.
    final PhpPsiElement[] expressions = forStatement.getInitialExpressions();
    if (expressions.length != 1) {
      return null;
    }

    final AssignmentExpression expression = ObjectUtils.tryCast(expressions[0], AssignmentExpression.class);
    if (expression != null &&
        PhpPsiUtil.isOfType(expression.getValue(), PhpElementTypes.NUMBER, PhpStubElementTypes.VARIABLE)) {
      return ObjectUtils.tryCast(expression.getVariable(), Variable.class);
    }

    return null;
  }


  @Nullable
  public static Variable getConditionalVariable(@NotNull final For forStatement) {
    final PhpPsiElement[] expressions = forStatement.getConditionalExpressions();
    if (expressions.length != 1) {
      return null;
    }

    final BinaryExpression expression = ObjectUtils.tryCast(expressions[0], BinaryExpression.class);
    // The counter must be the left operand, so a bound written as $n > $i is not recognized. The
    // right operand must be a number or a variable, which is the text the quick fix uses for the
    // limit.
    if (expression != null &&
        PhpPsiUtil.isOfType(expression.getOperation(), PhpTokenTypes.opLESS, PhpTokenTypes.opLESS_OR_EQUAL) &&
        PhpPsiUtil.isOfType(expression.getRightOperand(), PhpElementTypes.NUMBER, PhpStubElementTypes.VARIABLE)) {
      return ObjectUtils.tryCast(expression.getLeftOperand(), Variable.class);
    }

    return null;
  }
}
