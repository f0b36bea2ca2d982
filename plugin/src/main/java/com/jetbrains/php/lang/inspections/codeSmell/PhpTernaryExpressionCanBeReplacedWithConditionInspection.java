/*
 * Flags ternaries of the form condition ? true : false and replaces them with the condition
 * itself. Such a ternary is reported when it sits in a boolean context, meaning a control
 * statement condition or an operand of a logical operator. Outside such a context it is reported
 * when its condition has a boolean type and is not a plain variable or field reference. The quick
 * fix swaps the ternary for its condition, then drops the outermost enclosing parentheses if they
 * are no longer needed.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInspection.LocalQuickFixOnPsiElement;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.codeStyle.PhpUnnecessaryParenthesesInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ControlStatement;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpTernaryExpressionCanBeReplacedWithConditionInspection extends PhpInspection {

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpTernaryExpression(TernaryExpression expression) {
        // The problem message and the fix both take the condition as a PhpPsiElement, so other
        // conditions are skipped.
        PhpPsiElement condition = ObjectUtils.tryCast(expression.getCondition(), PhpPsiElement.class);
        if (condition == null) {
          return;
        }

        if (PhpLangUtil.isTrue(expression.getTrueVariant()) && PhpLangUtil.isFalse(expression.getFalseVariant())) {
          // In a boolean context the result is converted to boolean anyway, so the condition's
          // type is not checked.
          if (expresionIsImplicitlyCastedToBoolean(expression)) {
            registerProblem(expression, condition, holder);
            return;
          }
          PsiElement unwrappedCondition = PhpPsiUtil.unparenthesize(condition);
          // Outside a boolean context, variables and field references are never reported, whatever
          // their type.
          if (unwrappedCondition instanceof Variable || unwrappedCondition instanceof FieldReference) {
            return;
          }
          if (unwrappedCondition instanceof PhpTypedElement) {
            // Only a boolean condition is reported here, since for other types the ternary yields
            // true or false while the bare condition would yield its own value.
            PhpType type = ((PhpTypedElement)unwrappedCondition).getType().global(unwrappedCondition.getProject());
            if (type.isBoolean()) {
              registerProblem(expression, condition, holder);
            }
          }
        }
      }
    };
  }

  private static boolean expresionIsImplicitlyCastedToBoolean(@NotNull PsiElement expression) {
    // Enclosing parentheses are climbed first, so ((a ? true : false)) used as an if condition
    // still counts as that condition.
    expression = skipParentParenthesis(expression);
    PsiElement parent = expression.getParent();
    if (parent instanceof ControlStatement && ((ControlStatement)parent).getCondition() == expression) {
      return true;
    }
    if (parent instanceof BinaryExpression && PhpTokenTypes.tsLOGICAL_OPS.contains(((BinaryExpression)parent).getOperationType())) {
      return ((BinaryExpression)parent).getLeftOperand() == expression || ((BinaryExpression)parent).getRightOperand() == expression;
    }
    return false;
  }

  @NotNull
  private static PsiElement skipParentParenthesis(@NotNull PsiElement expression) {
    // For x in ((x)) this returns the outer ((x)); with no parenthesized parent it returns the
    // element itself.
    while (expression.getParent() instanceof ParenthesizedExpression) {
      expression = expression.getParent();
    }
    return expression;
  }

  protected void registerProblem(TernaryExpression expression, PhpPsiElement condition, @NotNull ProblemsHolder holder) {
    holder.registerProblem(
      expression,
      PhpBundle.message("ternary.condition.can.be.replaced.with.condition.expression", condition.getText()),
      new PhpReplaceTernaryExpressionWithConditionQuickFix(expression)
    );
  }

  private static final class PhpReplaceTernaryExpressionWithConditionQuickFix extends LocalQuickFixOnPsiElement {

    /**
     * The element tracked by this fix is the ternary expression, which getText and invoke expect.
     */
    private PhpReplaceTernaryExpressionWithConditionQuickFix(PhpPsiElement condition) {
      super(condition);
    }

    @NotNull
    @Override
    @Nls(capitalization = Nls.Capitalization.Sentence)
    public String getText() {
      // If the start element is no longer a ternary, the label falls back to the word condition.
      TernaryExpression element = ObjectUtils.tryCast(getStartElement(), TernaryExpression.class);
      PsiElement condition = element != null ? PhpPsiUtil.unparenthesize(element.getCondition()) : null;
      return PhpBundle.message("php.replace.with", condition != null ? condition.getText() : "condition");
    }

    @Override
    public void invoke(@NotNull Project project,
                       @NotNull PsiFile file,
                       @NotNull PsiElement startElement,
                       @NotNull PsiElement endElement) {
      TernaryExpression ternaryExpression = ObjectUtils.tryCast(startElement, TernaryExpression.class);
      if (ternaryExpression == null) {
        return;
      }
      PhpPsiElement condition = ObjectUtils.tryCast(ternaryExpression.getCondition(), PhpPsiElement.class);
      if (condition == null) {
        return;
      }
      // Only the ternary is replaced; the outermost enclosing parentheses are kept and checked
      // below, so (x ? true : false) does not change meaning in its context.
      PsiElement replacedCondition = skipParentParenthesis(startElement.replace(condition));
      if (replacedCondition instanceof ParenthesizedExpression &&
          PhpUnnecessaryParenthesesInspection.isParensUnnecessary((ParenthesizedExpression)replacedCondition)) {
        replacedCondition.replace(((ParenthesizedExpression)replacedCondition).extract());
      }
    }

    @Override
    public @NotNull @Nls(capitalization = Nls.Capitalization.Sentence) String getFamilyName() {
      return PhpBundle.message("php.replace.with", "condition");
    }
  }
}
