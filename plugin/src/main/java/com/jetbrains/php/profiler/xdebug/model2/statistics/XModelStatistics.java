package com.jetbrains.php.profiler.xdebug.model2.statistics;

import com.jetbrains.php.profiler.xdebug.model2.XCallable;

import java.util.HashMap;
import java.util.Map;

/**
 * The statistics of a profiler snapshot: one entry per callable, and the summary of the whole
 * snapshot (all calls and all own time).
 */
public class XModelStatistics {
  private final Map<XCallable, XCallableStatisticsData> myStatisticsMap = new HashMap<>();
  private final SummaryData mySummaryData = new SummaryData();

  public Map<XCallable, XCallableStatisticsData> getStatisticsMap() {
    return myStatisticsMap;
  }

  public SummaryData getSnapshotSummaryData() {
    return mySummaryData;
  }

  /** Totals over every call of the snapshot. */
  public static class SummaryData {
    private long myNumberOfCalls;
    private long mySummaryTime;

    public void addToNumberOfCall(long count) {
      myNumberOfCalls += count;
    }

    public void addToSummaryTime(long time) {
      mySummaryTime += time;
    }

    public long getNumberOfCalls() {
      return myNumberOfCalls;
    }

    public long getSummaryTime() {
      return mySummaryTime;
    }
  }
}
