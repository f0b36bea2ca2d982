/*
 * Provides an editor intention that splits an && or || condition of a PHP if statement by pulling
 * out the operand under the caret. isAvailable and invoke both flatten the condition into its
 * logical operands with getLogicalOperands and pick the one holding the caret with findOperand. A
 * conjunction becomes a nested if that keeps the remaining condition. A disjunction gains an
 * elseif branch with the remaining condition and a copy of the body. Both paths build the reduced
 * condition on a copy of the If, matched by relative text ranges, before the original condition is
 * replaced.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.codeInsight.intention.BaseElementAtCaretIntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.impl.GroupStatementImpl;
import com.jetbrains.php.util.PhpTrimRendererVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.util.ObjectUtils.tryCast;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.unparenthesize;

public class PhpExtractConditionIntention extends BaseElementAtCaretIntentionAction {
  @Override
  public boolean isAvailable(@NotNull Project project, @NotNull Editor editor, @NotNull PsiElement element) {
    final If ifInstruction = PhpPsiUtil.getParentOfClass(element, If.class);
    BinaryExpression binaryExpression = ifInstruction != null ?
                                        tryCast(ifInstruction.getCondition(), BinaryExpression.class) : null;
    // A null condition yields an empty list and a top-level binary that is neither && nor ||
    // yields none, so only conditions with at least two logical operands pass the check below.
    Collection<PhpExpression> operands = getLogicalOperands(binaryExpression, null);
    if (operands.size() <= 1) return false;

    // The action is offered only when the caret lies inside one of those operands, and its name
    // shows that operand's trimmed text.
    PhpExpression operandToExtract = findOperand(element, operands);
    if (operandToExtract == null) return false;

    setText(PhpBundle.message("intention.name.extract.if", PhpTrimRendererVisitor.getTrimmedText(operandToExtract,100, 4)));
    return true;
  }

  @Nullable
  private static PhpExpression findOperand(@Nullable PsiElement element, PhpExpression binaryExpression) {
    // Flattens the given expression first, so callers can search the whole condition or just one
    // sub-expression.
    return findOperand(element, getLogicalOperands(binaryExpression, null));
  }

  @Nullable
  private static PhpExpression findOperand(@Nullable PsiElement element, Collection<PhpExpression> operands) {
    if (element == null) return null;

    // Ancestry is non-strict, so the operand itself also matches; operands come from disjoint left
    // and right subtrees, so at most one contains the element.
    return ContainerUtil.find(operands, operand -> PsiTreeUtil.isAncestor(operand, element, false));
  }

  @NotNull
  private static Collection<PhpExpression> getLogicalOperands(@Nullable PhpExpression expression, @Nullable IElementType parentTokenType) {
    BinaryExpression binaryExpression = tryCast(expression, BinaryExpression.class);
    if (binaryExpression == null) return ContainerUtil.createMaybeSingletonList(expression);

    IElementType operation = binaryExpression.getOperationType();
    if (!Holder.SUPPORTED_LOGICAL_TOKENS.contains(operation)) {
      // At top level a non-logical binary such as $a + $b gives no operands; below a logical
      // operator it counts as one operand.
      return parentTokenType == null ? Collections.emptyList() : Collections.singletonList(expression);
    }
    if (operation == PhpTokenTypes.opAND && parentTokenType == PhpTokenTypes.opOR) return Collections.singletonList(expression);

    final Collection<PhpExpression> operands = new SmartList<>();
    operands.addAll(getLogicalOperands(tryCast(binaryExpression.getLeftOperand(), PhpExpression.class), operation));
    operands.addAll(getLogicalOperands(tryCast(binaryExpression.getRightOperand(), PhpExpression.class), operation));
    return operands;
  }

  @Override
  public void invoke(@NotNull Project project, @NotNull Editor editor, @NotNull PsiElement element)
    throws IncorrectOperationException {
    final If ifInstruction = PhpPsiUtil.getParentOfClass(element, If.class);
    PhpExpression condition = ifInstruction != null ? tryCast(ifInstruction.getCondition(), PhpExpression.class) : null;
    if (condition == null) return;

    PhpExpression operandToExtract = findOperand(element, condition);
    if (operandToExtract == null) return;
    // The operand's direct parent is the binary to split. For the caret on $b in $a && $b && $c,
    // that parent is $a && $b, not the whole condition.
    BinaryExpression expression = tryCast(operandToExtract.getParent(), BinaryExpression.class);
    if (expression == null || !Holder.SUPPORTED_LOGICAL_TOKENS.contains(expression.getOperationType())) return;

    // The operator of that parent, not the top-level one, decides which rewrite runs.
    if (expression.getOperationType() == PhpTokenTypes.opAND) {
      extractOperandFromConjunction (ifInstruction, expression, operandToExtract);
    }
    else {
      extractOperandFromDisjunction (ifInstruction, expression, operandToExtract);
    }
  }

  private static void extractOperandFromConjunction(@NotNull If ifInstruction,
                                                    @NotNull BinaryExpression binaryExpression,
                                                    @NotNull PhpExpression operandToExtract) {
    // Given     | If              | Is Transformed to
    // ----------|-----------------|-------------------------------------
    // if (A&&B) | {S}             | if (A) { if (B) {S} }
    // if (A&&B) | { S }           | if (A) { if (B) { S } }
    // if (A&&B) | { S } // comment| if (A) { if (B) { S } }
    // if (A&&B) | S;  // comment | if (A) if (B) S; // comment
    If innerIfWithoutOperand = createIfWithoutOperandInCondition(ifInstruction, binaryExpression, operandToExtract);
    PhpPsiElement condition = ifInstruction.getCondition();
    Statement statement = ifInstruction.getStatement();
    if (condition == null || statement == null) return;

    // This must run after the inner If was built, because that step maps ranges of the unmodified
    // condition onto a copy.
    condition.replace(unparenthesize(operandToExtract));
    // Example: if ($a && $b) {S} with the caret on $a becomes if ($a) { if ($b) {S} }.
    statement.replace(createInnerStatement(ifInstruction.getProject(), innerIfWithoutOperand, statement));
  }

  private static PsiElement createInnerStatement(Project project, If innerIfWithoutOperand, Statement statement) {
    // A braced body stays braced by wrapping the inner if in a new group statement. A
    // single-statement body is replaced by the inner if directly.
    if (statement instanceof GroupStatement) {
      return PhpPsiElementFactory
        .createPhpPsiFromText(project, GroupStatementImpl.class, "{" + innerIfWithoutOperand.getText() + "}");
    }
    return innerIfWithoutOperand;
  }

  @NotNull
  private static If createIfWithoutOperandInCondition(@NotNull If ifInstruction,
                                                      @NotNull BinaryExpression binaryExpression,
                                                      @NotNull PhpExpression operandToExtract) {

    // Works on a copy so the original If stays untouched until the caller rewrites it.
    If ifWithoutOperand = (If)ifInstruction.copy();
    PhpPsiElement condition = ifInstruction.getCondition();
    assert condition != null;
    // The copy has identical text, so the split binary's range relative to the condition start is
    // the same in both trees, and it identifies the matching node in the copy. Example: for $a &&
    // $b && $c split at $a && $b, the range is 0..8.
    TextRange selectedExpressionRange = getRangeInsideCondition(binaryExpression, condition);

    PhpPsiElement ifCondition = ifWithoutOperand.getCondition();
    assert ifCondition != null;
    Collection<BinaryExpression> candidates = findConditionBinaryExpression(ifCondition);
    BinaryExpression copyOfExpressionWithOperand = candidates
      .stream()
      .filter(expression -> getRangeInsideCondition(expression, ifCondition).equals(selectedExpressionRange))
      .findFirst()
      .orElseThrow(() -> new IllegalStateException("Invalid condition: " + ifCondition.getText()));

    // getStartOffsetInParent is relative to the original split binary, so looking it up in the
    // matching copy finds the leaf where the operand begins.
    PsiElement operand = copyOfExpressionWithOperand.findElementAt(operandToExtract.getStartOffsetInParent());
    PhpExpression operandToExtractFromNewElement = findOperand(operand, copyOfExpressionWithOperand);
    assert operandToExtractFromNewElement != null;
    // An identity comparison picks the side that stays: for the caret on $b in $a && $b, the kept
    // operand is $a.
    PsiElement otherOperand = copyOfExpressionWithOperand.getLeftOperand() == operandToExtractFromNewElement
                              ? copyOfExpressionWithOperand.getRightOperand()
                              : copyOfExpressionWithOperand.getLeftOperand();
    assert otherOperand != null;

    // Replacing the split binary by its other operand drops the extracted one, and parentheses
    // around the kept operand are removed.
    copyOfExpressionWithOperand.replace(unparenthesize(otherOperand));
    return ifWithoutOperand;
  }

  @NotNull
  private static Collection<BinaryExpression> findConditionBinaryExpression(PhpPsiElement condition) {
    // Collects every nested binary plus the condition itself; the cast assumes the condition is a
    // binary expression.
    List<BinaryExpression> result = new ArrayList<>(PsiTreeUtil.findChildrenOfType(condition, BinaryExpression.class));
    result.add((BinaryExpression)condition);
    return result;
  }

  @NotNull
  private static TextRange getRangeInsideCondition(@NotNull BinaryExpression expressionWithOperand,
                                                   @NotNull PhpPsiElement condition) {
    // Example: a binary at file offsets 120..128 in a condition starting at 120 gives 0..8.
    return expressionWithOperand.getTextRange().shiftLeft(condition.getTextRange().getStartOffset());
  }

  private static void extractOperandFromDisjunction(@NotNull If ifInstruction, @NotNull BinaryExpression binaryExpression,
                                                    @NotNull PhpExpression operandToExtract) {
    PhpPsiElement condition = ifInstruction.getCondition();
    if (condition == null) return;

    // Given     | If              | Is Transformed to
    // ----------|-----------------|-------------------------------------
    // if (A||B) | {S}             | if (A) { S } elseif (B) { S }
    // if (A||B) | { S }           | if (A) { S } elseif (B) { S }
    // if (A||B) | { S } // comment| if (A) { S } elseif (B) { S } // comment
    // if (A||B) | S;  // comment | if (A) S; elseif (B) S; // comment
    addElseIfBranch(ifInstruction, createElseIfWithoutOperandInCondition(ifInstruction, binaryExpression, operandToExtract));
    // The else-if was built from the unchanged condition just above, so only now is the condition
    // reduced to the extracted operand. Example: if ($a || $b) {S} with the caret on $a becomes if
    // ($a) {S} elseif ($b) {S}.
    condition.replace(unparenthesize(operandToExtract));
  }

  private static void addElseIfBranch(@NotNull If ifInstruction, @NotNull ElseIf elseIfBranch) {
    // The new branch goes in as the first alternative, before any existing elseif or else. It is
    // therefore tested right after the extracted operand fails, which keeps the original order of
    // tests.
    ElseIf[] elseIfBranches = ifInstruction.getElseIfBranches();
    Else elseBranch = ifInstruction.getElseBranch();
    if (elseIfBranches.length > 0) {
      ifInstruction.addBefore(elseIfBranch, elseIfBranches[0]);
    }
    else if (elseBranch != null) {
      ifInstruction.addBefore(elseIfBranch, elseBranch);
    }
    else {
      ifInstruction.add(elseIfBranch);
    }
  }

  @NotNull
  private static ElseIf createElseIfWithoutOperandInCondition(@NotNull If ifInstruction,
                                                              @NotNull BinaryExpression binaryExpression,
                                                              @NotNull PhpExpression operandToExtract) {

    If elseIf = createIfWithoutOperandInCondition(ifInstruction, binaryExpression, operandToExtract);
    // Drops the copied If's leading keyword so the rest can be parsed as an elseif.
    String elseIfTextWithoutElseIfWord = getTextAfterFirstChild(elseIf);
    // Parsing inside a dummy if yields a real ElseIf node. Any elseif or else branches carried
    // along in the copy become later branches and are ignored by taking index 0.
    ElseIf result = PhpPsiElementFactory
      .createPhpPsiFromText(ifInstruction.getProject(), If.class, "if (true) {} elseif " + elseIfTextWithoutElseIfWord)
      .getElseIfBranches()[0];
    return result;
  }

  @NotNull
  public static String getTextAfterFirstChild(@NotNull PsiElement elseIf) {
    // Cuts the text at the end of the first child. For if ($b) {S}, whose first child is the if
    // keyword, this returns ($b) {S} with its leading space.
    return elseIf.getText().substring(elseIf.getFirstChild().getTextRangeInParent().getEndOffset());
  }

  @Override
  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  public String getFamilyName() {
    return PhpBundle.message("extract.condition");
  }

  /**
   * Under Java class initialization rules, the token set is created only when Holder is first
   * used.
   */
  private static class Holder {
    private static final TokenSet SUPPORTED_LOGICAL_TOKENS = TokenSet.create(PhpTokenTypes.opAND, PhpTokenTypes.opOR);
  }
}
