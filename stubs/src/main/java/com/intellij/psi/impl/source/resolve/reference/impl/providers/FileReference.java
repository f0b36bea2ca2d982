// Stand-in for the IDE platform's FileReference: a reference from one path segment to a file or folder (here: unresolved).
package com.intellij.psi.impl.source.resolve.reference.impl.providers;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;

public class FileReference implements PsiReference {
  private final FileReferenceSet mySet;
  private final TextRange myRange;
  private final String myText;

  public FileReference(FileReferenceSet set, TextRange range, int index, String text) {
    mySet = set;
    myRange = range;
    myText = text;
  }

  @Override
  public PsiElement getElement() {
    return mySet.getElement();
  }

  @Override
  public TextRange getRangeInElement() {
    return myRange;
  }

  @Override
  public PsiElement resolve() {
    return null;
  }

  @Override
  public String getCanonicalText() {
    return myText;
  }

  @Override
  public PsiElement handleElementRename(String newElementName) {
    return getElement();
  }

  @Override
  public PsiElement bindToElement(PsiElement element) {
    return getElement();
  }

  @Override
  public boolean isReferenceTo(PsiElement element) {
    return false;
  }

  @Override
  public boolean isSoft() {
    return mySet.isSoft();
  }
}
