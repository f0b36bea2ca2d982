// Stand-in for the IDE platform's Cancellation: runs code that must not be cancelled (nothing is cancelled here).
package com.intellij.openapi.progress;

import java.util.function.Supplier;

public final class Cancellation {
  private Cancellation() {
  }

  public static <T> T forceNonCancellableSectionInClassInitializer(Supplier<T> computable) {
    return computable.get();
  }
}
