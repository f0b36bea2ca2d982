// Stand-in for the IDE platform's LookupElement: one item of a completion list.
package com.intellij.codeInsight.lookup;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class LookupElement extends com.intellij.openapi.util.UserDataHolderBase {
  public abstract @NotNull String getLookupString();

  /** The object behind the item; by default the item itself. */
  public @NotNull Object getObject() {
    return this;
  }

  public @Nullable com.intellij.psi.PsiElement getPsiElement() {
    Object o = getObject();
    return o instanceof com.intellij.psi.PsiElement ? (com.intellij.psi.PsiElement)o : null;
  }

  /** Every string the item matches typed text by. */
  public java.util.Set<String> getAllLookupStrings() {
    return java.util.Collections.singleton(getLookupString());
  }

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

  public static final LookupElement[] EMPTY_ARRAY = new LookupElement[0];

  /** Called when the item is chosen, after its text is inserted. */
  public void handleInsert(@NotNull com.intellij.codeInsight.completion.InsertionContext context) {
  }
}
