/*
 * Wraps a profiler model and derives totals from it, caching each so repeated queries don't walk
 * the model again. Inclusive time for a callable is its own time plus the time of each call it
 * makes; the static helper computes it and a map memoises it per callable. The grand total adds
 * those figures over the callees the model reports for a null caller. The invocation total sums
 * every callable's count, and the three max finders scan all callables for the largest count, own
 * time or inclusive time.
 */
package com.jetbrains.php.profiler;

import com.intellij.openapi.util.Key;
import com.jetbrains.php.profiler.model.ProfilerModel;

import gnu.trove.TObjectLongHashMap;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProfilerModelWrapper {
  /**
   * Key for attaching a wrapper to IDE objects as user data.
   */
  public static final Key<ProfilerModelWrapper> KEY = Key.create("profiler.model.wrapper.key");

  @NotNull
  private final ProfilerModel myModel;
  /**
   * Inclusive times per callable. Trove returns 0 for a missing key, so 0 also means not yet
   * computed, and a callable whose real total is 0 is recomputed on every call.
   */
  final TObjectLongHashMap<ProfilerModel.Callable> mySummaryTimeMap = new TObjectLongHashMap<ProfilerModel.Callable>();
  /**
   * -1 marks a total not computed yet. Each is filled once and never reset, so later changes to
   * the model are not reflected.
   */
  private long mySummaryTime = -1, mySummaryInvocationCount = -1;

  public ProfilerModelWrapper(@NotNull final ProfilerModel model) {
    myModel = model;
  }

  @NotNull
  public ProfilerModel getModel() {
    return myModel;
  }

  public long getSummaryTime() {
    if (mySummaryTime == -1) {
      long time = 0;
      for (ProfilerModel.Callable callable: myModel.getCallees(null).keySet()) {
        time += getSummaryTime(callable);
      }
      mySummaryTime = time;
    }
    return mySummaryTime;
  }

  public long getSummaryTime(@Nullable ProfilerModel.Callable callable) {
    // A null callable stands for the whole profile, so the grand total is returned.
    if (callable == null) return getSummaryTime();
    long time = mySummaryTimeMap.get(callable);
    if (time == 0) {
      time = getSummaryTime(myModel, callable);
      mySummaryTimeMap.put(callable, time);
    }
    return time;
  }

  /**
   * Example: own time 5 with calls to two callees taking 3 and 4 gives 12.
   */
  public static long getSummaryTime(@NotNull ProfilerModel profilerModel, @NotNull ProfilerModel.Callable callable) {
    long time = callable.getSummaryOwnTime();
    for (Map.Entry<? extends ProfilerModel.Callable, ? extends ProfilerModel.Call> calleeEntry : profilerModel.getCallees(callable).entrySet()) {
      time += calleeEntry.getValue().getTime();
    }
    return time;
  }

  public long getSummaryInvocationCount() {
    if (mySummaryInvocationCount == -1) {
      long count = 0;
      Set<? extends ProfilerModel.Callable> callables = myModel.getCallables();
      for (ProfilerModel.Callable callable : callables) {
        count += (long)callable.getSummaryInvocationCount();
      }
      mySummaryInvocationCount = count;
    }
    assert mySummaryInvocationCount > 0;
    return mySummaryInvocationCount;
  }
  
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
    ProfilerModel.Callable maxCallable = null;
    long maxCount = 0;
    for (ProfilerModel.Callable callable : myModel.getCallables()) {
      long count = getSummaryInvocationCount(callable);
      // The strict comparison keeps the first callable on ties. If no callable is above 0,
      // maxCallable stays null and the assert below trips.
      if (maxCount < count) {
        maxCallable = callable;
        maxCount = count;
      }
    }
    assert maxCallable != null;
    return maxCallable;
  }

  @NotNull
  public ProfilerModel.Callable getMaxSummaryOwnTime() {
    ProfilerModel.Callable maxCallable = null;
    long maxTime = 0;
    for (ProfilerModel.Callable callable : myModel.getCallables()) {
      long time = getSummaryOwnTime(callable);
      if (maxTime < time) {
        maxCallable = callable;
        maxTime = time;
      }
    }
    assert maxCallable != null;
    return maxCallable;
  }

  @NotNull
  public ProfilerModel.Callable getMaxSummaryTime() {
    ProfilerModel.Callable maxCallable = null;
    long maxTime = 0;
    for (ProfilerModel.Callable callable : myModel.getCallables()) {
      long time = getSummaryTime(callable);
      if (maxTime < time) {
        maxCallable = callable;
        maxTime = time;
      }
    }
    assert maxCallable != null;
    return maxCallable;
  }
}
