/*
 * Rewrites a negated parenthesized PHP expression such as !(...) into an equivalent expression
 * without the outer negation. getNegativeExpression finds the parenthesized operand of a !
 * operator. invertExpression then builds the inverted text recursively: it drops a double !,
 * applies De Morgan to logical operators, flips comparisons and swaps true and false. Anything
 * else is wrapped in ! as a fallback. The static tables map each operator token to its inverted
 * text, and logical entries also carry a precedence. The resulting text is parsed and replaces the
 * whole unary expression.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.codeInsight.intention.PsiElementBaseIntentionAction;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.codeInspection.util.IntentionName;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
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

public class PhpSimplifyBooleanIntention extends PsiElementBaseIntentionAction {
  @IntentionName
  @IntentionFamilyName
  public static final String NAME = PhpBundle.message("simplify.boolean.expression");
  /**
   * Token of a logical or bitwise operator to its De Morgan counterpart and that counterpart's
   * priority; filled in the static block.
   */
  private static final Map<IElementType, PhpLogicalOperator> logicalInvert = new THashMap<>();
  /**
   * Token of a comparison operator to the text of its negation, inserted without surrounding
   * spaces.
   */
  private static final Map<IElementType, String> compareInvert = new THashMap<>();

  @NotNull
  @Override
  public String getFamilyName() {
    return NAME;
  }

  @NotNull
  @Override
  public String getText() {
    return NAME;
  }

  @Override
  public boolean isAvailable(@NotNull final Project project, @NotNull final Editor editor, @NotNull final PsiElement element) {
    PsiElement negativeExpression = getNegativeExpression(element);
    return negativeExpression != null;
  }

  @Override
  public void invoke(@NotNull final Project project, @NotNull final Editor editor, @NotNull final PsiElement element)
    throws IncorrectOperationException {
    // isAvailable has already required this lookup to succeed, and the lookup only accepts
    // ParenthesizedExpression, hence the assertion.
    PsiElement expression = getNegativeExpression(element);
    assert expression instanceof ParenthesizedExpression;
    PhpPsiElement argument = ((ParenthesizedExpression)expression).getArgument();

    if (expression.getParent() != null && argument instanceof PhpExpression) {
      // Starting priority 0 means the top-level result is never wrapped. For example, !($x > 1 ||
      // $y == 2) yields "$x<=1 && $y!=2", which replaces the whole unary expression.
      final String result = invertExpression((PhpExpression)argument, 0);
      final PhpExpression resultElement = PhpPsiElementFactory.createPhpPsiFromText(project, PhpExpression.class, result);
      PhpCodeEditUtil.replace(expression.getParent(), resultElement);
    }
  }

  /**
   * Null or non-expression elements cannot be inverted and come back as their plain text, or ""
   * for null.
   */
  public static String invert(final @Nullable PsiElement element, final int parentPriority) {
    if (element instanceof PhpExpression) {
      return invertExpression((PhpExpression)element, parentPriority);
    }
    return safeGetText(element);
  }

  /**
   * parentPriority is the priority of the enclosing inverted operator. A logical result is
   * parenthesized only when that priority exceeds its own. For example, in !($a && $b || $c) the
   * || becomes && (priority 1), and the inner && becomes || (priority 0). Since 1 > 0, the inner
   * part comes out in parentheses.
   */
  @NotNull
  public static String invertExpression(@NotNull final PhpExpression expression, final int parentPriority) {
    if (expression instanceof UnaryExpression) {
      final UnaryExpression unaryExpression = (UnaryExpression)expression;

      // Inverting !x just yields x's text. Other unary operators fall through to negate at the
      // end.
      if (PhpPsiUtil.isOfType(unaryExpression.getOperation(), PhpTokenTypes.opNOT)) {
        return safeGetText(unaryExpression.getValue_2());
      }
    }
    else if (expression instanceof BinaryExpression) {
      final BinaryExpression binaryExpression = (BinaryExpression)expression;
      final IElementType type = binaryExpression.getOperationType();
      // Bitwise AND has a table entry but is excluded here, so such an expression falls through
      // and is negated as a whole.
      if (logicalInvert.containsKey(type) && type != PhpTokenTypes.opBIT_AND) {
        final PhpLogicalOperator operator = logicalInvert.get(type);
        String lhs = invert(binaryExpression.getLeftOperand(), operator.getPriority());
        String rhs = invert(binaryExpression.getRightOperand(), operator.getPriority());
        return parentPriority > operator.getPriority() ? ("(" + lhs + " " + operator.getText() + " " + rhs + ")") : lhs + " " + operator.getText() + " " + rhs;
      }
      // Comparison operands are copied unchanged, and only the operator is swapped, e.g. $a === $b
      // becomes $a!==$b.
      if (compareInvert.containsKey(type)) {
        String lhs = safeGetText(binaryExpression.getLeftOperand());
        String rhs = safeGetText(binaryExpression.getRightOperand());
        return lhs + compareInvert.get(type) + rhs;
      }
    }
    else if (expression instanceof ParenthesizedExpression) {
      // Priority 2 is above every table priority, so an inverted logical result inside parentheses
      // keeps its parentheses.
      return invert(((ParenthesizedExpression)expression).getArgument(), 2);
    }
    else if (PhpLangUtil.isFalse(expression)) {
      return "true";
    }
    else if (PhpLangUtil.isTrue(expression)) {
      return "false";
    }
    return negate(expression);
  }

  @NotNull
  private static String negate(@NotNull final PsiElement expression) {
    StringBuilder text = new StringBuilder();
    text.append("!");
    if (expression instanceof PhpReference || expression instanceof ParenthesizedExpression) {
      text.append(expression.getText());
    }
    else {
      text.append("(").append(expression.getText()).append(")");
    }
    return text.toString();
  }

  private static String safeGetText(@Nullable final PsiElement expression) {
    return expression == null ? "" : expression.getText();
  }

  @Nullable
  public static PsiElement getNegativeExpression(@NotNull final PsiElement element) {
    return PhpPsiUtil.getParentByCondition(element, false, candidate -> {
      if (candidate.getParent() instanceof UnaryExpression) {
        final PsiElement operation = ((UnaryExpression)candidate.getParent()).getOperation();
        if (PhpPsiUtil.isOfType(operation, PhpTokenTypes.opNOT)) {
          return candidate instanceof ParenthesizedExpression;
        }
      }
      return false;
    });
  }

  /**
   * Text and priority of the operator that replaces an inverted logical operator, where a higher
   * priority means it binds tighter.
   */
  private static final class PhpLogicalOperator {
    private final String myText;
    private final int myPriority;

    private PhpLogicalOperator(final int priority, @NotNull final String text) {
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
    //priority of the resulting operator: 0 for or, 1 for and
    logicalInvert.put(PhpTokenTypes.opAND, new PhpLogicalOperator(0, "||"));
    logicalInvert.put(PhpTokenTypes.opOR, new PhpLogicalOperator(1, "&&"));
    logicalInvert.put(PhpTokenTypes.opLIT_AND, new PhpLogicalOperator(0, "or"));
    logicalInvert.put(PhpTokenTypes.opLIT_OR, new PhpLogicalOperator(1, "and"));
    logicalInvert.put(PhpTokenTypes.opBIT_AND, new PhpLogicalOperator(0, "|"));
    logicalInvert.put(PhpTokenTypes.opBIT_OR, new PhpLogicalOperator(1, "&"));
    compareInvert.put(PhpTokenTypes.opEQUAL, "!=");
    compareInvert.put(PhpTokenTypes.opNOT_EQUAL, "==");
    compareInvert.put(PhpTokenTypes.opIDENTICAL, "!==");
    compareInvert.put(PhpTokenTypes.opNOT_IDENTICAL, "===");
    compareInvert.put(PhpTokenTypes.opGREATER, "<=");
    compareInvert.put(PhpTokenTypes.opGREATER_OR_EQUAL, "<");
    compareInvert.put(PhpTokenTypes.opLESS, ">=");
    compareInvert.put(PhpTokenTypes.opLESS_OR_EQUAL, ">");
  }
}
