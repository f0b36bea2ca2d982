// Stand-in for the IDE platform's PsiReferenceBase: a reference from a span of its element, with plain defaults.
package com.intellij.psi;

import com.intellij.openapi.util.TextRange;
import com.intellij.util.IncorrectOperationException;

public abstract class PsiReferenceBase<T extends PsiElement> implements PsiReference {
  protected final T myElement;
  private TextRange myRangeInElement;
  protected boolean mySoft;

  public PsiReferenceBase(T element, TextRange rangeInElement, boolean soft) {
    myElement = element;
    myRangeInElement = rangeInElement;
    mySoft = soft;
  }

  public PsiReferenceBase(T element, TextRange rangeInElement) {
    this(element, rangeInElement, false);
  }

  public PsiReferenceBase(T element, boolean soft) {
    this(element, null, soft);
  }

  public PsiReferenceBase(T element) {
    this(element, null, false);
  }

  @Override
  public T getElement() {
    return myElement;
  }

  @Override
  public TextRange getRangeInElement() {
    if (myRangeInElement == null) myRangeInElement = calculateDefaultRangeInElement();
    return myRangeInElement;
  }

  public void setRangeInElement(TextRange rangeInElement) {
    myRangeInElement = rangeInElement;
  }

  /**
   * The value part of the element's text: without the quotes of a quoted value.
   */
  protected TextRange calculateDefaultRangeInElement() {
    int offset = ElementManipulators.getOffsetInElement(myElement);
    return new TextRange(offset, Math.max(offset, myElement.getTextLength() - offset));
  }

  public String getValue() {
    return getRangeInElement().substring(myElement.getText());
  }

  @Override
  public String getCanonicalText() {
    return getValue();
  }

  @Override
  public PsiElement handleElementRename(String newElementName) {
    // As the IDE: the element's registered manipulator puts the new name in the reference's range.
    if (ElementManipulators.getManipulator(myElement) == null) throw new IncorrectOperationException("Rename is not supported here");
    return ElementManipulators.handleContentChange(myElement, getRangeInElement(), newElementName);
  }

  @Override
  public PsiElement bindToElement(PsiElement element) {
    throw new IncorrectOperationException("Binding is not supported here");
  }

  @Override
  public boolean isReferenceTo(PsiElement element) {
    PsiElement target = resolve();
    return target != null && myElement.getManager().areElementsEquivalent(target, element);
  }

  @Override
  public boolean isSoft() {
    return mySoft;
  }
}
