package com.jetbrains.php.caches;

import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * A bounded cache of computed values, the least recently used going first once the total cost
 * passes the capacity. Each entry costs one unit; with {@code costBySize} a collection value costs
 * one more unit per element, so caches of large result sets hold fewer entries.
 */
public final class CostAdaptiveCache<V> {
  private final int myCapacity;
  private final boolean myCostBySize;
  private final LinkedHashMap<Object, V> myMap = new LinkedHashMap<>(16, 0.75f, true);
  private long myCost;

  public CostAdaptiveCache(int capacity) {
    this(capacity, false);
  }

  public CostAdaptiveCache(int capacity, boolean costBySize) {
    myCapacity = Math.max(capacity, 1);
    myCostBySize = costBySize;
  }

  public <K> V getOrCompute(@NotNull K key, @NotNull Function<? super K, ? extends V> compute) {
    synchronized (myMap) {
      V value = myMap.get(key);
      if (value != null) return value;
    }
    // computed outside the lock: the computation may use other caches
    V value = compute.apply(key);
    if (value == null) return null;
    synchronized (myMap) {
      V old = myMap.put(key, value);
      if (old != null) myCost -= costOf(old);
      myCost += costOf(value);
      Iterator<Map.Entry<Object, V>> it = myMap.entrySet().iterator();
      while (myCost > myCapacity && it.hasNext()) {
        Map.Entry<Object, V> eldest = it.next();
        if (eldest.getKey().equals(key)) continue;
        myCost -= costOf(eldest.getValue());
        it.remove();
      }
    }
    return value;
  }

  /** Drops every entry; a clear under memory pressure and one after a change drop alike. */
  public void clear(boolean onLowMem) {
    synchronized (myMap) {
      myMap.clear();
      myCost = 0;
    }
  }

  private long costOf(V value) {
    return myCostBySize && value instanceof Collection ? 1 + ((Collection<?>)value).size() : 1;
  }
}
