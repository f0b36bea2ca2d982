/*
 * Builds a call graph for profiled code from recorded calls. It keeps three structures: a set of
 * callables, a forward map from each caller to its callees and their call records, and a reverse
 * map from each callee to its callers. addCall finds or creates the caller-to-callee record
 * through the factories below, adds the invocation and time to it, and then records the reverse
 * edge. addCallee adds own time to the callable itself. A null caller marks root-level calls, and
 * getCallees(null) reads them back.
 */
package com.jetbrains.php.profiler.model.impl;

import com.intellij.openapi.util.Factory;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.HashSet;
import com.jetbrains.php.profiler.model.ProfilerModel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The implementation of the profiler model, suitable for a single thread.
 */
public class ProfilerModelImpl<A extends CallableImpl, B extends CallImpl> implements ProfilerModel {

  /**
   * getCallables hands out this live set, not a copy.
   */
  @NotNull
  private final Set<A> myCallables = new HashSet<A>();
  /**
   * Keys are callers, and each value maps a callee to one aggregated call record; the null key
   * groups calls that have no caller.
   */
  @NotNull
  private final Map<A, Map<A, B>> myCalls = new HashMap<A, Map<A, B>>();
  /**
   * The inverse of myCalls: each callee maps to every distinct caller seen for it, and that set
   * may contain null.
   */
  @NotNull
  private final Map<A, Set<A>> myBackCalls = new HashMap<A, Set<A>>();

  @NotNull
  @Override
  public Set<A> getCallables() {
    //noinspection ConstantConditions
    return myCallables;
  }

  @NotNull
  @Override
  public Map<? extends Callable, ? extends Call> getCallees(@Nullable Callable caller) {
    Map<A, B> map = myCalls.get(caller);
    if (map != null) {
      //noinspection ConstantConditions
      return map;
    }
    // A caller with no recorded calls gets an immutable empty map rather than null.
    Map<A, B> stringMapMap = Collections.emptyMap();
    //noinspection ConstantConditions
    return stringMapMap;
  }

  @NotNull
  @Override
  public Set<? extends Callable> getCallers(@NotNull Callable callee) {
    Set<A> set = myBackCalls.get(callee);
    if (set != null) {
      //noinspection ConstantConditions
      return set;
    }
    Set<A> callableSet = Collections.emptySet();
    //noinspection ConstantConditions
    return callableSet;
  }

  /**
   * The three factories let ContainerUtil.getOrCreate build missing entries on first use.
   */
  private final Factory<Set<A>> CALLABLE_SET_FACTORY = new Factory<Set<A>>() {
    @Override
    public Set<A> create() {
      return new HashSet<A>();
    }
  };

  private final Factory<Map<A, B>> CALLABLE_CALL_MAP_FACTORY = new Factory<Map<A, B>>() {
    @Override
    public Map<A, B> create() {
      return new HashMap<A, B>();
    }
  };

  /**
   * The unchecked cast always creates a plain CallImpl and returns it as B.
   */
  private final Factory<B> CALL_FACTORY = new Factory<B>() {
    @Override
    @SuppressWarnings("unchecked")
    public B create() {
      //noinspection unchecked
      return (B)new CallImpl();
    }
  };

  private Set<A> getOrCreateBackCalls(@NotNull A callee) {
    return ContainerUtil.getOrCreate(myBackCalls, callee, CALLABLE_SET_FACTORY);
  }

  private B getOrCreateCall(@Nullable A caller, @NotNull A callee) {
    Map<A, B> map = ContainerUtil.getOrCreate(myCalls, caller, CALLABLE_CALL_MAP_FACTORY);
    return ContainerUtil.getOrCreate(map, callee, CALL_FACTORY);
  }

  /**
   * Calling addCall(f, g, 5) twice leaves one f-to-g record with invocation count 2 and time 10,
   * and g's caller set holds f once.
   */
  public void addCall(@Nullable A caller, @NotNull A callee, long time) {
    B call = getOrCreateCall(caller, callee);
    call.myInvocationCount++;
    call.myTime += time;
    getOrCreateBackCalls(callee).add(caller);
  }

  /**
   * Updates only the callable's own totals, independent of any call edge records.
   */
  public void addCallee(@NotNull A callee, long ownTime) {
    callee.myOwnTime += ownTime;
    callee.myInvocationCount++;
  }

}
