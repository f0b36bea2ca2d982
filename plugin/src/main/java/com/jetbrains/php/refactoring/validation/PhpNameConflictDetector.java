/*
 * Returns a conflict message for a proposed name, or null when there is none.
 */
package com.jetbrains.php.refactoring.validation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PhpNameConflictDetector {
  @Nullable
  String findConflicts(@NotNull String newName);
}
