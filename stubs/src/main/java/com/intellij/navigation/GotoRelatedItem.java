// Stand-in for the IDE platform's GotoRelatedItem: one target of "Go to Related Symbol".
package com.intellij.navigation;

import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Keeps only the element; createItems makes one item per element, in iteration order.
 */
public class GotoRelatedItem {
  private final PsiElement myElement;

  public GotoRelatedItem(PsiElement element) {
    myElement = element;
  }

  public PsiElement getElement() {
    return myElement;
  }

  public static List<GotoRelatedItem> createItems(Collection<? extends PsiElement> elements) {
    List<GotoRelatedItem> items = new ArrayList<>(elements.size());
    for (PsiElement element : elements) {
      items.add(new GotoRelatedItem(element));
    }
    return items;
  }
}
