// Stand-in for the IDE platform's RecursionGuard: stops a computation from re-entering itself for the same key.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public abstract class RecursionGuard<Key> {
  /**
   * Runs the computation unless it is already running for this key on this thread; then null is
   * answered, and results computed meanwhile on that stack are marked not to be cached.
   */
  public abstract <T> @Nullable T doPreventingRecursion(@NotNull Key key, boolean memoize, @NotNull Computable<T> computation);

  /** A mark of the stack now, to ask later whether what was computed since may be cached. */
  public abstract @NotNull StackStamp markStack();

  /** The keys being computed on this thread, the innermost last. */
  public abstract @NotNull List<Key> currentStack();

  /** Marks the results computed on the stack from this element on as not to be cached. */
  public abstract void prohibitResultCaching(@NotNull Object since);

  public interface StackStamp {
    boolean mayCacheNow();
  }
}
