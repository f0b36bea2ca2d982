package com.jetbrains.php.caches;

import org.jetbrains.annotations.NotNull;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * A bounded cache of computed values, the least recently used going first once the total cost
 * passes the capacity. Each entry costs one unit; with {@code costBySize} a collection value costs
 * one more unit per element, so caches of large result sets hold fewer entries. Callers that keep
 * a cache by name read and fill it as a map too.
 */
public final class CostAdaptiveCache<V> extends AbstractMap<String, V> {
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
    store(key, value);
    return value;
  }

  /** Drops every entry; a clear under memory pressure and one after a change drop alike. */
  public void clear(boolean onLowMem) {
    synchronized (myMap) {
      myMap.clear();
      myCost = 0;
    }
  }

  private void store(Object key, V value) {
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
  }

  @Override
  public V get(Object key) {
    synchronized (myMap) {
      return myMap.get(key);
    }
  }

  @Override
  public boolean containsKey(Object key) {
    synchronized (myMap) {
      return myMap.containsKey(key);
    }
  }

  /** Stores the value like a computed one, evicting the least recently used past the capacity. */
  @Override
  public V put(String key, V value) {
    V old = get(key);
    store(key, value);
    return old;
  }

  @Override
  public int size() {
    synchronized (myMap) {
      return myMap.size();
    }
  }

  @Override
  public void clear() {
    clear(false);
  }

  @Override
  public V remove(Object key) {
    synchronized (myMap) {
      V old = myMap.remove(key);
      if (old != null) myCost -= costOf(old);
      return old;
    }
  }

  /** A copy of the entries at the time of the call; removing through it removes from the cache. */
  @Override
  public @NotNull Set<Map.Entry<String, V>> entrySet() {
    List<Map.Entry<Object, V>> snapshot = new ArrayList<>();
    synchronized (myMap) {
      for (Map.Entry<Object, V> e : myMap.entrySet()) {
        snapshot.add(new SimpleImmutableEntry<Object, V>(e.getKey(), e.getValue()));
      }
    }
    return new AbstractSet<Map.Entry<String, V>>() {
      @Override
      public @NotNull Iterator<Map.Entry<String, V>> iterator() {
        Iterator<Map.Entry<Object, V>> it = snapshot.iterator();
        return new Iterator<Map.Entry<String, V>>() {
          private Object myKey;

          @Override
          public boolean hasNext() {
            return it.hasNext();
          }

          @Override
          public Map.Entry<String, V> next() {
            Map.Entry<Object, V> e = it.next();
            myKey = e.getKey();
            return new SimpleImmutableEntry<String, V>(String.valueOf(e.getKey()), e.getValue());
          }

          @Override
          public void remove() {
            it.remove();
            CostAdaptiveCache.this.remove(myKey);
          }
        };
      }

      @Override
      public int size() {
        return snapshot.size();
      }
    };
  }

  private long costOf(V value) {
    return myCostBySize && value instanceof Collection ? 1 + ((Collection<?>)value).size() : 1;
  }
}
