// Stand-in for the IDE platform's WriteAction: runs code under the write lock (here: just runs it).
package com.intellij.openapi.application;

import com.intellij.util.ThrowableRunnable;

public final class WriteAction {
  private WriteAction() {
  }

  public static <E extends Throwable> void run(ThrowableRunnable<E> action) throws E {
    action.run();
  }
}
