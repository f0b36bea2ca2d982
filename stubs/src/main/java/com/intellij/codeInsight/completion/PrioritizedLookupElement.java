// Stand-in for the IDE platform's PrioritizedLookupElement: gives a completion item a priority (the stand-in keeps items in the order added).
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;

public final class PrioritizedLookupElement {
  private PrioritizedLookupElement() {
  }

  public static LookupElement withPriority(LookupElement element, double priority) {
    return element;
  }
}
