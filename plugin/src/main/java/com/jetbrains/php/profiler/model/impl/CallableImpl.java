/*
 * Holds the state every profiler callable shares: a link to its caller, one Call record, a summed
 * own time and invocation count, and an optional source position fixed at construction; subclasses
 * supply presentation, lookup and the id.
 */
package com.jetbrains.php.profiler.model.impl;

import com.intellij.util.containers.WeakStringInterner;
import com.jetbrains.php.profiler.model.ProfilerModel;

import org.jetbrains.annotations.Nullable;

abstract public class CallableImpl implements ProfilerModel.Callable {
    /**
     * Package-wide so subclasses can intern repeated strings, such as namespace prefixes, letting
     * equal strings share one instance.
     */
    final static WeakStringInterner INTERNER = new WeakStringInterner();
    ProfilerModel.Callable myBackCall;
    ProfilerModel.Call myCall;
    /**
     * Public and written directly; the getSummary methods return these counters as they stand,
     * starting from zero.
     */
    public int myInvocationCount = 0;
    public long myOwnTime = 0;

    @Nullable
    private final ProfilerSourcePositionData mySourcePosition;

    protected CallableImpl(@Nullable ProfilerSourcePositionData sourcePosition) {
        mySourcePosition = sourcePosition;
    }

    @Override
    public ProfilerModel.Callable getCaller() {
        return myBackCall;
    }

    @Override
    public void setCaller(ProfilerModel.Callable backCall) {
        myBackCall = backCall;
    }

    @Override
    public ProfilerModel.Call getCall() {
        return myCall;
    }

    @Override
    public void setCall(ProfilerModel.Call calls) {
        myCall = calls;
    }

    @Override
    public long getSummaryOwnTime() {
        return myOwnTime;
    }

    @Override
    public int getSummaryInvocationCount() {
        return myInvocationCount;
    }

    @Override
    @Nullable
    public ProfilerSourcePositionData getSourcePosition() {
        return mySourcePosition;
    }
}
