// Stand-in for the IDE platform's PsiReferenceBase: a reference from a range of one element.
package com.intellij.psi;

import com.intellij.openapi.util.TextRange;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;

public abstract class PsiReferenceBase<T extends PsiElement> implements PsiReference {
  protected final T myElement;
  private final TextRange myRangeInElement;

  public PsiReferenceBase(@NotNull T element, TextRange rangeInElement) {
    myElement = element;
    myRangeInElement = rangeInElement;
  }

  @Override
  public @NotNull T getElement() {
    return myElement;
  }

  @Override
  public TextRange getRangeInElement() {
    return myRangeInElement;
  }

  @Override
  public @NotNull String getCanonicalText() {
    return myRangeInElement.substring(myElement.getText());
  }

  @Override
  public PsiElement handleElementRename(String newElementName) {
    throw new IncorrectOperationException("handleElementRename");
  }

  @Override
  public PsiElement bindToElement(PsiElement element) {
    throw new IncorrectOperationException("bindToElement");
  }

  @Override
  public boolean isReferenceTo(PsiElement element) {
    PsiElement target = resolve();
    return target != null && target.equals(element);
  }

  @Override
  public boolean isSoft() {
    return false;
  }
}
