/*
 * Lazily builds and caches the control flow of one scope holder behind a soft reference. The graph
 * can then be reclaimed under memory pressure and is rebuilt on the next request.
 */
package com.jetbrains.php.codeInsight;

import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowBuilder;

import java.lang.ref.SoftReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpScopeImpl implements PhpScope {
  private final PhpScopeHolder myScopeHolder;
  private SoftReference<PhpControlFlow> myControlFlowRef;

  public PhpScopeImpl(@NotNull final PhpScopeHolder scopeHolder) {
    myScopeHolder = scopeHolder;
  }

  @Nullable
  private static <T> T getRefValue(final SoftReference<T> ref) {
    return ref != null ? ref.get() : null;
  }

  @NotNull
  public PhpControlFlow getControlFlow() {
    PhpControlFlow controlFlow = getRefValue(myControlFlowRef);
    // Null means the flow was never built, was reclaimed by the garbage collector, or was dropped
    // by clear(); in all three cases it is rebuilt.
    if (controlFlow == null) {
      controlFlow = new PhpControlFlowBuilder(myScopeHolder).build();
      myControlFlowRef = new SoftReference<PhpControlFlow>(controlFlow);
    }
    return controlFlow;
  }

  public void clear() {
    if (myControlFlowRef != null) {
      // Clears the referent but keeps the reference object, so getControlFlow sees null and
      // rebuilds.
      myControlFlowRef.clear();
    }
  }

}
