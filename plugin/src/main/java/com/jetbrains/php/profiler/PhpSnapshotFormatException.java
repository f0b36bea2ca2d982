package com.jetbrains.php.profiler;

import org.jetbrains.annotations.Nls;

/** A profiler snapshot file that doesn't read as the format it claims (e.g. unbalanced calls). */
public class PhpSnapshotFormatException extends Exception {
  public PhpSnapshotFormatException(@Nls String message) {
    super(message);
  }
}
