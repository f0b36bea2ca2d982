// Stand-in for the IDE platform's ReadAction: runs a computation under the read lock (here: at once).
package com.intellij.openapi.application;

import java.util.function.Supplier;

public final class ReadAction {
  private ReadAction() {
  }

  public static <T> T compute(Supplier<T> computation) {
    return computation.get();
  }
}
