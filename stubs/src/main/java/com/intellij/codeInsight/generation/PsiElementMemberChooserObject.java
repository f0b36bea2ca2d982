// Stand-in for the IDE platform's PsiElementMemberChooserObject: a chooser entry for a PSI element, shown with a text and an icon.
package com.intellij.codeInsight.generation;

import com.intellij.psi.PsiElement;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class PsiElementMemberChooserObject implements MemberChooserObject {
  private final PsiElement myPsiElement;
  private final String myText;
  private final Icon myIcon;

  public PsiElementMemberChooserObject(@NotNull PsiElement psiElement, String text, Icon icon) {
    myPsiElement = psiElement;
    myText = text;
    myIcon = icon;
  }

  public PsiElement getPsiElement() {
    return myPsiElement;
  }

  @Override
  public @NotNull String getText() {
    return myText == null ? "" : myText;
  }

  public Icon getIcon() {
    return myIcon;
  }
}
