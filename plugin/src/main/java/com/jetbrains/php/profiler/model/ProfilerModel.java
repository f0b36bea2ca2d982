package com.jetbrains.php.profiler.model;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.ui.SimpleColoredComponent;
import com.jetbrains.php.profiler.model.impl.CallableImpl;
import com.jetbrains.php.profiler.model.impl.ProfilerSourcePositionData;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Model of a profiled run: callables linked to their callers and callees, with per-call time and
 * invocation counts, plus the files the profile refers to.
 */
public interface ProfilerModel {

    interface Callable {

        /**
         * Total own time summed over every invocation of this callable, excluding time spent in
         * callees.
         */
        long getSummaryOwnTime();

        int getSummaryInvocationCount();

        /**
         * Caller and call form a back link, so a callable can reach the edge that leads to it.
         */
        Callable getCaller();

        void setCaller(Callable backCall);

        Call getCall();

        void setCall(Call call);

        void computePresentation(@NotNull SimpleColoredComponent coloredComponent);

        /**
         * Returns the search key to retrieve this object
         *
         * @return key
         */
        @NotNull
        String getSearchKey();

        /**
         * Returns null when the element cannot be resolved in the project.
         */
        @Nullable
        PsiElement findElement(@NotNull Project project, @NotNull ProfilerFileLocator locator);

        @Nullable
        ProfilerSourcePositionData getSourcePosition();

        String getId();
    }

    /**
     * A callable whose source position is guaranteed present, unlike the nullable one in Callable.
     */
    interface SourceCallable extends Callable{
        @NotNull
        @Override
        ProfilerSourcePositionData getSourcePosition();
    }

    /**
     * One caller-to-callee edge with its own time and count, separate from the callable's summary
     * totals.
     */
    interface Call {
        long getTime();

        int getInvocationCount();

        void setInvocationCount(int invocationCount);

        void setTime(long time);
    }

    /**
     * Access method that returns interconnected set of all callable objects in the model.
     *
     * @return callables
     */
    @NotNull
    Set<Callable> getCallables();

    /**
     * Access method that returns all calls that the callable has
     *
     * @param callable
     * @return calls
     */
    @NotNull
    Map<Callable, Call> getCallees(@Nullable Callable callable);

    /**
     * Returns aggregated set of callers of given callable
     *
     * @param callable
     * @return callers
     */
    @NotNull
    Set<Callable> getCallers(@NotNull final Callable callable);

    void addVirtualFile(VirtualFile virtualFile);

    Set<VirtualFile> getVirtualFiles();

    /**
     * Lets implementations decide identity of callables, which need not match equals.
     */
    boolean callablesAreEqual(Callable c1, Callable c2);

    /**
     * Method specific for builder
     *
     * @param caller
     * @param callable
     * @param ownTime
     */
    @SuppressWarnings("UnusedDeclaration")
    void addCall(@Nullable Callable caller, @NotNull Callable callable, long ownTime);

    /**
     * Takes the concrete implementation rather than the interface, so callers must pass a
     * CallableImpl.
     */
    @SuppressWarnings("UnusedDeclaration")
    void addCallee(@NotNull CallableImpl callable, long time);
}
