/*
 * Holds one parsed profile: the call-tree storage, per-callable statistics and the virtual files
 * it came from, and can be attached to a VirtualFile as user data. Statistics are first
 * accumulated while building. calculateStatistics then walks every tree to remove time that
 * recursion counted twice. Queries about callers, callees, times and counts read the statistics
 * map, and the CALLABLE_ROOT sentinel stands for the sum over all tree roots.
 */
package com.jetbrains.php.profiler.xdebug.model2;

import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.profiler.xdebug.model2.statistics.XCallableStatisticsData;
import com.jetbrains.php.profiler.xdebug.model2.statistics.XModelStatistics;
import com.jetbrains.php.profiler.xdebug.model2.storage.XLeafCall;
import com.jetbrains.php.profiler.xdebug.model2.storage.XModelStorage;

import gnu.trove.TObjectIntHashMap;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XModel {
  public static final String INTERNAL_FILE_NAME = "php:internal";
  public static final String INTERNAL_FUNCTION_NAME_PREFIX = "php::";
  public static final String[] INCLUDE_PREFIXES = new String[]{"require_once::", "require::", "include_once::", "include::"};
  public final XModelStorage myXModelStorage = new XModelStorage();
  public final XModelStatistics myXModelStatistics = new XModelStatistics();

  private static final Key<XModel> KEY = Key.create("profiler.xmodel.key");
  private final Set<VirtualFile> myVirtualFiles = new HashSet<>();

  @Nullable
  public static XModel find(VirtualFile virtualFile) {
    return virtualFile.getUserData(KEY);
  }

  public static void removeFrom(VirtualFile virtualFile) {
    virtualFile.putUserData(KEY, null);
  }

  public static void store(VirtualFile virtualFile, XModel model) {
    virtualFile.putUserData(KEY, model);
  }

  /**
   * Each root gets a fresh map of nesting counts, so recursion is only detected within a single
   * tree.
   */
  public void calculateStatistics() {
    for (XCall it : myXModelStorage.myTreeRoots) {
      TObjectIntHashMap<XCallable> callStack = new TObjectIntHashMap<>();
      calculateStatistics(it, callStack);
    }
  }

  public Set<XCallable> getCallees(XCallable callableToGet) {
    if (callableToGet == XCallable.CALLABLE_ROOT) {
      return myXModelStorage.myTreeRoots.stream().map(e -> e.getCallable()).collect(Collectors.toSet());
    }

    if (callableToGet == null) {
      return Collections.emptySet();
    }

    XCallableStatisticsData data = myXModelStatistics.getStatisticsMap().get(callableToGet);


    if (data == null) {
      return Collections.emptySet();
    } else {
      return data.myCallees;
    }
  }

  /**
   * Callers are found lazily. While the stored set is empty, every statistics entry whose callees
   * contain the callable is added into that same set, so later calls return it directly. A
   * callable with no callers is scanned again each time.
   */
  public Set<XCallable> getCallers(XCallable callable) {
    if (callable == null) {
      return Collections.emptySet();
    }

    XCallableStatisticsData callableStatisticsData = myXModelStatistics.getStatisticsMap().get(callable);
    if (callableStatisticsData == null) {
      return Collections.emptySet();
    }

    Set<XCallable> ret = callableStatisticsData.myCallers;
    if (ret.isEmpty()) {
      for (Map.Entry<XCallable, XCallableStatisticsData> entry : myXModelStatistics.getStatisticsMap().entrySet()) {
        if (entry.getValue().myCallees.contains(callable)) {
          ret.add(entry.getKey());
        }
      }
    }

    return ret;
  }

  /**
   * Example: f with cumulative time 10 calls f with cumulative time 6, and building sums f's
   * statistics to 16. Visiting the outer f raises its count to 1, so the inner visit subtracts 6
   * and leaves 10.
   */
  private void calculateStatistics(@NotNull XCall subtreeRoot, final TObjectIntHashMap<XCallable> callStack) {
    XCallable callable = subtreeRoot.getCallable();
    // a recursive call is already counted in the cumulative time of the outer call
    if (callStack.contains(callable) && callStack.get(callable) > 0) {
      XCallableStatisticsData statistics = getStatistics(callable);
      statistics.subtractFromCumulativeTime(subtreeRoot.getCumulativeTime());
    }

    // Only non-leaf calls raise the count. The count is lowered again after their children, so
    // later siblings are not treated as recursive.
    if (subtreeRoot instanceof XLeafCall == false) {
      callStack.put(callable, callStack.get(callable) + 1);
      for (XCall child : subtreeRoot.getChildren(this)) {
        calculateStatistics(child, callStack);
      }
      callStack.adjustValue(callable, -1);
    }
  }

  /**
   * Creates and stores an empty entry on first request, so the result is never null.
   */
  public XCallableStatisticsData getStatistics(XCallable callable) {
    XCallableStatisticsData statistics;
    if (myXModelStatistics.getStatisticsMap().containsKey(callable)) {
      statistics = myXModelStatistics.getStatisticsMap().get(callable);
    } else {
      statistics = new XCallableStatisticsData();
      myXModelStatistics.getStatisticsMap().put(callable, statistics);
    }
    return statistics;
  }

  public void addVirtualFile(VirtualFile virtualFile) {
    myVirtualFiles.add(virtualFile);
  }

  public Set<VirtualFile> getVirtualFiles() {
    return myVirtualFiles;
  }

  public long getCumulativeTime() {
    return myXModelStorage.myTreeRoots.stream().mapToLong(e -> e.getCumulativeTime()).sum();
  }

  public long getInvocationCount() {
    return myXModelStatistics.getSnapshotSummaryData().getNumberOfCalls();
  }

  /**
   * The strict comparison starts from 0, so the first of equal maxima wins and a callable whose
   * value is 0 is never picked. If all values are 0, the assertion fails when assertions are
   * enabled.
   */
  public XCallable getMaxSummaryCumulativeTime() {
    XCallable max = null;
    long maxValue = 0L;
    for (XCallable next : myXModelStorage.myCallables.getValues()) {
      long curValue = getCumulativeTime(next);
      if (maxValue < curValue) {
        max = next;
        maxValue = curValue;
      }
    }
    assert max != null;
    return max;
  }

  public XCallable getMaxSummaryInvocationCount() {
    XCallable max = null;
    long maxValue = 0L;
    for (XCallable next : myXModelStorage.myCallables.getValues()) {
      long curValue = getInvocationCount(next);
      if (maxValue < curValue) {
        max = next;
        maxValue = curValue;
      }
    }
    assert max != null;
    return max;
  }

  public XCallable getMaxOwnTime() {
    XCallable max = null;
    long maxValue = 0L;
    for (XCallable next: myXModelStorage.myCallables.getValues()) {
      long curValue = getOwnTime(next);
      if (maxValue < curValue) {
        max = next;
        maxValue = curValue;
      }
    }
    assert max != null;
    return max;
  }

  /**
   * Apart from the root sentinel, the callable must already have a statistics entry, and
   * getOwnTime has no root case at all.
   */
  public long getInvocationCount(XCallable callable) {
    if (callable == XCallable.CALLABLE_ROOT) {
      return getInvocationCount();
    }
    return myXModelStatistics.getStatisticsMap().get(callable).getNumberOfCalls();
  }

  public long getCumulativeTime(XCallable callable) {
    if (callable == XCallable.CALLABLE_ROOT) {
      return getCumulativeTime();
    }
    return myXModelStatistics.getStatisticsMap().get(callable).getCumulativeTime();
  }

  public long getOwnTime(XCallable callable) {
    return myXModelStatistics.getStatisticsMap().get(callable).getOwnTime();
  }
}
