/*
 * Quick fix that removes "final" from a method by copying its modifier with abstractness set to
 * IMPLEMENTED and applying it. The method is held by the base class as the start element, so the
 * text, the edit and the preview all read it from there. The write happens inside an explicit
 * write action after a read-only check, and the preview is built from text alone without touching
 * the file.
 */
package com.jetbrains.php.lang.inspections.classes;

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInspection.LocalQuickFixOnPsiElement;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.quickfix.PhpChangeMethodModifiersQuickFix;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpModifier;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpMakeMethodNonFinalQuickFix extends LocalQuickFixOnPsiElement {
  public PhpMakeMethodNonFinalQuickFix(Method method) {
    super(method);
  }

  @Override
  public @NotNull String getText() {
    // Falls back to the family name when the held element is not a Method.
    Method method = ObjectUtils.tryCast(getStartElement(), Method.class);
    if (method == null) return getFamilyName();
    // The short name is taken from the fully qualified name before formatting for display.
    return PhpBundle.message("intention.name.make.non.final", PhpLangUtil.toPresentableFQN(PhpLangUtil.toShortName(method.getFQN())));
  }

  @Override
  public void invoke(@NotNull Project project, @NotNull PsiFile file, @NotNull PsiElement startElement, @NotNull PsiElement endElement) {
    Method method = ObjectUtils.tryCast(startElement, Method.class);
    if (method == null) return;

    // The read-only check can interact with the user, which is why the fix does not start in a
    // write action and wraps only the modifier change in one below.
    if (!CommonRefactoringUtil.checkReadOnlyStatus(method)) return;

    WriteAction.run(
      () -> PhpChangeMethodModifiersQuickFix.changeMethodModifier(method,
                                                method.getModifier().copy(PhpModifier.Abstractness.IMPLEMENTED)));
  }

  @Override
  public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
    return PhpBundle.message("php.make.method.non.final.quick.fix.family.name");
  }

  @Override
  public boolean startInWriteAction() {
    return false;
  }

  @Override
  public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull ProblemDescriptor previewDescriptor) {
    // The direct cast assumes the start element is a Method; unlike getText and invoke, there is
    // no fallback here.
    Method method = (Method) getStartElement();
    String methodNamePart = " function " + method.getName();
    PhpModifier modifier = method.getModifier();
    // Both sides of the diff are built from the modifier's text followed by " function name", so
    // only the modifier part differs between them.
    String originalText = modifier + methodNamePart;
    String changedText = modifier.copy(PhpModifier.Abstractness.IMPLEMENTED) + methodNamePart;
    return new IntentionPreviewInfo.CustomDiff(PhpFileType.INSTANCE, getStartElement().getContainingFile().getName(), originalText, changedText);
  }
}
