/*
 * Builds the control flow of a scope holder on first request and caches it behind a soft
 * reference. The garbage collector may then drop it under memory pressure, and clear drops it on
 * demand; in either case the next getControlFlow call rebuilds it.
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
    /**
     * Null until the first getControlFlow call.
     */
    @Nullable
    private SoftReference<PhpControlFlow> myControlFlowRef;

    public PhpScopeImpl(@NotNull PhpScopeHolder scopeHolder) {
        myScopeHolder = scopeHolder;
    }

    @Nullable
    private static <T> T getRefValue(SoftReference<T> reference) {
        return reference != null ? reference.get() : null;
    }

    @NotNull
    public PhpControlFlow getControlFlow() {
        PhpControlFlow controlFlow = getRefValue(myControlFlowRef);
        // Null before the first build, and again after collection or clear, so a new flow is
        // built.
        if (controlFlow == null) {
            controlFlow = new PhpControlFlowBuilder(myScopeHolder).build();
            myControlFlowRef = new SoftReference<PhpControlFlow>(controlFlow);
        }
        return controlFlow;
    }

    public void clear() {
        if (myControlFlowRef != null) {
            myControlFlowRef.clear();
        }
    }
}
