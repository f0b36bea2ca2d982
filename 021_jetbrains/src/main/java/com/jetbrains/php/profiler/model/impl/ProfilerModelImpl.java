/*
 * Builds a call graph from profiler records. Each addCall folds one caller-to-callee record into a
 * per-edge aggregate in a forward map keyed by caller then callee, and adds the caller to a
 * reverse map keyed by callee, so getCallees and getCallers see the same edges from either side.
 * addCallee tallies own time and invocation count on the callable itself.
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

public class ProfilerModelImpl<A extends CallableImpl, B extends CallImpl> implements ProfilerModel {
  private final Factory<Set<A>> CALLABLE_SET_FACTORY = new Factory<Set<A>>() {
    @Override
    public Set<A> create() {
      return new HashSet<>();
    }
  };

  private final Factory<Map<A, B>> CALLABLE_CALL_MAP_FACTORY = new Factory<Map<A, B>>() {
    @Override
    public Map<A, B> create() {
      return new HashMap<>();
    }
  };

  private final Factory<B> CALL_FACTORY = new Factory<B>() {
    @Override
    public B create() {
      return (B)new CallImpl();
    }
  };

  @NotNull
  private final Set<A> myCallables = new HashSet<>();
  @NotNull
  private final Map<A, Map<A, B>> myCalls = new HashMap<>();
  @NotNull
  private final Map<A, Set<A>> myBackCalls = new HashMap<>();

  @Override
  @NotNull
  public Set<A> getCallables() {
    return myCallables;
  }

  @NotNull
  @Override
  public Map<? extends Callable, ? extends Call> getCallees(@Nullable Callable caller) {
    // The stored map itself is returned, so later addCall changes show through it; an unknown
    // caller gets an empty map.
    final Map<A, B> map = myCalls.get(caller);
    return map != null ? map : Collections.<Callable, Call>emptyMap();
  }

  @NotNull
  @Override
  public Set<? extends Callable> getCallers(@NotNull Callable callee) {
    final Set<A> callables = myBackCalls.get(callee);
    return callables != null ? callables : Collections.<Callable>emptySet();
  }

  private Set<A> getOrCreateBackCalls(@NotNull A callee) {
    return ContainerUtil.getOrCreate(myBackCalls, callee, CALLABLE_SET_FACTORY);
  }

  /**
   * A null caller is a valid key here, so calls with no caller share one inner map.
   */
  private B getOrCreateCall(@Nullable A caller, @NotNull A callee) {
    final Map<A, B> map = ContainerUtil.getOrCreate(myCalls, caller, CALLABLE_CALL_MAP_FACTORY);
    return ContainerUtil.getOrCreate(map, callee, CALL_FACTORY);
  }

  public void addCall(@Nullable A caller, @NotNull A callee, long time) {
    final B call = getOrCreateCall(caller, callee);
    // Repeated records for the same pair add up: two addCall(a, b, 5) calls leave one entry with
    // count 2 and time 10.
    call.myInvocationCount++;
    call.myTime += time;
    // A caller already in the set is not added again, so each caller appears once per callee
    // however many calls it made.
    getOrCreateBackCalls(callee).add(caller);
  }

  public void addCallee(@NotNull A callee, long ownTime) {
    callee.myOwnTime += ownTime;
    callee.myInvocationCount++;
  }
}
