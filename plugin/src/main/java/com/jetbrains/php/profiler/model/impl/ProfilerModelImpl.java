/*
 * Holds a profiler call graph as a forward map from caller to per-callee call records, plus a
 * reverse map from callee to its callers. addCall finds or creates the record for a caller-callee
 * pair, adds one to its invocation count and the time to its total, then notes the caller in the
 * callee's back set. A null caller is a valid key, so calls without a caller gather under null in
 * both maps. Internally typed A and B values are handed out as plain Callable and Call through
 * unchecked casts. The model also collects a set of virtual files.
 */
package com.jetbrains.php.profiler.model.impl;

import com.intellij.openapi.util.Factory;
import com.intellij.openapi.vfs.VirtualFile;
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
  /**
   * Factories passed to ContainerUtil.getOrCreate, which fill in an empty container the first time
   * a key is seen.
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

  private final Factory<B> CALL_FACTORY = new Factory<B>() {
    @Override
    public B create() {
      // Builds a plain CallImpl and hands it out through the B type.
      return (B)new CallImpl();
    }
  };

  @NotNull private final Set<A> myCallables = new HashSet<A>();
  /**
   * The outer key may be null, since HashMap accepts it and addCall allows a null caller.
   */
  @NotNull private final Map<A, Map<A, B>> myCalls = new HashMap<A, Map<A, B>>();
  /**
   * Reverse index of myCalls; a callee's set contains null when it was called with no caller.
   */
  @NotNull private final Map<A, Set<A>> myBackCalls = new HashMap<A, Set<A>>();
  private Set<VirtualFile> myVirtualFiles = new HashSet<VirtualFile>();

  @NotNull
  @Override
  public Set<Callable> getCallables() {
    return (Set<Callable>)(Set<?>)myCallables;
  }

  @NotNull
  @Override
  public Map<Callable, Call> getCallees(@Nullable Callable caller) {
    Map<A, B> calls = myCalls.get(caller);
    // An unknown caller yields the shared immutable empty map, so results must not be written to.
    return (Map<Callable, Call>)(Map<?, ?>)(calls != null ? calls : Collections.<A, B>emptyMap());
  }

  @NotNull
  @Override
  public Set<Callable> getCallers(@NotNull Callable callee) {
    Set<A> backCalls = myBackCalls.get(callee);
    return (Set<Callable>)(Set<?>)(backCalls != null ? backCalls : Collections.<A>emptySet());
  }

  private Set<A> getOrCreateBackCalls(@NotNull A callee) {
    return ContainerUtil.getOrCreate(myBackCalls, callee, CALLABLE_SET_FACTORY);
  }

  private B getOrCreateCall(@Nullable A caller, @NotNull A callee) {
    Map<A, B> callees = ContainerUtil.getOrCreate(myCalls, caller, CALLABLE_CALL_MAP_FACTORY);
    return ContainerUtil.getOrCreate(callees, callee, CALL_FACTORY);
  }

  /**
   * For example, addCall(null, m, 30) then addCall(null, m, 20) leaves one record with count 2 and
   * time 50, and m's caller set is {null}.
   */
  public void addCall(@Nullable A caller, @NotNull A callee, long time) {
    B call = getOrCreateCall(caller, callee);
    call.myInvocationCount++;
    call.myTime += time;
    getOrCreateBackCalls(callee).add(caller);
  }

  @Override
  public void addCall(@Nullable Callable caller, @NotNull Callable callee, long time) {
    addCall((A)caller, (A)callee, time);
  }

  @Override
  public boolean callablesAreEqual(Callable c1, Callable c2) {
    // Callables are equal only when they are the same object, matching the identity-free lookups
    // in the maps.
    return c1 == c2;
  }

  @Override
  public void addCallee(@NotNull CallableImpl callee, long ownTime) {
    // Updates the callee's own counters directly, apart from any pair record kept in myCalls.
    callee.myOwnTime += ownTime;
    callee.myInvocationCount++;
  }

  @Override
  public void addVirtualFile(VirtualFile virtualFile) {
    myVirtualFiles.add(virtualFile);
  }

  @Override
  public Set<VirtualFile> getVirtualFiles() {
    // Returns the live set, so additions through addVirtualFile show up in it.
    return myVirtualFiles;
  }
}
