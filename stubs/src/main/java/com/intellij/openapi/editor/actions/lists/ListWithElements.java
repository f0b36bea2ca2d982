// Stand-in for the IDE platform's ListWithElements: a list element of the PSI with its items.
package com.intellij.openapi.editor.actions.lists;

import com.intellij.psi.PsiElement;

import java.util.List;

public final class ListWithElements {
  private final PsiElement myList;
  private final List<PsiElement> myElements;

  public ListWithElements(PsiElement list, List<? extends PsiElement> elements) {
    myList = list;
    myElements = List.copyOf(elements);
  }

  public PsiElement getList() {
    return myList;
  }

  public List<PsiElement> getElements() {
    return myElements;
  }
}
