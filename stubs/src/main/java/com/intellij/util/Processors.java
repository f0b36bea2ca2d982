// Stand-in for the IDE platform's Processors: ready-made processors.
package com.intellij.util;

import java.util.Collection;

public final class Processors {
  private Processors() {
  }

  /** Adds each item to the collection and goes on (nothing is cancelled here). */
  public static <T> Processor<T> cancelableCollectProcessor(Collection<? super T> collection) {
    return item -> {
      collection.add(item);
      return true;
    };
  }
}
