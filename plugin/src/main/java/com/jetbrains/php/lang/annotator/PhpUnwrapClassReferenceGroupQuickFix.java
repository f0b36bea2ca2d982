/*
 * Quick fix that replaces a parenthesized type group such as (A&B) with the same text minus its
 * outer parentheses. The title text is computed once in the constructor, while invoke recomputes
 * it from the live element.
 */
package com.jetbrains.php.lang.annotator;

import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.impl.PhpTypeDeclarationImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// Create a single class reference from e.g. (A&B)

public class PhpUnwrapClassReferenceGroupQuickFix extends LocalQuickFixAndIntentionActionOnPsiElement {
  private final String myUnwrappedText;

  protected PhpUnwrapClassReferenceGroupQuickFix(@NotNull PhpTypeDeclaration typeDeclaration) {
    super(typeDeclaration);
    myUnwrappedText = getUnwrappedText(typeDeclaration);
  }

  /**
   * Drops exactly the first and last characters, taken to be the parentheses: (A&B) becomes A&B.
   * Text shorter than two characters makes substring throw.
   */
  protected static @NotNull String getUnwrappedText(PsiElement intersectionGroup) {
    String text = intersectionGroup.getText();
    return text.substring(1, text.length() - 1);
  }

  @Override
  public void invoke(@NotNull Project project,
                       @NotNull PsiFile file,
                       @Nullable Editor editor,
                       @NotNull PsiElement typeDeclaration,
                       @NotNull PsiElement endElement) {
    unwrapTypeDeclarationWithSingleGroup(typeDeclaration);
  }

  public static void unwrapTypeDeclarationWithSingleGroup(@NotNull PsiElement typeDeclaration) {
    // The cast requires a PhpTypeDeclarationImpl; createWithText builds a new declaration from the
    // inner text, which takes the old element's place in the tree.
    typeDeclaration.replace(((PhpTypeDeclarationImpl)typeDeclaration).createWithText(getUnwrappedText(typeDeclaration)));
  }

  public @NotNull String getText() {
    return PhpBundle.message("intention.family.name.replace.with", myUnwrappedText);
  }

  @Override
  public @NotNull String getFamilyName() {
    return PhpBundle.message("intention.family.name.unwrap.intersection.type");
  }
}
