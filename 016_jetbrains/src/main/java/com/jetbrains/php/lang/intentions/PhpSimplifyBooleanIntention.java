/*
 * Finds a `!( ... )` negation around the caret and replaces the whole negation with an equivalent
 * expression in which the `!` is pushed inward. getNegativeExpression locates the parenthesized
 * operand of a `!`, and isAvailable offers the action only when one is found. invoke passes the
 * parenthesized argument to invertExpression, which recurses through invert. It applies De Morgan
 * via logicalInvert, complements comparisons via compareInvert, removes double negation, flips
 * boolean literals and otherwise prefixes `!`. The priorities passed down decide where the
 * produced text needs parentheses.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.codeInsight.intention.PsiElementBaseIntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;

import gnu.trove.THashMap;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.jetbrains.php.lang.lexer.PhpTokenTypes.*;

public class PhpSimplifyBooleanIntention extends PsiElementBaseIntentionAction {
  public static final String NAME = "Simplify boolean expression";

  private static final Map<IElementType, PhpLogicalOperator> logicalInvert;

  private static class PhpLogicalOperator {
    private final String myText;
    private final int myPriority;

    private PhpLogicalOperator(int priority, @NotNull String text) {
      myPriority = priority;
      myText = text;
    }

    private String getText() {
      return myText;
    }

    private int getPriority() {
      return myPriority;
    }
  }

  static {
    logicalInvert = new THashMap<>();
    // Each entry applies De Morgan: the key operator maps to its dual, with the dual's binding
    // strength as the priority. The bitwise pair is listed but falls back to a plain negation.
    logicalInvert.put(opAND, new PhpLogicalOperator(0, "||"));
    logicalInvert.put(opOR, new PhpLogicalOperator(1, "&&"));
    logicalInvert.put(opLIT_AND, new PhpLogicalOperator(0, "or"));
    logicalInvert.put(opLIT_OR, new PhpLogicalOperator(1, "and"));
    logicalInvert.put(opBIT_AND, new PhpLogicalOperator(0, "|"));
    logicalInvert.put(opBIT_OR, new PhpLogicalOperator(1, "&"));
  }

  /**
   * Each comparison maps to its logical complement, so `>` becomes `<=` rather than `<`.
   */
  private static final Map<IElementType, String> compareInvert;

  static {
    compareInvert = new THashMap<>();
    compareInvert.put(opEQUAL, "!=");
    compareInvert.put(opNOT_EQUAL, "==");
    compareInvert.put(opIDENTICAL, "!==");
    compareInvert.put(opNOT_IDENTICAL, "===");
    compareInvert.put(opGREATER, "<=");
    compareInvert.put(opGREATER_OR_EQUAL, "<");
    compareInvert.put(opLESS, ">=");
    compareInvert.put(opLESS_OR_EQUAL, ">");
  }

  @Override
  @NotNull
  public String getFamilyName() {
    return NAME;
  }

  @Override
  @NotNull
  public String getText() {
    return NAME;
  }

  @Override
  public boolean isAvailable(@NotNull Project project, @NotNull Editor editor, @NotNull PsiElement element) {
    return getNegativeExpression(element) != null;
  }

  @Override
  public void invoke(@NotNull Project project, @NotNull Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    PsiElement expression = getNegativeExpression(element);
    assert expression instanceof ParenthesizedExpression;

    PhpPsiElement argument = ((ParenthesizedExpression)expression).getArgument();

    // Nothing is changed when the negation has no parent or the parentheses hold something that is
    // not a PhpExpression.
    if (expression.getParent() == null || !(argument instanceof PhpExpression)) {
      return;
    }

    // A parent priority of 0 means the top-level result is never wrapped in parentheses.
    String result = invertExpression((PhpExpression)argument, 0);
    PhpExpression resultElement = PhpPsiElementFactory.createPhpPsiFromText(project, PhpExpression.class, result);
    // The parent is the `!` unary node, so replacing it removes both the operator and the
    // parentheses.
    PhpCodeEditUtil.replace(expression.getParent(), resultElement);
  }

  public static String invert(@Nullable PsiElement element, int parentPriority) {
    return element instanceof PhpExpression ? invertExpression((PhpExpression)element, parentPriority) : safeGetText(element);
  }

  @NotNull
  public static String invertExpression(@NotNull PhpExpression expression, int parentPriority) {
    if (expression instanceof UnaryExpression) {
      UnaryExpression unaryExpression = (UnaryExpression)expression;

      PsiElement operation = unaryExpression.getOperation();
      if (PhpPsiUtil.isOfType(operation, opNOT)) {
        // Double negation: the inverse of `!$v` is just the text of `$v`, or an empty string if
        // the operand is missing.
        return safeGetText(unaryExpression.getValue());
      }
    }
    else if (expression instanceof BinaryExpression) {
      BinaryExpression binaryExpression = (BinaryExpression)expression;
      IElementType type = binaryExpression.getOperationType();

      if (logicalInvert.containsKey(type) && type != opBIT_AND && type != opBIT_OR) {
        PhpLogicalOperator operator = logicalInvert.get(type);
        final int priority = operator.getPriority();

        StringBuilder builder = new StringBuilder();
        builder.append(invert(binaryExpression.getLeftOperand(), priority));
        builder.append(" ").append(operator.getText()).append(" ");
        builder.append(invert(binaryExpression.getRightOperand(), priority));

        // Example for `!($a > 1 && ($b < 2 || $c === 3))`: `&&` becomes `||` at priority 0, the
        // left side gives `$a<=1`, and the parenthesized right side is inverted at priority 2.
        // There `||` becomes `&&` at priority 1, and since 2 > 1 that side is wrapped, giving
        // `$a<=1 || ($b>=2 && $c!==3)`.
        return parentPriority > priority ? "(" + builder + ")" : builder.toString();
      }
      else if (compareInvert.containsKey(type)) {
        // Operands are copied unchanged and joined to the complementary operator without spaces,
        // so `$a == $b` becomes `$a!=$b`.
        StringBuilder builder = new StringBuilder(safeGetText(binaryExpression.getLeftOperand()));
        builder.append(compareInvert.get(type));
        builder.append(safeGetText(binaryExpression.getRightOperand()));

        return builder.toString();
      }
    }
    else if (expression instanceof ParenthesizedExpression) {
      // Priority 2 is above both logical priorities, so a logical inversion found inside original
      // parentheses keeps its own parentheses.
      return invert(((ParenthesizedExpression)expression).getArgument(), 2);
    }
    else if (PhpLangUtil.isFalse(expression)) {
      return "true";
    }
    else if (PhpLangUtil.isTrue(expression)) {
      return "false";
    }

    // Reached by any expression the branches above did not handle, such as other unary operators
    // or binary operators in neither map.
    return negate(expression);
  }

  @NotNull
  private static String negate(@NotNull PsiElement expression) {
    StringBuilder builder = new StringBuilder("!");

    // References and parenthesized expressions are prefixed directly; anything else is wrapped
    // first, so `$a + 1` becomes `!($a + 1)`.
    if (expression instanceof PhpReference || expression instanceof ParenthesizedExpression) {
      builder.append(expression.getText());
    }
    else {
      builder.append("(").append(expression.getText()).append(")");
    }

    return builder.toString();
  }

  private static String safeGetText(@Nullable PsiElement expression) {
    return expression == null ? "" : expression.getText();
  }

  @Nullable
  public static PsiElement getNegativeExpression(@NotNull PsiElement element) {
    // Matches a parenthesized expression whose parent is a unary `!`, for example the `( ... )` in
    // `!($a || $b)`; when no such ancestor exists the result is null and the intention is not
    // offered.
    return PhpPsiUtil.getParentByCondition(element, false, candidate -> {
      if (!(candidate.getParent() instanceof UnaryExpression)) {
        return false;
      }
      PsiElement operation = ((UnaryExpression)candidate.getParent()).getOperation();
      return PhpPsiUtil.isOfType(operation, opNOT) && candidate instanceof ParenthesizedExpression;
    });
  }
}
