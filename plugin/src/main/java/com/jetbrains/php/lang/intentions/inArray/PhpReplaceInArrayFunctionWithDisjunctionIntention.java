/*
 * Offers to rewrite an in_array call whose haystack is an array literal as a chain of comparisons
 * joined by ||, so in_array($x, [1, 2]) becomes ($x == 1 || $x == 2). isAvailable checks the call,
 * builds the replacement text and stores it in a field along with the menu text. invoke reads that
 * field, so it relies on isAvailable having run first for the same caret. Side-effect checks limit
 * the rewrite to cases where repeating the needle and the short-circuiting || lose no side effect
 * of the original call.
 */
package com.jetbrains.php.lang.intentions.inArray;

import com.intellij.codeInsight.intention.BaseElementAtCaretIntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.controlFlow.PhpSideEffectDetector;
import com.jetbrains.php.lang.intentions.PhpReplaceIfWithTernaryIntention;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpReplaceInArrayFunctionWithDisjunctionIntention extends BaseElementAtCaretIntentionAction {
  /**
   * Built by isAvailable and consumed by invoke; it is per-instance state shared between the two
   * calls.
   */
  private String replacementText;

  @Override
  public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
    return PhpBundle.message("intention.family.name.replace.in.array.with.disjunction");
  }

  @Override
  public boolean isAvailable(@NotNull Project project, @NotNull Editor editor, @NotNull PsiElement element) {
    final FunctionReference reference = PhpPsiUtil.getParentOfClass(element, FunctionReference.class);
    if (!PhpCodeInsightUtil.isGlobalFunctionCallWithName(reference, "in_array")) return false;
    final ParameterList parameters = reference.getParameterList();
    if (parameters == null) return false;
    final PhpExpression needle = ObjectUtils.tryCast(parameters.getParameter("needle", 0), PhpExpression.class);
    final ArrayCreationExpression haystack = ObjectUtils.tryCast(parameters.getParameter("haystack", 1), ArrayCreationExpression.class);
    if (needle == null || haystack == null) return false;

    final PsiElement strictElement = parameters.getParameter("strict", 2);
    final ConstantReference strict = ObjectUtils.tryCast(strictElement, ConstantReference.class);
    if (strictElement != null && strict == null) return false; // strict is defined but it isn't a constant
    // Only a literal true or false constant is accepted, because the choice between == and === has
    // to be made here; any other constant makes the intention unavailable.
    if (strict != null && !PhpLangUtil.isTrue(strict) && !PhpLangUtil.isFalse(strict)) return false;

    // The needle is repeated once per comparison, so a side effect in it would run more than once.
    if (PhpSideEffectDetector.canContainSideEffect(needle)) return false;
    final List<PsiElement> haystackElements = getArrayValues(haystack);
    // An empty array literal gives no comparisons to join, so it is rejected.
    if (haystackElements.isEmpty()) return false;
    final List<PsiElement> expressionsWithSideEffects =
      ContainerUtil.filter(haystackElements, PhpSideEffectDetector::canContainSideEffect);
    // A single side-effecting element can be moved first so it still runs exactly once; with two
    // or more, || could stop before reaching the later ones.
    if (expressionsWithSideEffects.size() > 1) return false;

    // getOnlyItem yields that one element, or null when no element has side effects.
    replacementText = createReplacementText(needle, ContainerUtil.getOnlyItem(expressionsWithSideEffects), haystackElements, strict);

    setText(PhpBundle.message("intention.message.replace.in.array.with.disjunction", replacementText));
    return true;
  }

  @Override
  public void invoke(@NotNull Project project, @NotNull Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    final FunctionReference replaceable = PhpPsiUtil.getParentOfClass(element, FunctionReference.class);
    // Brackets keep the disjunction grouped when it sits inside a larger expression; the replaced
    // element is then passed to unwrapIfNecessary.
    replacementText = "(" + replacementText + ")";
    final ParenthesizedExpression replacement =
      PhpPsiElementFactory.createFirstFromText(project, ParenthesizedExpression.class, replacementText);
    if (replaceable == null || replacement == null) return;
    PhpReplaceIfWithTernaryIntention.unwrapIfNecessary(replaceable.replace(replacement));
  }

  /**
   * Reorders the given list in place, then joins one comparison per element; for needle $x,
   * elements [1, f(), 2] and strict true, the result is $x === f() || $x === 1 || $x === 2.
   */
  private static @NotNull String createReplacementText(PhpExpression needle,
                                                      PsiElement elementWithSideEffect,
                                                      List<PsiElement> haystackElements,
                                                      ConstantReference strict) {
    //the element with a side effect comes first, so it is always evaluated
    haystackElements.removeIf(element -> Objects.equals(element, elementWithSideEffect));
    if (elementWithSideEffect != null) {
      haystackElements.add(0, elementWithSideEffect);
    }
    // A missing strict argument or false gives loose comparison with ==.
    final boolean strictIsTrue = strict != null && PhpLangUtil.isTrue(strict);
    final String equalitySign = strictIsTrue ? " === " : " == ";
    return StringUtil.join(haystackElements, element -> operandText(needle) + equalitySign + operandText(element), " || ");
  }

  /**
   * A binary, ternary or assignment operand is bracketed, so that the == put beside it does not
   * regroup it: `$x & 3` compared with 1 gives `($x & 3) == 1`.
   */
  public static @NotNull String operandText(PsiElement element) {
    final String text = element.getText();
    final boolean lowPrecedence =
      element instanceof BinaryExpression || element instanceof TernaryExpression || element instanceof AssignmentExpression;
    return lowPrecedence ? "(" + text + ")" : text;
  }

  /**
   * Keys of hash entries are dropped and only values are compared; for a plain entry, the value is
   * its first child.
   */
  private static @NotNull List<PsiElement> getArrayValues(ArrayCreationExpression array) {
    final List<PsiElement> children = PhpPsiUtil.getChildren(array, element -> PhpPsiUtil
      .isOfType(element, PhpElementTypes.ARRAY_VALUE, PhpElementTypes.HASH_ARRAY_ELEMENT));
    return ContainerUtil.map(children, child -> child instanceof ArrayHashElement ? ((ArrayHashElement)child).getValue() : child.getFirstChild());
  }
}
