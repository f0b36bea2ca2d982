/*
 * Quick fix that puts a second, ready-made PSI element in place of the first. Both are handed to
 * the superclass as the start and end elements, and invoke receives them back. Here endElement is
 * the replacement itself, not the end of a range. Unless the caller supplies its own label, the
 * label is "replace with" plus the replacement's source text.
 */
package com.jetbrains.php.lang.annotator;

import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.PhpBundle;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpReplaceWithElementQuickFix extends LocalQuickFixAndIntentionActionOnPsiElement {
  @NotNull
  @Nls
  private final String myText;

  public PhpReplaceWithElementQuickFix(PsiElement startElement, PsiElement endElement) {
    // Reads endElement's text eagerly, so the label reflects the replacement as it was when the
    // fix was created.
    this(startElement, endElement, PhpBundle.message("intention.family.name.replace.with", endElement.getText()));
  }

  public PhpReplaceWithElementQuickFix(PsiElement startElement, PsiElement endElement, @NotNull @Nls String text) {
    super(startElement, endElement);
    myText = text;
  }

  @NotNull
  public String getText() {
    return myText;
  }

  public void invoke(@NotNull Project project,
                     @NotNull PsiFile file,
                     @Nullable Editor editor,
                     @NotNull PsiElement startElement,
                     @NotNull PsiElement endElement) {
    // Swaps startElement for endElement. Nothing is copied or adjusted first, so the replacement
    // must already be a valid node for that spot.
    startElement.replace(endElement);
  }

  @NotNull
  public String getFamilyName() {
    // Built without element text, so every instance shares one family name whatever it replaces.
    return PhpBundle.message("intention.family.name.replace.with", "");
  }
}
