// Stand-in for the IDE platform's LookupElementDecorator: a completion item that wraps another and passes its calls on.
package com.intellij.codeInsight.lookup;

import org.jetbrains.annotations.NotNull;

/**
 * This stub has no equals or hashCode, so two decorators over one delegate are unequal; the
 * platform's compares their delegates.
 */
public abstract class LookupElementDecorator<T extends LookupElement> extends LookupElement {
  private final T myDelegate;

  protected LookupElementDecorator(@NotNull T delegate) {
    myDelegate = delegate;
  }

  public @NotNull T getDelegate() {
    return myDelegate;
  }

  @Override
  public @NotNull String getLookupString() {
    return myDelegate.getLookupString();
  }

  @Override
  public java.util.Set<String> getAllLookupStrings() {
    return myDelegate.getAllLookupStrings();
  }

  @Override
  public @NotNull Object getObject() {
    return myDelegate.getObject();
  }

  @Override
  public void renderElement(@NotNull LookupElementPresentation presentation) {
    myDelegate.renderElement(presentation);
  }

  @Override
  public void handleInsert(@NotNull com.intellij.codeInsight.completion.InsertionContext context) {
    myDelegate.handleInsert(context);
  }
}
