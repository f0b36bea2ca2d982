/*
 * Quick fix for a number literal written with runs of underscores. One helper collapses each run
 * to a single underscore, and both the label and the edit use it. getText previews the squashed
 * literal, and invoke parses that text back into a NUMBER element and replaces the original
 * expression with it. The fix reports itself available without any checks.
 */
package com.jetbrains.php.lang.annotator;

import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.PhpExpression;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpSquashRepetitiveUnderscoresWithSingleOneQuickFix extends LocalQuickFixAndIntentionActionOnPsiElement {
  public PhpSquashRepetitiveUnderscoresWithSingleOneQuickFix(PhpExpression expression) {
    super(expression);
  }

  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  @Override
  public String getText() {
    // The start element can be gone once the underlying PSI is invalidated, so the label falls
    // back to the generic family name.
    PsiElement element = getStartElement();
    if (element == null) {
      return getFamilyName();
    }
    return PhpBundle.message("replace.with.01", getNumberTextWithSquashedUnderscores(element.getText()));
  }

  private static String getNumberTextWithSquashedUnderscores(@NotNull String numberText) {
    // "__+" matches two or more underscores, so "1__000___5" becomes "1_000_5". Single underscores
    // and the digits stay as they are.
    return numberText.replaceAll("__+", "_");
  }

  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  @Override
  public String getFamilyName() {
    return PhpBundle.message("squash.repetitive.underscores");
  }

  @Override
  public boolean isAvailable(@NotNull Project project,
                             @NotNull PsiFile file,
                             @Nullable Editor editor,
                             @NotNull PsiElement startElement,
                             @NotNull PsiElement endElement) {
    // No checks are made here, so whoever creates this fix must only offer it for literals that
    // contain repeated underscores.
    return true;
  }

  @Override
  public void invoke(@NotNull Project project,
                     @NotNull PsiFile file,
                     @Nullable Editor editor,
                     @NotNull PsiElement startElement,
                     @NotNull PsiElement endElement) {
    // The cast relies on the constructor, which only accepts a PhpExpression as the start element.
    PhpExpression expression = (PhpExpression)startElement;
    PsiElement newElement = PhpPsiElementFactory
      .createFromText(project, PhpElementTypes.NUMBER,
                      getNumberTextWithSquashedUnderscores(expression.getText()));
    // If the squashed text does not parse back as a NUMBER element, the fix leaves the file
    // unchanged instead of inserting a broken node.
    if (newElement == null) {
      return;
    }
    expression.replace(newElement);
  }
}
