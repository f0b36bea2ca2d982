/*
 * Read-only view of profiling data as a call graph. Callables are nodes carrying summed own time
 * and invocation count, and calls are edges carrying time and invocation count. getCallees maps
 * each callee of a callable to its call record, and getCallers gives the callables that call it.
 */
package com.jetbrains.php.profiler.model;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.ui.SimpleColoredComponent;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ProfilerModel {

  @NotNull
  Set<? extends Callable> getCallables();

  @NotNull
  Map<? extends Callable, ? extends Call> getCallees(@Nullable Callable callable);

  @NotNull
  Set<? extends Callable> getCallers(@NotNull Callable callable);

  interface Call {
    long getTime();

    int getInvocationCount();
  }

  interface Callable {
    @Nullable
    ProfilerSourcePosition getSourcePosition();

    long getSummaryOwnTime();

    int getSummaryInvocationCount();

    void computePresentation(@NotNull SimpleColoredComponent coloredComponent);

    @NotNull
    String getSearchKey();

    /**
     * The locator maps profiled file paths to local files; the result may be null when nothing
     * matches.
     */
    @Nullable PsiElement findElement(@NotNull Project project, @NotNull ProfilerFileLocator profilerFileLocator);
  }

  /**
   * Narrows getSourcePosition to non-null, so a callable of this kind always has a position.
   */
  interface SourceCallable extends Callable {
    @NotNull
    ProfilerSourcePosition getSourcePosition();
  }
}
