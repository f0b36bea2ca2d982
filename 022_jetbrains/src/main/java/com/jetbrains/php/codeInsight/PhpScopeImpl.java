/*
 * Gives a scope holder a control-flow graph that is built lazily and cached behind a
 * SoftReference. If the garbage collector drops the cached graph, or clear() is called, the next
 * getControlFlow call builds it again with PhpControlFlowBuilder.
 */
package com.jetbrains.php.codeInsight;

import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowBuilder;

import java.lang.ref.SoftReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpScopeImpl implements PhpScope {
  @NotNull
  private final PhpScopeHolder myScopeHolder;
  @Nullable
  private SoftReference<PhpControlFlow> myControlFlowRef;

  public PhpScopeImpl(@NotNull final PhpScopeHolder scopeHolder) {
    myScopeHolder = scopeHolder;
  }

  @Override
  @NotNull
  public PhpControlFlow getControlFlow() {
    // Yields null both before the first build, when the field is still null, and after the
    // referent has been cleared or collected.
    PhpControlFlow controlFlow = com.intellij.reference.SoftReference.dereference(myControlFlowRef);
    if (controlFlow == null) {
      controlFlow = new PhpControlFlowBuilder(myScopeHolder).build();
      myControlFlowRef = new SoftReference<>(controlFlow);
    }
    return controlFlow;
  }

  @Override
  public void clear() {
    // Clearing the referent forces a rebuild on the next getControlFlow call.
    if (myControlFlowRef != null) {
      myControlFlowRef.clear();
    }
  }
}
