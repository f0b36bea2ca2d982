/*
 * Finds code that tests an object and then dereferences it, and offers the PHP 8 `?->` operator
 * instead. It recognises two shapes: a full ternary whose null branch is the literal `null`, and
 * an `if` with no else or elseif whose body is a single member-reference statement or an
 * assignment from a member reference. Both shapes go to doCheck. doCheck takes the tested
 * expression and requires it to be free of side effects. It also requires that expression to
 * appear as a link in the member chain that is not already nullsafe. The quick fix changes the
 * arrow after that link to `?->` and replaces the whole ternary or if with the new text.
 */
package com.jetbrains.php.lang.inspections.codeStyle;

import com.intellij.codeInsight.PsiEquivalenceUtil;
import com.intellij.codeInspection.LocalQuickFixOnPsiElement;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpEntryPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpAccessVariableInstructionImpl;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.controlFlow.PhpSideEffectDetector;
import com.jetbrains.php.lang.intentions.PhpNegateExpressionIntention;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.MemberReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.StatementImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpNullSafeOperatorCanBeUsedInspection extends PhpInspection {

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    return PhpLanguageLevel.PHP800;
  }

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpTernaryExpression(@NotNull TernaryExpression expression) {
        // A short ternary `a ?: b` has no separate true branch to rewrite.
        if (expression.isShort()) {
          return;
        }

        PsiElement condition = expression.getCondition();
        PsiElement trueVariant = expression.getTrueVariant();
        PsiElement falseVariant = expression.getFalseVariant();

        // For `!$a ? null : $a->b` or `$a === null ? null : $a->b` the branches are swapped.
        // Afterwards trueVariant is the dereferencing path and falseVariant must be the null
        // literal.
        boolean shouldSwapOptions = false;
        if (condition instanceof UnaryExpression && PhpNegateExpressionIntention.isNegation((UnaryExpression)condition)) {
          condition = ((UnaryExpression)condition).getValue();
          shouldSwapOptions = true;
        } else if (condition instanceof BinaryExpression &&
                   ((((BinaryExpression)condition).getOperationType() == PhpTokenTypes.opEQUAL) ||
                    (((BinaryExpression)condition).getOperationType() == PhpTokenTypes.opIDENTICAL))) {
          // For `null === $a` this yields `$a`; if neither operand is the null literal it yields
          // null, and the check below then stops.
          condition = chooseNotNull(((BinaryExpression)condition));
          shouldSwapOptions = true;
        }

        if (shouldSwapOptions) {
          PsiElement tmp = trueVariant;
          trueVariant = falseVariant;
          falseVariant = tmp;
        }

        if (condition == null || trueVariant == null || falseVariant == null) {
          return;
        }

        // `?->` produces null when the object is null, so only ternaries that yield the null
        // literal on the failing path are equivalent.
        if (PhpLangUtil.isNull(falseVariant)) {
          doCheck(expression, expression, condition, trueVariant);
        }
      }

      @Override
      public void visitPhpIf(@NotNull If ifStatement) {
        // The rewrite keeps no else path, so any else or elseif disqualifies the statement.
        if (ifStatement.getElseIfBranches().length > 0 || ifStatement.getElseBranch() != null) {
          return;
        }

        Statement statement = ifStatement.getStatement();
        PsiElement onlyStatement = statement instanceof GroupStatement ? ((GroupStatement)statement).getOnlyStatement() : statement;

        if (onlyStatement instanceof StatementImpl) {
          // Null unless the body is exactly one expression followed by `;`.
          PsiElement firstChild = getSingleChild(onlyStatement);

          if (firstChild == null) {
            return;
          }

          // e.g. `if ($a) $a->foo();` becomes `$a?->foo();`.
          if (firstChild instanceof MemberReference) {
            doCheck(ifStatement.getFirstChild(), ifStatement, ifStatement.getCondition(), firstChild);
          }
          else if (firstChild instanceof AssignmentExpression) {
            // e.g. `if ($a !== null) { $b = $a->c; }` becomes `$b = $a?->c;`.
            tryAssignmentInsideIf(ifStatement, (AssignmentExpression)firstChild);
          }
        }
      }

      private void tryAssignmentInsideIf(@NotNull If ifStatement, @NotNull AssignmentExpression assignmentExpression) {
        Variable variable = ObjectUtils.tryCast(assignmentExpression.getVariable(), Variable.class);
        MemberReference value = ObjectUtils.tryCast(assignmentExpression.getValue(), MemberReference.class);

        if (variable != null && value != null &&
            allPreviousWritesHaveNullValue(variable)) {
          doCheck(ifStatement.getFirstChild(), ifStatement, ifStatement.getCondition(), value);
        }
      }

      private void doCheck(PsiElement elementToHighlight,
                           PsiElement elementToReplace,
                           PsiElement condition,
                           PsiElement memberReference) {
        // For `!=`/`!==` null tests this is the non-null operand; otherwise the condition itself,
        // e.g. `$a` in `if ($a)`.
        PsiElement classReference = findClassReferenceInCondition(condition);

        if (classReference != null && memberReference instanceof MemberReferenceImpl) {
          // `?->` evaluates the object once, while the original evaluates it in the condition and
          // again in the chain. A tested expression with side effects would change behaviour, so
          // it is excluded.
          if (findSameClassReference(classReference, (MemberReferenceImpl)memberReference) != null &&
              !PhpSideEffectDetector.canContainSideEffect(classReference, true, true)) {

            holder.registerProblem(elementToHighlight,
                                   PhpBundle.message("inspection.message.can.be.replaced.with.operator"),
                                   new PhpReplaceWithNullSafeOperatorQuickFix(elementToReplace, classReference,
                                                                              (MemberReferenceImpl)memberReference));
          }
        }
      }
    };
  }

  /**
   * Returns the statement's first child only when the statement is that child plus a semicolon
   * that is its last child, e.g. `$a->b();`; otherwise it returns null.
   */
  public static @Nullable PsiElement getSingleChild(@Nullable PsiElement statement) {
    if (statement == null) {
      return null;
    }
    PsiElement firstChild = statement.getFirstChild();
    PsiElement semicolon = PhpPsiUtil.getNextSiblingIgnoreWhitespace(firstChild, true);
    if (PhpPsiUtil.isOfType(semicolon, PhpTokenTypes.opSEMICOLON) && semicolon == statement.getLastChild()) {
      return firstChild;
    }

    return null;
  }

  private static boolean allPreviousWritesHaveNullValue(Variable variable) {
    // A parameter holds whatever the caller passed, so it cannot be assumed null.
    if (ContainerUtil.exists(variable.resolveLocal(), Parameter.class::isInstance)) {
      return false;
    }

    PhpAccessVariableInstruction instruction = PhpControlFlowUtil.getAccessInstruction(variable, PhpAccessVariableInstruction.class);

    if (instruction != null) {
      Ref<Boolean> res = new Ref<>(true);
      Ref<Boolean> ambiguous = new Ref<>(false);
      // Walks earlier accesses of the variable backwards. Reads, and light reads other than unset,
      // are passed over. The first write met stops the walk and clears res if its assigned value
      // is not the null literal.
      PhpControlFlowUtil.processPreviousVariableAccesses(instruction, false, new PhpInstructionProcessor() {
        @Override
        public boolean processAccessVariableInstruction(@NotNull PhpAccessVariableInstruction instruction) {
          PhpAccessInstruction.Access access = instruction.getAccess();
          if ((access.isRead() || (access.isLightRead() && !access.isUnset()))) {
            return true;
          }
          PsiElement value = ((PhpAccessVariableInstructionImpl)instruction).getAssignedValue();
          if (!PhpLangUtil.isNull(value)) {
            res.set(false);
          }
          return false;
        }

        @Override
        public boolean processEntryPointInstruction(@NotNull PhpEntryPointInstruction instruction) {
          // Reaching the entry point means the variable's earlier value there is unknown, so the
          // result becomes false.
          ambiguous.set(true);
          return super.processEntryPointInstruction(instruction);
        }
      });

      return !ambiguous.get() && res.get();
    }

    return false;
  }

  /**
   * For anything other than a `!=`/`!==` comparison, the condition itself is treated as the tested
   * object.
   */
  private static @Nullable PsiElement findClassReferenceInCondition(PsiElement condition) {
    if (condition instanceof BinaryExpression &&
        (PhpTokenTypes.opNOT_EQUAL == ((BinaryExpression)condition).getOperationType() ||
        PhpTokenTypes.opNOT_IDENTICAL == ((BinaryExpression)condition).getOperationType())) {

      return chooseNotNull((BinaryExpression)condition);
    }

    return condition;
  }

  /**
   * `$a !== null` and `null != $a` both yield `$a`; `$a !== $b` yields null.
   */
  private static @Nullable PsiElement chooseNotNull(BinaryExpression condition) {
    if (PhpLangUtil.isNull(condition.getLeftOperand())) {
      return condition.getRightOperand();
    } else if (PhpLangUtil.isNull(condition.getRightOperand())) {
      return condition.getLeftOperand();
    }
    return null;
  }

  /**
   * Walks outward through the chain. For `$a->b->c` with the condition `$a->b`, the first step
   * compares `$a->b`, which matches. The next step would compare `$a` against the reference
   * `$a->b`.
   */
  private static @Nullable PsiElement findSameClassReference(PsiElement conditionClassReference, MemberReference memberReference) {
    for (PhpExpression classReference = memberReference.getClassReference();
         classReference != null;
         classReference = ((MemberReference)classReference).getClassReference()) {

      // resolved targets are treated as equal, so only the structure of the references is compared
      if (memberReference.getReferenceType().isDynamic() &&
          PsiEquivalenceUtil.areElementsEquivalent(conditionClassReference, classReference, (o1, o2) -> 0, null, null, false)) {
        // A link already written with `?->` yields null, so no problem is reported for it.
        return !((MemberReferenceImpl)memberReference).isNullSafeDereference() ? classReference : null;
      }

      // A class reference that is not itself a member reference, such as a plain variable, ends
      // the chain.
      if (!(classReference instanceof MemberReference)) {
        break;
      }
      memberReference = (MemberReference)classReference;
    }

    return null;
  }

  private static class PhpReplaceWithNullSafeOperatorQuickFix extends LocalQuickFixOnPsiElement {
    /**
     * A smart pointer is used so the tested expression can still be found after the file is edited
     * or reparsed before the fix runs.
     */
    private final SmartPsiElementPointer<PsiElement> myClassReference;

    private PhpReplaceWithNullSafeOperatorQuickFix(PsiElement toReplace, PsiElement classReference, MemberReferenceImpl reference) {
      // The base class keeps the element to replace and the member reference as the start and end
      // elements that it passes to invoke.
      super(toReplace, reference);
      myClassReference = SmartPointerManager.getInstance(classReference.getProject())
        .createSmartPsiElementPointer(classReference, classReference.getContainingFile());
    }

    @Override
    public @NotNull String getText() {
      return getFamilyName();
    }

    @Override
    public void invoke(@NotNull Project project, @NotNull PsiFile file, @NotNull PsiElement elementToReplace, @NotNull PsiElement endElement) {
      MemberReference memberReference = (MemberReference)endElement;
      String text = memberReference.getText();

      // The next non-whitespace sibling of the matched link is the arrow that becomes nullsafe.
      PsiElement arrow = PhpPsiUtil.getNextSiblingIgnoreWhitespace(findSameClassReference(myClassReference.getElement(), memberReference), true);
      if (arrow == null) return;

      // Moves the arrow's range into the member reference's own text and swaps it out. If `$a->b`
      // starts at offset 100 and the arrow spans 102–104, the range becomes 2–4, giving `$a?->b`.
      String expressionToReplaceText = arrow.getTextRange().shiftLeft(memberReference.getTextRange().getStartOffset()).replace(text, "?->");
      // The member reference text lacks the assignment target, so `$b=` is prepended again.
      if (memberReference.getParent() instanceof AssignmentExpression) {
        expressionToReplaceText = recreateAssignmentText(memberReference, expressionToReplaceText);
        if (expressionToReplaceText == null) {
          return;
        }
      }

      // An if statement must be replaced by a statement, hence the added `;`. A ternary is
      // replaced by an expression.
      PsiElement nullSafeReference = elementToReplace instanceof Statement ?
                             PhpPsiElementFactory.createStatement(project, expressionToReplaceText + ";") :
                             PhpPsiElementFactory.createPhpPsiFromText(project, PhpExpression.class, expressionToReplaceText);
      elementToReplace.replace(nullSafeReference);
    }

    private static @Nullable String recreateAssignmentText(MemberReference memberReference, String nullSafeReferenceText) {
      AssignmentExpression assignmentExpression = (AssignmentExpression)memberReference.getParent();
      PhpPsiElement variable = assignmentExpression.getVariable();
      return variable != null ? variable.getText() + "=" + nullSafeReferenceText : null;
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.with.operator");
    }
  }
}
