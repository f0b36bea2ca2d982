/*
 * Quick fix that swaps the PSI element it was created on for a bit-and token built by
 * PhpPsiElementFactory. The constructor stores the element, and invoke later receives it back as
 * pipe and replaces it in place. Display text and family name are the same fixed "&" message.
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

public class PhpReplaceWithBitAndQuickFix extends LocalQuickFixAndIntentionActionOnPsiElement {
  public PhpReplaceWithBitAndQuickFix(PsiElement pipe) {
    super(pipe);
  }

  @NotNull
  public String getText() {
    return getFamilyName();
  }

  public void invoke(@NotNull Project project,
                     @NotNull PsiFile file,
                     @Nullable Editor editor,
                     @NotNull PsiElement pipe,
                     @NotNull PsiElement endElement) {
    // The stored element is replaced whole, so if it holds more than the operator token, all of it
    // turns into a single "&".
    pipe.replace(PhpPsiElementFactory.createBitAnd(project));
  }

  @NotNull
  public String getFamilyName() {
    return PhpBundle.message("intention.family.name.replace.with", "&");
  }
}
