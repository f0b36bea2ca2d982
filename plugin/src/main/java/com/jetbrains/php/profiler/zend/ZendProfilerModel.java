/*
 * Holds a profiler call graph in three structures: the set of callables, a map from caller to
 * callee to the aggregated Call, and a reverse map from callee to callers. addCall accumulates the
 * invocation count and time for each edge and keeps the reverse map in step. addCallee adds own
 * time and invocations directly onto the callable. Callables are compared by identity, so each
 * function needs exactly one instance.
 */
package com.jetbrains.php.profiler.zend;

import com.intellij.openapi.util.Factory;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.HashSet;
import com.jetbrains.php.profiler.model.ProfilerModel;
import com.jetbrains.php.profiler.model.impl.CallImpl;
import com.jetbrains.php.profiler.model.impl.CallableImpl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ZendProfilerModel implements ProfilerModel {
  /**
   * The factories serve ContainerUtil.getOrCreate, which inserts a fresh set, map or call the
   * first time a key is seen.
   */
  private final Factory<Set<Callable>> CALLABLE_SET_FACTORY = new Factory<Set<Callable>>() {
    @Override
    public Set<Callable> create() {
      return new HashSet<Callable>();
    }
  };
  private final Factory<Map<Callable, Call>> CALLABLE_CALL_MAP_FACTORY = new Factory<Map<Callable, Call>>() {
    @Override
    public Map<Callable, Call> create() {
      return new HashMap<Callable, Call>();
    }
  };
  private final Factory<Call> CALL_FACTORY = new Factory<Call>() {
    @Override
    public Call create() {
      return new CallImpl();
    }
  };
  @NotNull private final Set<Callable> myCallables = new HashSet<Callable>();
  /**
   * The null key holds the callees of top-level calls, which is why getCallees accepts a null
   * caller.
   */
  @NotNull private final Map<Callable, Map<Callable, Call>> myCalls = new HashMap<Callable, Map<Callable, Call>>();
  @NotNull private final Map<Callable, Set<Callable>> myBackCalls = new HashMap<Callable, Set<Callable>>();
  private Set<VirtualFile> myVirtualFiles = new HashSet<VirtualFile>();

  @NotNull
  public Set<Callable> getCallables() {
    return myCallables;
  }

  @NotNull
  public Map<Callable, Call> getCallees(@Nullable Callable caller) {
    // Returns the stored map itself, not a copy, so changes made to it alter the model; an unknown
    // caller gets an immutable empty map.
    Map<Callable, Call> calleesMap = myCalls.get(caller);
    if (calleesMap != null) {
      return calleesMap;
    }
    return Collections.emptyMap();
  }

  @NotNull
  public Set<Callable> getCallers(@NotNull Callable callee) {
    Set<Callable> callables = myBackCalls.get(callee);
    if (callables != null) {
      return callables;
    }
    return Collections.emptySet();
  }

  private Set<Callable> getOrCreateBackCalls(@NotNull Callable callee) {
    return ContainerUtil.getOrCreate(myBackCalls, callee, CALLABLE_SET_FACTORY);
  }

  private Call getOrCreateCall(@Nullable Callable caller, @NotNull Callable callee) {
    Map<Callable, Call> calledMap = ContainerUtil.getOrCreate(myCalls, caller, CALLABLE_CALL_MAP_FACTORY);
    return ContainerUtil.getOrCreate(calledMap, callee, CALL_FACTORY);
  }

  public void addCall(@Nullable Callable caller, @NotNull Callable callee, long time) {
    Call call = getOrCreateCall(caller, callee);
    call.setInvocationCount(call.getInvocationCount() + 1);
    call.setTime(call.getTime() + time);
    // The reverse edge is stored even when the caller is null, so getCallers can return null for
    // top-level calls.
    getOrCreateBackCalls(callee).add(caller);
    myCallables.add(callee);
  }

  @Override
  public boolean callablesAreEqual(Callable call1, Callable call2) {
    // Two distinct instances count as different callables even if they hold equal data.
    return call1 == call2;
  }

  @Override
  public void addCallee(@NotNull CallableImpl callee, long ownTime) {
    // Repeated calls on the same instance accumulate, so own times of 3 and 4 give 7 over two
    // invocations.
    callee.myOwnTime += ownTime;
    callee.myInvocationCount++;
    myCallables.add(callee);
  }

  @Override
  public void addVirtualFile(VirtualFile file) {
    myVirtualFiles.add(file);
  }

  @Override
  public Set<VirtualFile> getVirtualFiles() {
    return myVirtualFiles;
  }

  @Override
  public String toString() {
    return "ProfilerModelImpl{\n" +
      ", myCallables=" + myCallables +
      ",\n myCalls=" + myCalls +
      ",\n myBackCalls=" + myBackCalls +
      ",\n myVirtualFiles=" + myVirtualFiles +
      '}';
  }
}
