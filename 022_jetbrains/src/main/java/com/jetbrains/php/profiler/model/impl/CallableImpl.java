/*
 * Base for callables that keeps an optional source position, fixed at construction, and two public
 * counters, invocation count and own time, both starting at zero. The summary getters return the
 * counters as they stand, so whatever code writes them decides the totals.
 */
package com.jetbrains.php.profiler.model.impl;

import com.jetbrains.php.profiler.model.ProfilerModel;
import com.jetbrains.php.profiler.model.ProfilerSourcePosition;

import org.jetbrains.annotations.Nullable;

public abstract class CallableImpl implements ProfilerModel.Callable {

  public int myInvocationCount = 0;
  public long myOwnTime = 0;
  @Nullable
  private final ProfilerSourcePosition mySourcePosition;

  protected CallableImpl(@Nullable ProfilerSourcePosition sourcePosition) {
    mySourcePosition = sourcePosition;
  }

  @Override
  public long getSummaryOwnTime() {
    return myOwnTime;
  }

  @Override
  public int getSummaryInvocationCount() {
    return myInvocationCount;
  }

  @Override
  @Nullable
  public ProfilerSourcePosition getSourcePosition() {
    return mySourcePosition;
  }
}
