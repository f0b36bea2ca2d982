// Stand-in for the IDE platform's LookupElementRenderer: fills in the presentation of a completion item.
package com.intellij.codeInsight.lookup;

public abstract class LookupElementRenderer<T extends LookupElement> {
  public abstract void renderElement(T element, LookupElementPresentation presentation);
}
