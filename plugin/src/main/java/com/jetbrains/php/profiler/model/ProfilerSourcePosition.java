/*
 * Path and line where a profiled callable lives, used to locate its PSI element.
 */
package com.jetbrains.php.profiler.model;

import org.jetbrains.annotations.NotNull;

public interface ProfilerSourcePosition {
  @NotNull
  String getFilePath();

  int getLineNumber();
}
