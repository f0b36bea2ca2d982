package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpStateArgumentInfo;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

/**
 * An inspection of values (variables, array elements, fields ...) written and then written again
 * before any read: the subclass names the access instruction and element kinds it checks, and
 * finds the later write; ImmediatelyRewrittenVisitor walks each scope's control flow.
 */
public abstract class PhpElementImmediatelyRewrittenInspectionBase extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new ImmediatelyRewrittenVisitor(this, holder, isOnTheFly);
  }

  /** The access instructions whose anchors are checked. */
  protected abstract @NotNull Class<? extends PhpAccessInstruction> getInstructionClass();

  /** The kind of the written element (e.g. an array access expression). */
  protected abstract @NotNull Class<? extends PhpPsiElement> getElementClass();

  /** The element inside the written one (the array or object it writes into), or null. */
  protected abstract @Nullable PsiElement getValue(@NotNull PhpPsiElement element);

  /** The state argument names worth checking in one scope's flow. */
  protected abstract @NotNull Collection<String> collectElementCandidates(@NotNull PhpControlFlow flow);

  /** The later write that overwrites the one of the instruction before it is read, or null. */
  protected abstract @Nullable PsiElement getImmediatelyRewrittenValue(@Nullable PhpAccessInstruction instruction,
                                                                       @Nullable PhpStateArgumentInfo info);

  protected abstract void registerProblem(@NotNull ProblemsHolder holder, boolean isOnTheFly, @NotNull PhpPsiElement element,
                                          @NotNull PsiElement rewrittenValue);

  /** The element is the target of a plain "=" assignment (not a compound one, not by reference). */
  static boolean isPlainWriteAccess(@Nullable PsiElement element) {
    PsiElement parent = element == null ? null : element.getParent();
    return parent instanceof AssignmentExpression && !(parent instanceof SelfAssignmentExpression) &&
           ((AssignmentExpression)parent).getVariable() == element &&
           !PhpWorkaroundUtil.isAssignByReference((AssignmentExpression)parent);
  }

  /** The declaration holds a reference: a by-reference parameter, a "=&" assignment or a "&$x". */
  static boolean isRefAccess(@Nullable PsiElement named) {
    if (named instanceof Parameter) return ((Parameter)named).isPassByRef();
    if (named == null) return false;
    PsiElement parent = named.getParent();
    if (parent instanceof AssignmentExpression && PhpWorkaroundUtil.isAssignByReference((AssignmentExpression)parent)) return true;
    return PhpPsiUtil.isOfType(PhpPsiUtil.getPrevSiblingIgnoreWhitespace(named, true), PhpTokenTypes.opBIT_AND);
  }
}
