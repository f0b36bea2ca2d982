/*
 * Quick fix that turns a single parenthesized class reference such as (A) into a plain class
 * reference A, reusing the group fix's parenthesis-stripping helper.
 */
package com.jetbrains.php.lang.annotator;

import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// Create a single class reference from e.g. (A)

public class PhpUnwrapClassReferenceQuickFix extends LocalQuickFixAndIntentionActionOnPsiElement {
  public PhpUnwrapClassReferenceQuickFix(PsiElement group) {
    super(group);
  }

  public @NotNull String getText() {
    // The start element can be gone when the title is requested; then the family name is shown
    // instead of a replace-with message.
    PsiElement element = getStartElement();
    if (element != null) {
      return PhpBundle.message("intention.family.name.replace.with", PhpUnwrapClassReferenceGroupQuickFix.getUnwrappedText(element));
    }

    return getFamilyName();
  }

  @Override
  public void invoke(@NotNull Project project,
                       @NotNull PsiFile file,
                       @Nullable Editor editor,
                       @NotNull PsiElement group,
                       @NotNull PsiElement endElement) {
    unwrapGroup(group);
  }

  public static void unwrapGroup(@NotNull PsiElement group) {
    // Builds a new class reference from the inner text, so (A) gives A, and swaps it in for the
    // whole group, removing the parentheses.
    group.replace(PhpPsiElementFactory.createClassReference(group.getProject(), PhpUnwrapClassReferenceGroupQuickFix.getUnwrappedText(group)));
  }

  @Override
  public @NotNull String getFamilyName() {
    return PhpBundle.message("intention.family.name.unwrap.type");
  }
}
