/*
 * Reports PHP expressions whose value is computed and then thrown away. The visitor skips
 * expressions where discarding is intended, and analyzeExpression then confirms that the result is
 * unused. It picks one of three reports: a call to a function marked \NoDiscard, a
 * side-effect-free expression whose types are all Throwable (likely a missing throw), or any other
 * side-effect-free expression. The quick fixes offered depend on whether the expression is the
 * only thing in its statement, because the delete and replace fixes act on the parent element.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.annotator.PhpDeleteElementQuickFix;
import com.jetbrains.php.lang.annotator.PhpReplaceWithElementQuickFix;
import com.jetbrains.php.lang.inspections.controlFlow.PhpSideEffectDetector;
import com.jetbrains.php.lang.inspections.quickfix.PhpAddThrowBeforeExceptionQuickFix;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpGoto;
import com.jetbrains.php.lang.psi.elements.PhpMatchExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class PhpExpressionResultUnusedInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpElement(PhpPsiElement element) {
        if (element instanceof PhpExpression) {
          // Assignments, gotos, increments, decrements and explicit (void) casts are skipped because
          // discarding their result is intended.
          if (element instanceof AssignmentExpression || element instanceof PhpGoto
              || element instanceof UnaryExpression unary && (PhpPsiUtil.isOfType(unary.getOperation(), PhpTokenTypes.opVOID_CAST)
                                                             || PhpCodeInsightUtil.isIncrementOrDecrementExpression(unary))) {
            return;
          }
          // Expressions directly under a PhpUse are never analyzed.
          if (!(element.getParent() instanceof PhpUse)) {
            analyzeExpression((PhpExpression)element, holder);
          }
        }
      }

      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        // Constructor calls through a class reference, such as parent::__construct(), return here,
        // while $obj->__construct() goes on to the general check because its class reference is a
        // Variable.
        if (PhpLangUtil.equalsMethodNames(reference.getName(), "__construct") && !(reference.getClassReference() instanceof Variable)) {
          return;
        }
        visitPhpElement(reference);
      }
    };
  }

  /**
   * Returns true only when the project's language level supports the attribute and the expression
   * is a FunctionReference. One resolved candidate carrying \NoDiscard is enough, so an ambiguous
   * call counts if any of its targets is marked.
   */
  public static boolean hasNoDiscardAttribute(@NotNull PhpExpression psiElement) {
    if (!PhpLanguageFeature.NO_DISCARD_ATTRIBUTE.isSupported(psiElement.getProject())) {
      return false;
    }
    if (psiElement instanceof FunctionReference call) {
      return ContainerUtil.exists(call.multiResolveStrict(Function.class),
                                  function -> !function.getAttributes("\\NoDiscard").isEmpty());
    }
    return false;
  }

  private static void analyzeExpression(@NotNull PhpExpression psiElement, @NotNull ProblemsHolder holder) {
    if (!isResultUnused(psiElement)) {
      return;
    }

    boolean isInsideSingleStatement = isInsideSingleStatement(psiElement);

    // The \NoDiscard check must come before the side-effect check: calls usually may have side
    // effects, so behind the else they would never be reported.
    if (hasNoDiscardAttribute(psiElement)) {
      registerNoDiscardAttribute(psiElement, holder, isInsideSingleStatement);
    }
    else if (!PhpSideEffectDetector.canContainSideEffect(psiElement)) {
      if (hasOnlyThrowableTypes(psiElement)) {
        registerUnusedThrowable(psiElement, holder, isInsideSingleStatement);
      }
      else {
        registerUnusedExpression(psiElement, holder, isInsideSingleStatement);
      }
    }
  }

  /**
   * Covers the right operand of a short-circuit expression used as a statement. In doWork() || 1;,
   * the 1 is an operand, so it would count as used on its own. It is reported here because the
   * whole || result is discarded and only the left side can do anything.
   */
  private static boolean isResultUnused(@NotNull PhpExpression psiElement) {
    PsiElement parent = psiElement.getParent();
    // right operand of an unused short-circuit expression whose left side may have side effects
    if (parent instanceof BinaryExpression && ((BinaryExpression)parent).getRightOperand() == psiElement
        && PhpLangUtil.isShortCircuitOperator(((BinaryExpression)parent).getOperationType())
        && !PhpCodeInsightUtil.isResultUsed(parent)
        && PhpSideEffectDetector.canContainSideEffect(((BinaryExpression)parent).getLeftOperand())) {
      return true;
    }
    return !PhpCodeInsightUtil.isResultUsed(psiElement);
  }

  /**
   * Judged on the parent, not the expression itself, since the delete and cast-to-void fixes
   * replace that parent.
   */
  public static boolean isInsideSingleStatement(@NotNull PsiElement psiElement) {
    PsiElement parent = psiElement.getParent();

    return PhpRedundantAssignmentToPromotedFieldInspection.isSingleStatement(parent);
  }

  /**
   * In check() && 5;, the 5 gets a fix that replaces the whole binary expression with check(). If
   * the binary expression is also a single statement, it gets a delete fix as well. Cast to void
   * is offered only for function references standing alone and only when the language level
   * supports it.
   */
  private static void registerUnusedExpression(@NotNull PhpExpression psiElement, @NotNull ProblemsHolder holder,
                                               boolean insideSingleStatement) {
    PsiElement parent = psiElement.getParent();
    List<LocalQuickFix> result = new ArrayList<>();
    if (insideSingleStatement) {
      result.add(new PhpDeleteElementQuickFix(parent));
    }
    if (parent instanceof BinaryExpression && ((BinaryExpression)parent).getLeftOperand() != null) {
      result.add(new PhpReplaceWithElementQuickFix(parent, ((BinaryExpression)parent).getLeftOperand()));
    }
    if (PhpLanguageFeature.CAST_TO_VOID.isSupported(psiElement.getProject())) {
      if (psiElement instanceof FunctionReference && insideSingleStatement) {
        result.add(getCastToVoidQuickFix(psiElement));
      }
    }

    holder.registerProblem(getElementToHighlight(psiElement),
                           PhpBundle.message("inspection.expression.result.unused.problem"),
                           result.toArray(LocalQuickFix.EMPTY_ARRAY));
  }

  /**
   * Builds a new statement "(void) text;" and swaps it in for the parent, so it is only called
   * when the parent is the statement that holds just this expression.
   */
  private static LocalQuickFix getCastToVoidQuickFix(PhpExpression psiElement) {
    String text = psiElement.getText();
    PsiElement replaceWith = PhpPsiElementFactory.createFromText(psiElement.getProject(), Statement.class, "(void) %s;".formatted(text));
    return new PhpReplaceWithElementQuickFix(psiElement.getParent(), replaceWith);
  }

  /**
   * For a statement such as new Exception('x');, the only fix offered is adding throw in front,
   * and only when the expression stands alone.
   */
  private static void registerUnusedThrowable(@NotNull PhpExpression expression, @NotNull ProblemsHolder holder,
                                              boolean insideSingleStatement) {
    LocalQuickFix[] fixes = insideSingleStatement ? new LocalQuickFix[]{PhpAddThrowBeforeExceptionQuickFix.INSTANCE} :
                            LocalQuickFix.EMPTY_ARRAY;
    holder.registerProblem(getElementToHighlight(expression),
                           PhpBundle.message("inspection.php.throwable.not.thrown.inspection.display.name"),
                           fixes);
  }

  private static void registerNoDiscardAttribute(@NotNull PhpExpression psiElement, @NotNull ProblemsHolder holder,
                                                 boolean insideSingleStatement) {
    // Both fixes replace the parent statement, so they are added only when the expression is that
    // statement's sole content.
    List<LocalQuickFix> result = new ArrayList<>();
    if (insideSingleStatement) {
      result.add(getCastToVoidQuickFix(psiElement));
      result.add(new PhpDeleteElementQuickFix(psiElement.getParent()));
    }

    holder.registerProblem(getElementToHighlight(psiElement),
                           PhpBundle.message("inspection.expression.result.unused.no.discard.attribute.problem"),
                           result.toArray(LocalQuickFix.EMPTY_ARRAY));
  }

  private static @NotNull PsiElement getElementToHighlight(@NotNull PhpExpression psiElement) {
    // A match expression highlights only its first child instead of the whole expression with all
    // its arms.
    PsiElement result = psiElement instanceof PhpMatchExpression ? psiElement.getFirstChild() : psiElement;

    //noinspection ConstantConditions
    return result;
  }

  private static boolean hasOnlyThrowableTypes(@NotNull PhpExpression expression) {
    PhpIndex phpIndex = PhpIndex.getInstance(expression.getProject());
    PhpType type = expression.getGlobalType();

    // An empty type returns false, so expressions of unknown type get the generic message. Every
    // listed type must have \Throwable as a super type, so a union with any member that fails the
    // check is not treated as a throwable.
    return !type.isEmpty() && ContainerUtil.all(type.getTypes(), typeName -> PhpType.findSuper("\\Throwable", typeName, phpIndex));
  }
}
