package com.jetbrains.php.profiler.xdebug.model2.statistics;

import com.jetbrains.php.profiler.xdebug.model2.XCallable;

import java.util.HashSet;
import java.util.Set;

/**
 * Totals of one callable over a profiler snapshot: how often it was called, its cumulative and own
 * time, and the callables it calls and is called by.
 */
public class XCallableStatisticsData {
  public final Set<XCallable> myCallees = new HashSet<>();
  public final Set<XCallable> myCallers = new HashSet<>();
  private long myNumberOfCalls;
  private long myCumulativeTime;
  private long myOwnTime;

  public void addToNumberOfCall(long count) {
    myNumberOfCalls += count;
  }

  public void addToCumulativeTime(long time) {
    myCumulativeTime += time;
  }

  public void subtractFromCumulativeTime(long time) {
    myCumulativeTime -= time;
  }

  public void addToMyOwnTime(long time) {
    myOwnTime += time;
  }

  public long getNumberOfCalls() {
    return myNumberOfCalls;
  }

  public long getCumulativeTime() {
    return myCumulativeTime;
  }

  public long getOwnTime() {
    return myOwnTime;
  }
}
