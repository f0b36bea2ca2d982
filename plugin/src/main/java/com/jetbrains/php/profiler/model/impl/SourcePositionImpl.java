/*
 * Holds a profiler-recorded file path and line as an immutable value whose equality and hash both
 * depend on path and line.
 */
package com.jetbrains.php.profiler.model.impl;

import com.jetbrains.php.profiler.model.ProfilerSourcePosition;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * A file path and line as the profiler recorded them; -1 when no line is known.
 */
public final class SourcePositionImpl implements ProfilerSourcePosition {
  private final String myFilePath;
  private final int myLineNumber;

  public SourcePositionImpl(@NotNull String filePath, int lineNumber) {
    myFilePath = filePath;
    myLineNumber = lineNumber;
  }

  @Override
  @NotNull
  public String getFilePath() {
    return myFilePath;
  }

  @Override
  public int getLineNumber() {
    return myLineNumber;
  }

  @Override
  public boolean equals(Object o) {
    // Only another SourcePositionImpl can be equal; a different ProfilerSourcePosition with the
    // same path and line is not.
    return o instanceof SourcePositionImpl && ((SourcePositionImpl)o).myLineNumber == myLineNumber &&
           Objects.equals(((SourcePositionImpl)o).myFilePath, myFilePath);
  }

  @Override
  public int hashCode() {
    return myFilePath.hashCode() * 31 + myLineNumber;
  }
}
