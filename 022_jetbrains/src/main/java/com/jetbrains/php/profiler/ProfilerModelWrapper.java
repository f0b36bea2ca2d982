/*
 * Wraps a profiler model and derives aggregate figures from it: the inclusive time per callable,
 * the total time across the profile, the total invocation count, and the callables with the
 * largest count, own time and inclusive time. The totals and the per-callable inclusive times are
 * computed on first request and cached in fields that are never reset, so they reflect the model
 * as it was at that point. Overloads that take a null callable stand for the whole profile and
 * delegate to the totals.
 */
package com.jetbrains.php.profiler;

import com.intellij.openapi.util.Key;
import com.jetbrains.php.profiler.model.ProfilerModel;

import gnu.trove.TObjectLongHashMap;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProfilerModelWrapper {
  /**
   * Key under which a wrapper can be attached as IntelliJ user data.
   */
  public static final Key<ProfilerModelWrapper> KEY = Key.create("profiler.model.wrapper.key");

  @NotNull
  private final ProfilerModel myModel;

  /* Caches */
  final TObjectLongHashMap<ProfilerModel.Callable> mySummaryTimeMap = new TObjectLongHashMap<ProfilerModel.Callable>();
  /**
   * -1 marks this total, and the invocation count below, as not yet computed.
   */
  private long mySummaryTime = -1;

  private long mySummaryInvocationCount = -1;

  public ProfilerModelWrapper(@NotNull ProfilerModel model) {
    myModel = model;
  }

  @NotNull
  public ProfilerModel getModel() {
    return myModel;
  }

  public long getSummaryTime() {
    if (mySummaryTime == -1) {
      long time = 0;
      // The callees of the null callable form the top level of the profile, so the total is the
      // sum of their inclusive times.
      Map<? extends ProfilerModel.Callable, ? extends ProfilerModel.Call> callees = myModel.getCallees(null);
      for (ProfilerModel.Callable callee : callees.keySet()) {
        time += getSummaryTime(callee);
      }
      mySummaryTime = time;
    }
    return mySummaryTime;
  }

  public long getSummaryTime(@Nullable ProfilerModel.Callable callable) {
    if (callable == null) {
      return getSummaryTime();
    }

    long summaryTime = mySummaryTimeMap.get(callable);
    if (summaryTime == 0) {
      summaryTime = getSummaryTime(myModel, callable);
      mySummaryTimeMap.put(callable, summaryTime);
    }
    return summaryTime;
  }

  /**
   * Inclusive time is own time plus the time of each call made, skipping calls to the callable
   * itself; for example, own 10, a call to A taking 5 and a self-call taking 3 give 15.
   */
  public static long getSummaryTime(@NotNull ProfilerModel model, @NotNull ProfilerModel.Callable callable) {
    long time = callable.getSummaryOwnTime();
    for (Map.Entry<? extends ProfilerModel.Callable, ? extends ProfilerModel.Call> entry : model.getCallees(callable).entrySet()) {
      if (!model.callablesAreEqual(callable, entry.getKey())) {
        time += entry.getValue().getTime();
      }
    }
    return time;
  }

  public long getSummaryInvocationCount() {
    if (mySummaryInvocationCount == -1) {
      long summaryInvocationCount = 0;

      for (ProfilerModel.Callable callable : myModel.getCallables()) {
        summaryInvocationCount += callable.getSummaryInvocationCount();
      }
      mySummaryInvocationCount = summaryInvocationCount;

    }

    // With assertions enabled, an empty model or one whose counts are all zero fails here.
    assert mySummaryInvocationCount > 0;
    return mySummaryInvocationCount;
  }

  /**
   * For null, the whole profile's time stands in as its own time.
   */
  public long getSummaryOwnTime(@Nullable ProfilerModel.Callable callable) {
    if (callable != null) {
      return callable.getSummaryOwnTime();
    }
    return getSummaryTime();
  }

  public long getSummaryInvocationCount(@Nullable ProfilerModel.Callable callable) {
    if (callable != null) {
      return callable.getSummaryInvocationCount();
    }
    return getSummaryInvocationCount();
  }

  @NotNull
  public ProfilerModel.Callable getMaxSummaryInvocationCount() {
    ProfilerModel.Callable max = null;
    long maxValue = 0;
    for (ProfilerModel.Callable callable : myModel.getCallables()) {
      long curValue = getSummaryInvocationCount(callable);
      // The strict comparison keeps the first of several equal maxima and never picks a callable
      // with a count of 0, so all-zero counts trip the assert.
      if (maxValue < curValue) {
        max = callable;
        maxValue = curValue;
      }
    }
    assert max != null;
    return max;
  }

  @NotNull
  public ProfilerModel.Callable getMaxSummaryOwnTime() {
    ProfilerModel.Callable max = null;
    long maxValue = 0;
    for (ProfilerModel.Callable callable : myModel.getCallables()) {
      long curValue = getSummaryOwnTime(callable);
      // Unlike the count search, <= lets a later equal value win and accepts 0, so any non-empty
      // model produces a result.
      if (maxValue <= curValue) {
        max = callable;
        maxValue = curValue;
      }
    }
    assert max != null;
    return max;
  }

  @NotNull
  public ProfilerModel.Callable getMaxSummaryTime() {
    ProfilerModel.Callable max = null;
    long maxValue = 0;
    for (ProfilerModel.Callable callable : myModel.getCallables()) {
      long curValue = getSummaryTime(callable);
      if (maxValue <= curValue) {
        max = callable;
        maxValue = curValue;
      }
    }
    assert max != null;
    return max;
  }

}
