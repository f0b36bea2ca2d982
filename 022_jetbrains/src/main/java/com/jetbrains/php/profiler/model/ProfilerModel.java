/*
 * Declares the contract of a profiler call graph: a set of callables, and for each callable its
 * callees, each paired with a Call that holds accumulated time and invocation count, plus its
 * callers and the virtual files gathered for the profile. Call and Callable are the nested edge
 * and node types. SourceCallable narrows a callable so that its source position can't be null.
 * Callees are looked up with a nullable callable, while callers need a non-null one.
 */
package com.jetbrains.php.profiler.model;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.ui.SimpleColoredComponent;
import com.jetbrains.php.profiler.model.impl.CallableImpl;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ProfilerModel {
  @NotNull
  public Set<Callable> getCallables();

  @NotNull
  public Map<Callable, Call> getCallees(@Nullable Callable callable);

  @NotNull
  public Set<Callable> getCallers(@NotNull Callable callable);

  void addVirtualFile(VirtualFile file);

  Set<VirtualFile> getVirtualFiles();

  boolean callablesAreEqual(Callable callable, Callable callable1);

  void addCall(@Nullable Callable callee, @NotNull Callable caller, long time);

  void addCallee(@NotNull CallableImpl callable, long usagesCount);

  public interface Call {
    long getTime();

    int getInvocationCount();

    void setInvocationCount(int invocationCount);

    void setTime(long time);
  }

  public interface Callable {
    long getSummaryOwnTime();

    int getSummaryInvocationCount();

    void computePresentation(@NotNull SimpleColoredComponent coloredComponent);

    @NotNull
    String getSearchKey();

    @Nullable
    PsiElement findElement(@NotNull Project project, @NotNull ProfilerFileLocator fileLocator);

    @Nullable
    ProfilerSourcePosition getSourcePosition();
  }

  public interface SourceCallable extends Callable {
    @NotNull
    ProfilerSourcePosition getSourcePosition();
  }
}
