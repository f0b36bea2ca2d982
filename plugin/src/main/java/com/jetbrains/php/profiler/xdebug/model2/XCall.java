/*
 * Models one node of a profiled call tree, with its own and cumulative time, callable and
 * invocation count, and offers a Builder that collects one call's times and children before
 * creating storage-backed objects. The builder folds repeated leaf children of the same callable
 * into a single entry that counts invocations and sums times, while non-leaf children are kept one
 * by one. Building yields a leaf call when no child was added. Otherwise it yields a middle call
 * whose children are the non-leaf calls followed by the merged leaves.
 */
package com.jetbrains.php.profiler.xdebug.model2;

import com.intellij.openapi.diagnostic.Logger;
import com.jetbrains.php.profiler.xdebug.model2.storage.XLeafCall;
import com.jetbrains.php.profiler.xdebug.model2.storage.XModelStorage;

import gnu.trove.THashMap;
import gnu.trove.TObjectHashingStrategy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface XCall {

  long getOwnTime();

  long getCumulativeTime();

  List<XCall> getChildren(XModel model);

  XCallable getCallable();

  default long getInvocationCount() {
    return 1;
  }

  class Builder {
    private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.profiler.xdebug.model2.XCall.Builder");

    XCallable myFunction;
    final Collection<XCall> myChildren = new ArrayList<>();
    /**
     * Keys compare and hash by callable only, so distinct leaf calls of the same function share
     * one entry, and the first leaf seen stays as the key.
     */
    final Map<XLeafCall, LeafCallData> myLeafChildren = new THashMap<>(new TObjectHashingStrategy<XLeafCall>() {
      @Override
      public int computeHashCode(final XLeafCall object) {
        return object.getCallable().hashCode();
      }

      @Override
      public boolean equals(final XLeafCall o1, final XLeafCall o2) {
        return o1.getCallable().equals(o2.getCallable());
      }
    });
    long myOwnTime;
    long myCumulativeTime;

    /**
     * Running totals for one merged leaf callable; the time is summed as long so that many int
     * leaf times cannot wrap.
     */
    private static final class LeafCallData {
      int myInvocationCount = 1;
      long myCumulativeTime;

      public LeafCallData(final int cumulativeTime) {
        myCumulativeTime = cumulativeTime;
      }
    }

    public Builder setOwnTime(final long ownTime) {
      myOwnTime = ownTime;
      return this;
    }

    public Builder setFunction(final XCallable function) {
      myFunction = function;
      return this;
    }

    public Builder setCumulativeTime(final long cumulativeTime) {
      myCumulativeTime = cumulativeTime;
      return this;
    }

    /**
     * Leaf calls are merged, not appended. For example, three leaves of one callable timed 2, 3
     * and 4 give count 3 and time 2+3+4=9: the first seeds the entry from its own time and each
     * later one adds its cumulative time.
     */
    public Builder addChild(final XCall call) {
      if (call instanceof XLeafCall) {
        final LeafCallData callData = myLeafChildren.get(call);
        if (callData == null) {
          myLeafChildren.put((XLeafCall)call, new LeafCallData((int)call.getOwnTime()));
        }
        else {
          callData.myInvocationCount++;
          callData.myCumulativeTime += call.getCumulativeTime();
        }
      }
      else {
        myChildren.add(call);
      }
      return this;
    }

    public Builder addChildren(final Collection<XCall> calls) {
      for (XCall call : calls) {
        addChild(call);
      }
      return this;
    }

    /**
     * Resets exactly the fields isClear checks, so one builder can be reused for every call.
     */
    public void clear() {
      myCumulativeTime = 0;
      myOwnTime = 0;
      myFunction = null;
      myChildren.clear();
      myLeafChildren.clear();
    }

    public boolean isClear() {
      return 0 == myOwnTime && 0 == myCumulativeTime && null == myFunction && myChildren.isEmpty() && myLeafChildren.isEmpty();
    }

    /**
     * Call clear between builds, because a second build would append the merged leaves to the
     * children again.
     */
    public XCall build(final XModelStorage storage) {
      final XCall call;
      if (myChildren.isEmpty() && myLeafChildren.isEmpty()) {
        // Leaf calls keep their time as int, so a larger own time is only logged and then
        // truncated by the cast.
        if (myOwnTime > Integer.MAX_VALUE) {
          LOG.warn("Leaf call time overflow: " + myOwnTime);
        }
        call = storage.createLeafCall(myFunction, (int)myOwnTime);
      }
      else {
        shrinkLeafsAndAddToChildren(storage);
        call = storage.createMiddleCall(myFunction, myChildren, myOwnTime, myCumulativeTime);
      }
      return call;
    }

    /**
     * A leaf seen once is added as it is. A repeated one becomes a multitime call whose summed
     * time is clamped, so 3,000,000,000 is stored as 2,147,483,647 after a warning. Entries follow
     * map iteration order and land after all non-leaf children.
     */
    private void shrinkLeafsAndAddToChildren(final XModelStorage storage) {
      for (Map.Entry<XLeafCall, LeafCallData> entry : myLeafChildren.entrySet()) {
        final int invocationCount = entry.getValue().myInvocationCount;
        if (invocationCount > 1) {
          final long cumulativeTime = entry.getValue().myCumulativeTime;
          if (cumulativeTime > Integer.MAX_VALUE) {
            LOG.warn("Leaf multitime call time overflow: " + cumulativeTime);
          }
          myChildren.add(storage.createLeafMultitimeCall(entry.getKey().getCallable(), (int)Math.min(cumulativeTime, Integer.MAX_VALUE), invocationCount));
        }
        else {
          myChildren.add(entry.getKey());
        }
      }
    }
  }
}
