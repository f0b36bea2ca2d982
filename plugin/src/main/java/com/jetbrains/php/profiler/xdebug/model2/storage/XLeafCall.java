package com.jetbrains.php.profiler.xdebug.model2.storage;

import com.jetbrains.php.profiler.xdebug.model2.XCall;
import com.jetbrains.php.profiler.xdebug.model2.XCallable;
import com.jetbrains.php.profiler.xdebug.model2.XModel;

import java.util.Collections;
import java.util.List;

/**
 * A call that calls nothing: its cumulative time is its own time. The builder merges leaf calls of
 * the same callable under one parent (see XCall.Builder).
 */
public class XLeafCall implements XCall {
  private final XCallable myCallable;
  private final int myTime;

  XLeafCall(XCallable callable, int time) {
    myCallable = callable;
    myTime = time;
  }

  @Override
  public long getOwnTime() {
    return myTime;
  }

  @Override
  public long getCumulativeTime() {
    return myTime;
  }

  @Override
  public List<XCall> getChildren(XModel model) {
    return Collections.emptyList();
  }

  @Override
  public XCallable getCallable() {
    return myCallable;
  }

  /** Several leaf calls of one callable under the same parent, kept as one with their count and summed time. */
  static final class Multitime extends XLeafCall {
    private final int myInvocationCount;

    Multitime(XCallable callable, int cumulativeTime, int invocationCount) {
      super(callable, cumulativeTime);
      myInvocationCount = invocationCount;
    }

    @Override
    public long getInvocationCount() {
      return myInvocationCount;
    }
  }
}
