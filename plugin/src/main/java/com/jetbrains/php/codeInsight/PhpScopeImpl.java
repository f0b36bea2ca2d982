/*
 * Lazily builds a scope's control flow from its holder and caches it behind a soft reference, so
 * memory pressure can drop it and the next getControlFlow call rebuilds it; clear() discards the
 * cache and resets namespaceName to its sentinel.
 */
package com.jetbrains.php.codeInsight;

import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowBuilder;

import java.lang.ref.SoftReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpScopeImpl implements PhpScope {
  @NotNull private final PhpScopeHolder myScopeHolder;
  @Nullable private SoftReference<PhpControlFlow> myControlFlowRef;

  public static final String NOT_INITIALIZED = "$ NOT INITIALISED $";
  public String namespaceName = NOT_INITIALIZED;

  public PhpScopeImpl(@NotNull final PhpScopeHolder scopeHolder) {
    myScopeHolder = scopeHolder;
  }

  @Override
  @NotNull
  public PhpControlFlow getControlFlow() {
    // Null here covers both a first call and a cache emptied by garbage collection or clear().
    PhpControlFlow result = com.intellij.reference.SoftReference.dereference(myControlFlowRef);
    if (result == null) {
      result = new PhpControlFlowBuilder(myScopeHolder).build();
      myControlFlowRef = new SoftReference<>(result);
    }
    return result;
  }

  @Override
  public void clear() {
    if (myControlFlowRef != null) {
      myControlFlowRef.clear();
    }
    namespaceName = NOT_INITIALIZED;
  }
}
