// Stand-in for the IDE platform's LookupElement: one item of a completion list.
package com.intellij.codeInsight.lookup;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class LookupElement {
  public abstract @NotNull String getLookupString();

  /** Fills in how the item looks; by default it shows its lookup string. */
  public void renderElement(@NotNull LookupElementPresentation presentation) {
    presentation.setItemText(getLookupString());
  }

  /** A renderer for the parts that are slow to compute; none by default. */
  public @Nullable LookupElementRenderer<? extends LookupElement> getExpensiveRenderer() {
    return null;
  }

  @Override
  public String toString() {
    return getLookupString();
  }

  /** The object the item stands for; the item itself by default. */
  public @NotNull Object getObject() {
    return this;
  }

  /** All strings typing matches the item by; its lookup string by default. */
  public java.util.Set<String> getAllLookupStrings() {
    return java.util.Collections.singleton(getLookupString());
  }
}
