package com.jetbrains.php.profiler.model;

import com.jetbrains.php.profiler.model.impl.CallableImpl;

import org.jetbrains.annotations.NotNull;

/**
 * Turns a profiler's file, function name and line into a model callable; each profiler format has
 * its own naming rules.
 */
public abstract class ProfilerCallableCreator {
  @NotNull
  public abstract CallableImpl createCallable(@NotNull String fileName, @NotNull String functionName, int lineNumber);
}
