// Stand-in for the IDE platform's AsyncProducer: produces a value for a consumer, maybe later.
package com.intellij.util;

public interface AsyncProducer<T> {
  void produce(Consumer<? super T> consumer);
}
