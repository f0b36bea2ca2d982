/*
 * Offers a quick fix and intention that deletes one PSI element, labelled with a given text or
 * with a default message built from the element's text. When a delivery token type is given,
 * deletion goes through PhpCodeEditUtil.removeStatementWithDelivery with that type; otherwise the
 * element is deleted on its own. Both invoke entry points end in deleteElement. Because
 * startInWriteAction is true, the edit runs inside a write action.
 */
package com.jetbrains.php.lang.annotator;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.LocalQuickFixOnPsiElement;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpDeleteElementQuickFix extends LocalQuickFixOnPsiElement implements IntentionAction {

  /**
   * Used both as the label and as the family name.
   */
  @Nls
  final private String myText;

  /**
   * Set only by the constructors that take a delivery type; null selects a plain delete.
   */
  private IElementType myDelivery;

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
    return true;
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
    // The stored element may no longer be valid by now; in that case nothing happens.
    PsiElement element = getStartElement();
    if (element != null) {
      deleteElement(element);
    }
  }

  public PhpDeleteElementQuickFix(@NotNull PsiElement element, final @Nls String text, @NotNull IElementType delivery) {
    this(element, text);
    // Assigned after delegating to the two-argument constructor, so this field cannot be final.
    myDelivery = delivery;
  }

  public PhpDeleteElementQuickFix(@NotNull PsiElement element, final @Nls String text) {
    super(element);
    myText = text;
  }

  /** Deletes the element with the delivery token next to it, the label naming the element's text. */
  public PhpDeleteElementQuickFix(@NotNull PsiElement element, @NotNull IElementType delivery) {
    this(element, PhpBundle.message("quick.fix.delete", element.getText()), delivery);
  }

  public PhpDeleteElementQuickFix(@NotNull PsiElement element) {
    // The default label is built from the element's text when the fix is constructed, not when it
    // is shown.
    this(element, PhpBundle.message("quick.fix.delete", element.getText()));
  }

  @Override
  public boolean startInWriteAction() {
    return true;
  }

  @Override
  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  public String getText() {
    return getFamilyName();
  }

  @Override
  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  public String getFamilyName() {
    return myText;
  }

  @Override
  public void invoke(@NotNull Project project,
                     @NotNull PsiFile file,
                     @NotNull PsiElement startElement,
                     @NotNull PsiElement endElement) {
    deleteElement(startElement);
  }

  private void deleteElement(@NotNull PsiElement startElement) {
    if (myDelivery != null) {
      PhpCodeEditUtil.removeStatementWithDelivery(startElement, myDelivery);
    }
    else {
      startElement.delete();
    }
  }
}
