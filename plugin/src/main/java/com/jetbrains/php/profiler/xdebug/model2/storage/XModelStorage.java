package com.jetbrains.php.profiler.xdebug.model2.storage;

import com.jetbrains.php.profiler.xdebug.model2.XCall;
import com.jetbrains.php.profiler.xdebug.model2.XCallable;
import com.jetbrains.php.profiler.xdebug.model2.XModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the calls of a profiler snapshot: the call tree roots and one shared instance per distinct
 * callable (so equal callables of many calls take the memory of one).
 */
public class XModelStorage {
  public final List<XCall> myTreeRoots = new ArrayList<>();
  public final Callables myCallables = new Callables();

  public void addTreeRoots(Collection<? extends XCall> roots) {
    myTreeRoots.addAll(roots);
  }

  public List<XCall> getTreeRoots() {
    return myTreeRoots;
  }

  /** The stored callable equal to the given one; the given one is stored when there is none yet. */
  public XCallable createOrGet(XCallable callable) {
    return myCallables.intern(callable);
  }

  public XCall createLeafCall(XCallable callable, int ownTime) {
    return new XLeafCall(createOrGet(callable), ownTime);
  }

  public XCall createLeafMultitimeCall(XCallable callable, int cumulativeTime, int invocationCount) {
    return new XLeafCall.Multitime(createOrGet(callable), cumulativeTime, invocationCount);
  }

  public XCall createMiddleCall(XCallable callable, Collection<XCall> children, long ownTime, long cumulativeTime) {
    return new MiddleCall(createOrGet(callable), new ArrayList<>(children), ownTime, cumulativeTime);
  }

  /** The distinct callables of the snapshot. */
  public static class Callables {
    private final Map<XCallable, XCallable> myValues = new LinkedHashMap<>();

    XCallable intern(XCallable callable) {
      XCallable stored = myValues.putIfAbsent(callable, callable);
      return stored == null ? callable : stored;
    }

    public Collection<XCallable> getValues() {
      return Collections.unmodifiableCollection(myValues.values());
    }
  }

  /** A call with children: its own time and the cumulative time of it and everything it called. */
  private static final class MiddleCall implements XCall {
    private final XCallable myCallable;
    private final List<XCall> myChildren;
    private final long myOwnTime;
    private final long myCumulativeTime;

    MiddleCall(XCallable callable, List<XCall> children, long ownTime, long cumulativeTime) {
      myCallable = callable;
      myChildren = children;
      myOwnTime = ownTime;
      myCumulativeTime = cumulativeTime;
    }

    @Override
    public long getOwnTime() {
      return myOwnTime;
    }

    @Override
    public long getCumulativeTime() {
      return myCumulativeTime;
    }

    @Override
    public List<XCall> getChildren(XModel model) {
      return myChildren;
    }

    @Override
    public XCallable getCallable() {
      return myCallable;
    }
  }
}
