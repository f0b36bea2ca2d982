// Stand-in for the IDE platform's TailTypeDecorator: a lookup element whose insertion ends with a tail.
package com.intellij.codeInsight.lookup;

import com.intellij.codeInsight.TailType;

public class TailTypeDecorator<T extends LookupElement> extends LookupElement {
  private final T myDelegate;
  private final TailType myTail;

  private TailTypeDecorator(T delegate, TailType tail) {
    myDelegate = delegate;
    myTail = tail;
  }

  public static <T extends LookupElement> TailTypeDecorator<T> withTail(T element, TailType type) {
    return new TailTypeDecorator<>(element, type);
  }

  @Override
  public @org.jetbrains.annotations.NotNull String getLookupString() {
    return myDelegate.getLookupString();
  }

  public TailType getTailType() {
    return myTail;
  }
}
