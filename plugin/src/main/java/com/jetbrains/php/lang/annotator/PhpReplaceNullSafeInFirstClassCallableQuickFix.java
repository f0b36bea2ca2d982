/*
 * Replaces a member access chain that uses a null-safe operator with a ternary that tests the
 * qualifier against null and runs the chain with plain operators. The fix is built on the operator
 * token, whose parent must be a member reference; isAvailable and invoke each derive that
 * reference and its qualifier again from the token. invoke captures the qualifier text, strips the
 * null-safe operators, climbs to the outermost member reference and replaces it with the generated
 * ternary. The action reports high priority.
 */
package com.jetbrains.php.lang.annotator;

import com.intellij.codeInsight.intention.PriorityAction;
import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.inspections.controlFlow.PhpSideEffectDetector;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.impl.PhpBaseMemberReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpReplaceNullSafeInFirstClassCallableQuickFix extends LocalQuickFixAndIntentionActionOnPsiElement
  implements PriorityAction {
  public PhpReplaceNullSafeInFirstClassCallableQuickFix(@NotNull PsiElement nullSafeOrator) {
    super(nullSafeOrator);
  }

  @Override
  public @NotNull String getText() {
    return getFamilyName();
  }

  @Override
  public void invoke(@NotNull Project project, @NotNull PsiFile file, @NotNull PsiElement startElement, @NotNull PsiElement endElement) {
    // Delegates to the editor-based entry point with no editor, which reaches the five-argument
    // invoke below.
    invoke(project, null, file);
  }

  @Override
  public @NotNull String getFamilyName() {
    return PhpBundle.message("replace.with.coalesce.operator");
  }

  @Override
  public boolean isAvailable(@NotNull Project project,
                             @NotNull PsiFile file,
                             @Nullable Editor editor,
                             @NotNull PsiElement startElement,
                             @NotNull PsiElement endElement) {
    // The fix is offered only when the project's language level supports the coalesce operator.
    if (!PhpLanguageFeature.COALESCE_OPERATOR.isSupported(project)) {
      return false;
    }

    PhpBaseMemberReference memberReference = ObjectUtils .tryCast(startElement.getParent(), PhpBaseMemberReference.class);
    if (memberReference == null) return false;

    PhpExpression classReference = memberReference.getClassReference();
    if (classReference == null) return false;

    // The qualifier text appears twice in the generated ternary, once in the condition and once in
    // the chain. Qualifiers that may have side effects are therefore rejected, so they are not
    // evaluated twice.
    return !PhpSideEffectDetector.canContainSideEffect(classReference);
  }

  @Override
  public void invoke(@NotNull Project project, @NotNull PsiFile file, @Nullable Editor editor,
                     @NotNull PsiElement startElement, @NotNull PsiElement endElement) {
    PhpBaseMemberReference memberReference = ObjectUtils.tryCast(startElement.getParent(), PhpBaseMemberReference.class);
    if (memberReference == null) return;

    PhpExpression classReference = memberReference.getClassReference();
    if (classReference == null) return;

    // Read before the operators are deleted, so the condition uses the qualifier text as it stands
    // before the edit.
    String classReferenceText = classReference.getText();
    removeNullSafeOperators(memberReference);

    PhpBaseMemberReference topmostMemberReference = memberReference;
    // Climbing to the outermost reference puts the whole chain in the true branch. For example,
    // `$a?->b(...)` becomes `$a != null ? $a->b(...) : null` instead of wrapping only an inner
    // part.
    while (topmostMemberReference.getParent() instanceof PhpBaseMemberReference) {
      topmostMemberReference = (PhpBaseMemberReference)topmostMemberReference.getParent();
    }

    String newExpressionText = String.format("%s != null ? %s : null", classReferenceText, topmostMemberReference.getText());
    TernaryExpression newExpression = PhpPsiElementFactory.createFromText(project, TernaryExpression.class, newExpressionText);
    assert newExpression != null;

    topmostMemberReference.replace(newExpression);
  }

  @Override
  public @NotNull Priority getPriority() {
    return Priority.HIGH;
  }

  private static void removeNullSafeOperators(@NotNull PhpBaseMemberReference memberReference) {
    // Each pass asks for the null-safe operator of the current reference, steps to the member
    // reference that owns that operator, and then deletes the operator. The owner is read first
    // because a deleted token no longer has a parent. The loop ends when no operator is found or
    // the owner is not a member reference.
    while (memberReference != null) {
      PsiElement nullSafeOperator = PhpAnnotatorVisitor.getNullSafeOperator(memberReference);
      if (nullSafeOperator == null) break;

      memberReference = ObjectUtils.tryCast(nullSafeOperator.getParent(), PhpBaseMemberReference.class);
      nullSafeOperator.delete();
    }
  }
}
