/*
 * Reports isset calls in a chain of && conditions whose argument is a prefix of another isset
 * argument in the same chain, such as isset($a['x']) beside isset($a['x']['y']), because PHP's
 * isset on the longer access already fails when any step is missing. The visitor handles only the
 * topmost && expression. It builds a descriptor that splits the collected isset arguments into
 * longest accesses and redundant prefixes, then registers one shared quick fix on every prefix.
 * The fix rebuilds the whole chain as text, with one isset per longest argument followed by the
 * non-isset operands, and replaces the original expression.
 */
package com.jetbrains.php.lang.inspections.codeStyle;

import com.intellij.codeInsight.intention.FileModifier;
import com.intellij.codeInspection.LocalQuickFixOnPsiElement;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.controlFlow.PhpSideEffectDetector;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.patterns.PhpPatterns;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpIsset;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpIssetCanCheckNestedAccessDirectlyInspection extends PhpInspection {

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {

      @Override
      public void visitPhpBinaryExpression(BinaryExpression expression) {
        if (expression.getOperationType() != PhpTokenTypes.opAND) {
          return;
        }

        // Only the outermost && of a chain is processed, so nested && nodes do not report the same
        // prefixes again.
        if (!PhpCombineMultipleIssetCallsIntoOneInspection.isTopmostLogicalAndExpression(expression)) {
          return;
        }

        PhpMultipleIssetCallsDescriptor descriptor = getMultipleIssetCallsDescriptor(expression);
        if (descriptor == null) {
          return;
        }

        List<PhpPsiElement> smallerDimensionIssetArguments = descriptor.mySmallerDimensionIssetArguments;
        // Skipped when any part of the expression may have side effects, because the fix drops
        // some operands and moves all isset calls ahead of the others, which could change what
        // gets evaluated.
        if (smallerDimensionIssetArguments.isEmpty() || PhpSideEffectDetector.canContainSideEffect(expression)) {
          return;
        }

        // A single fix instance is shared by every reported element; it is anchored on the whole
        // && expression, not on the highlighted argument.
        LocalQuickFixOnPsiElement fix = new PhpDeleteRedundantIssetCallsQuickFix(expression, descriptor);
        smallerDimensionIssetArguments.forEach(el -> holder.registerProblem(el,
          PhpBundle.message("inspection.php.isset.can.check.nested.access.directly"),
          fix));
      }
    };
  }

  /**
   * Returns the element one level up an access chain: for an array access, the result of
   * getValue_2; for a field reference, its object part, so $o->p gives $o. Any other element, such
   * as a plain variable, gives null, which ends a walk.
   */
  @Nullable
  public static PhpPsiElement getValue(@NotNull PhpPsiElement nestedElementAccess) {
    if (nestedElementAccess instanceof ArrayAccessExpression) {
      return ((ArrayAccessExpression)nestedElementAccess).getValue_2();
    } else if (nestedElementAccess instanceof FieldReference) {
      return ((FieldReference)nestedElementAccess).getClassReference();
    } else {
      return null;
    }
  }

  /**
   * Walks from argument toward its root through getValue and tests each step for equivalence with
   * subArgument; for $a['x']['y'] the steps are $a['x']['y'], $a['x'], $a, so $a['x'] matches but
   * $b does not.
   */
  private static boolean isSubArgument(PhpPsiElement argument, PhpPsiElement subArgument) {
    while (argument != null) {
      if (PhpPsiUtil.areElementsEquivalent(argument, subArgument)) {
        return true;
      }
      argument = getValue(argument);
    }
    return false;
  }

  /**
   * True only for an argument of an isset call that is itself directly an operand of an &&
   * expression; a variable inside $a['x'] fails the first check because its parent is the array
   * access.
   */
  private static boolean issetIsDirectExpressionOperand(PsiElement psiElement) {
    PsiElement parent = psiElement.getParent();
    if (!(parent instanceof PhpIsset)) {
      return false;
    }

    PsiElement grandParent = parent.getParent();
    if (!(grandParent instanceof BinaryExpression)) {
      return false;
    }

    return ((BinaryExpression)grandParent).getOperationType() == PhpTokenTypes.opAND;
  }

  /**
   * Returns null when no collected argument contains another, in which case nothing is reported.
   */
  @Nullable
  private static PhpMultipleIssetCallsDescriptor getMultipleIssetCallsDescriptor(BinaryExpression expression) {
    //noinspection unchecked
    Collection<PhpPsiElement> issetArgumentCandidates =
      (Collection<PhpPsiElement>)(Collection<?>)PsiTreeUtil.findChildrenOfAnyType(expression,
                                                                                    ArrayAccessExpression.class,
                                                                                    FieldReference.class,
                                                                                    Variable.class);

    // longest arguments first, so that an access always precedes its shorter prefixes
    List<PhpPsiElement> allIssetArguments = issetArgumentCandidates.stream()
      .filter(
        PhpIssetCanCheckNestedAccessDirectlyInspection::issetIsDirectExpressionOperand)
      .sorted((o1, o2) -> o2.getText().length() - o1.getText().length())
      .collect(Collectors.toList());

    List<PhpPsiElement> smallerDimensionIssetArguments = new ArrayList<>();
    List<PhpPsiElement> largestDimensionIssetArguments = new ArrayList<>();

    // Each argument not yet marked redundant becomes a longest one and marks every later, never
    // longer, argument it contains; marked ones are skipped when reached, so they never enter the
    // largest list. Trace: [$a['x']['y'], $a['x'], $b] gives largest [$a['x']['y'], $b] and
    // smaller [$a['x']].
    for (int i = 0; i < allIssetArguments.size(); i++) {
      PhpPsiElement argument = allIssetArguments.get(i);
      if (smallerDimensionIssetArguments.contains(argument)) {
        continue;
      }
      for (int j = i + 1; j < allIssetArguments.size(); j++) {
        PhpPsiElement subArgument = allIssetArguments.get(j);
        if (isSubArgument(argument, subArgument)) {
          smallerDimensionIssetArguments.add(subArgument);
        }
      }
      largestDimensionIssetArguments.add(argument);
    }

    // The largest list can be empty only when no isset arguments were found at all.
    if (largestDimensionIssetArguments.isEmpty() || smallerDimensionIssetArguments.isEmpty()) {
      return null;
    }
    return new PhpMultipleIssetCallsDescriptor(largestDimensionIssetArguments, smallerDimensionIssetArguments);
  }

  /**
   * Holds the result of the split: the longest arguments, which the fix keeps, and the prefixes,
   * which the visitor reports.
   */
  private static class PhpMultipleIssetCallsDescriptor {
    private final List<PhpPsiElement> myLargestDimensionIssetArguments;
    private final List<PhpPsiElement> mySmallerDimensionIssetArguments;

    private PhpMultipleIssetCallsDescriptor(List<PhpPsiElement> largestDimensionIssetArguments,
                                            List<PhpPsiElement> smallerDimensionIssetArguments) {
      myLargestDimensionIssetArguments = largestDimensionIssetArguments;
      mySmallerDimensionIssetArguments = smallerDimensionIssetArguments;
    }
  }

  private static class PhpDeleteRedundantIssetCallsQuickFix extends LocalQuickFixOnPsiElement {

    @FileModifier.SafeFieldForPreview
    private final PhpMultipleIssetCallsDescriptor myPhpBinaryExpressionDescriptor;

    protected PhpDeleteRedundantIssetCallsQuickFix(@NotNull PsiElement element,
                                                   PhpMultipleIssetCallsDescriptor requiredCallsRuleSolver) {
      super(element);
      myPhpBinaryExpressionDescriptor = requiredCallsRuleSolver;
    }

    @NotNull
    @Override
    public String getFamilyName() {
      return PhpBundle.message("inspection.php.delete.redundant.isset.calls");
    }

    @Override
    public @NotNull String getText() {
      return getFamilyName();
    }

    @Override
    public void invoke(@NotNull Project project,
                       @NotNull PsiFile file,
                       @NotNull PsiElement startElement,
                       @NotNull PsiElement endElement) {
      // The start element is the && expression given at construction; if it is not a
      // BinaryExpression, nothing is changed.
      BinaryExpression expressionToReplace = ObjectUtils.tryCast(startElement, BinaryExpression.class);
      if (expressionToReplace == null) {
        return;
      }

      // Flattens the && chain into its operands and keeps everything except isset calls. Every
      // isset is regenerated from the longest arguments, so a multi-argument isset($a, $b) comes
      // back as isset($a) && isset($b).
      Collection<PsiElement> otherOperands =
        ContainerUtil.filter(PhpPatterns.unwrapOperation(expressionToReplace, PhpTokenTypes.opAND),
                          operand -> isNotPhpIsset(operand));
      PhpExpression newExpression = construct(project, myPhpBinaryExpressionDescriptor.myLargestDimensionIssetArguments, otherOperands);
      if (newExpression == null) {
        return;
      }
      // For isset($a['x']) && $b && isset($a['x']['y']), the replacement is isset($a['x']['y']) &&
      // $b.
      expressionToReplace.replace(newExpression);
    }

    private static boolean isNotPhpIsset(PsiElement e) {
      return !(e instanceof PhpIsset);
    }
  }

  @Nullable
  private static PhpExpression construct(Project project, Collection<PhpPsiElement> issetArguments, Collection<PsiElement> otherOperands) {
    // Produces isset(...) text for each argument in list order, then the other operands' text
    // unchanged, all joined by " && ", and parses the first PhpExpression from it; a null result
    // makes invoke leave the code as it was.
    String operandsString = StreamEx.of(issetArguments).map(o -> String.format("isset(%s)", o.getText()))
      .append(StreamEx.of(otherOperands).map(o -> o.getText()))
      .collect(Collectors.joining(" && "));
    return PhpPsiElementFactory.createFirstFromText(project, PhpExpression.class, operandsString);
  }
}
