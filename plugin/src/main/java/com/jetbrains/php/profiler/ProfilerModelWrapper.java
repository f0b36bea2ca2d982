/*
 * Wraps a ProfilerModel and derives cached totals from it for display, and can attach itself to a
 * snapshot file under KEY. A callable's inclusive time is its own time plus the recorded time of
 * each of its outgoing calls. The whole-run time is the sum of inclusive times over the root
 * callables, meaning the callees of null. Per-callable results are cached in mySummaryTimeMap, and
 * the two run totals are cached in fields where -1 means not yet computed. No shown code clears
 * these caches, so the model must be complete before the first query.
 */
package com.jetbrains.php.profiler;

import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.profiler.model.ProfilerModel;

import gnu.trove.TObjectLongHashMap;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProfilerModelWrapper {
  public static final Key<ProfilerModelWrapper> KEY = Key.create("profiler.model.wrapper.key");

  /** Attaches the wrapper to the snapshot file, where the snapshot editor reads it back. */
  public static void store(@NotNull VirtualFile file, @NotNull ProfilerModelWrapper wrapper) {
    file.putUserData(KEY, wrapper);
  }

  public static void removeFrom(@NotNull VirtualFile file) {
    file.putUserData(KEY, null);
  }

  /**
   * Trove returns 0 for absent keys, so 0 here means the value has not been computed yet.
   */
  final TObjectLongHashMap<ProfilerModel.Callable> mySummaryTimeMap = new TObjectLongHashMap<ProfilerModel.Callable>();
  @NotNull
  private final ProfilerModel myModel;

  private long mySummaryTime = -1;
  private long mySummaryInvocationCount = -1;

  public ProfilerModelWrapper(@NotNull ProfilerModel model) {
    myModel = model;
  }

  @NotNull
  public ProfilerModel getModel() {
    //noinspection ConstantConditions
    return myModel;
  }

  public long getSummaryTime() {
    if (mySummaryTime == -1) {
      long time = 0;
      // Roots are the callables whose calls were recorded with a null caller.
      Set<? extends ProfilerModel.Callable> roots = myModel.getCallees(null).keySet();
      for (ProfilerModel.Callable callable : roots) {
        time += getSummaryTime(callable);
      }
      mySummaryTime = time;
    }
    return mySummaryTime;
  }

  public long getSummaryTime(@Nullable ProfilerModel.Callable callable) {
    if (callable == null) {
      return getSummaryTime();
    }
    long time = mySummaryTimeMap.get(callable);
    // A callable whose inclusive time really is 0 looks uncached, so it is recomputed on every
    // request.
    if (time == 0) {
      time = getSummaryTime(myModel, callable);
      mySummaryTimeMap.put(callable, time);
    }
    return time;
  }

  /**
   * Makes no recursive call and relies on the per-call times stored in the model. For example, own
   * time 3 plus calls to g (4) and h (2) gives 9.
   */
  public static long getSummaryTime(@NotNull ProfilerModel model, @NotNull ProfilerModel.Callable callable) {
    long time = callable.getSummaryOwnTime();
    Set<? extends Map.Entry<? extends ProfilerModel.Callable, ? extends ProfilerModel.Call>> entrySet = model.getCallees(callable).entrySet();
    for (Map.Entry<? extends ProfilerModel.Callable, ? extends ProfilerModel.Call> entry : entrySet) {
      time += entry.getValue().getTime();
    }
    return time;
  }

  public long getSummaryInvocationCount() {
    if (mySummaryInvocationCount == -1) {
      long count = 0;
      Set<? extends ProfilerModel.Callable> callables = myModel.getCallables();
      for (ProfilerModel.Callable callable : callables) {
        count += callable.getSummaryInvocationCount();
      }
      mySummaryInvocationCount = count;
    }
    // An empty model, or one with all counts at zero, fails here when assertions are enabled.
    assert mySummaryInvocationCount > 0;
    return mySummaryInvocationCount;
  }

  /**
   * A null callable stands for the whole run, so this returns the total inclusive time rather than
   * a sum of own times.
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
    ProfilerModel.Callable value = null;
    long max = 0;

    for (ProfilerModel.Callable callable : myModel.getCallables()) {
      long maxCandidate = getSummaryInvocationCount(callable);
      // A strict comparison means a tie keeps the callable seen first in set iteration order, and
      // a callable whose value is 0 is never chosen.
      if (max < maxCandidate) {
        max = maxCandidate;
        value = callable;
      }
    }
    //noinspection AssertWithSideEffects,ConstantConditions
    assert value != null;
    //noinspection ConstantConditions
    return value;
  }

  @NotNull
  public ProfilerModel.Callable getMaxSummaryOwnTime() {
    ProfilerModel.Callable value = null;
    long max = 0;
    // Uses the same selection rule as getMaxSummaryInvocationCount, here applied to own time.
    for (ProfilerModel.Callable callable : myModel.getCallables()) {
      long sum = getSummaryOwnTime(callable);
      if (max < sum) {
        max = sum;
        value = callable;
      }
    }
    //noinspection AssertWithSideEffects,ConstantConditions
    assert value != null;
    //noinspection ConstantConditions
    return value;
  }

  @NotNull
  public ProfilerModel.Callable getMaxSummaryTime() {
    ProfilerModel.Callable value = null;
    long max = 0;
    for (ProfilerModel.Callable callable : myModel.getCallables()) {
      // Goes through the caching overload, so this loop fills mySummaryTimeMap for every callable.
      long sum = getSummaryTime(callable);
      if (max < sum) {
        max = sum;
        value = callable;
      }
    }
    //noinspection AssertWithSideEffects,ConstantConditions
    assert value != null;
    //noinspection ConstantConditions
    return value;
  }
}
