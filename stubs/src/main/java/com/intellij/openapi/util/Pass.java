// Stand-in for the IDE platform's Pass: a callback that takes a value.
package com.intellij.openapi.util;

public abstract class Pass<T> implements java.util.function.Consumer<T> {
  public abstract void pass(T t);

  public static <T> Pass<T> create(java.util.function.Consumer<? super T> consumer) {
    return new Pass<T>() {
      @Override
      public void pass(T t) {
        consumer.accept(t);
      }
    };
  }

  @Override
  public void accept(T t) {
    pass(t);
  }
}
