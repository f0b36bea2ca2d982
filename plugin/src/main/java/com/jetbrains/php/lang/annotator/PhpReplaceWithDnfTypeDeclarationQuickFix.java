/*
 * Quick fix that rewrites a PHP type declaration as a DNF form whose text the caller computes and
 * passes in. The constructor stores the declaration as the start element and keeps the text.
 * invoke builds a new declaration from that text and puts it in place of the stored one. getText
 * shows the exact new text, while the family name stays generic.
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

public class PhpReplaceWithDnfTypeDeclarationQuickFix extends LocalQuickFixAndIntentionActionOnPsiElement {

  /**
   * Full source text of the replacement type declaration, such as "(A&B)|null". It is used both to
   * build the new PSI node and to show it in the fix's label.
   */
  private final String myText;

  public PhpReplaceWithDnfTypeDeclarationQuickFix(PhpTypeDeclaration typeDeclaration, String text) {
    super(typeDeclaration);
    myText = text;
  }

  @Override
  public void invoke(@NotNull Project project, @NotNull PsiFile file, @Nullable Editor editor, @NotNull PsiElement typeDeclaration, @NotNull PsiElement endElement) {
    // Requires the element to be the PhpTypeDeclarationImpl implementation, because createWithText
    // is called on it to parse myText into a sibling node of the same kind.
    PsiElement newTypeDeclaration = ((PhpTypeDeclarationImpl)typeDeclaration).createWithText(myText);
    typeDeclaration.replace(newTypeDeclaration);
  }

  @NotNull
  @Override
  public String getText() {
    return PhpBundle.message("intention.family.name.replace.with", myText);
  }

  @NotNull
  @Override
  public String getFamilyName() {
    // Fixed key without myText, so fixes offered with different texts still group under one
    // family.
    return PhpBundle.message("intention.family.name.replace.with.dnf");
  }
}
