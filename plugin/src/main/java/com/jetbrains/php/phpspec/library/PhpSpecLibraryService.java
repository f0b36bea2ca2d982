package com.jetbrains.php.phpspec.library;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Resolves what the PhpSpec library entities name.
 */
public final class PhpSpecLibraryService {
  private PhpSpecLibraryService() {
  }

  /**
   * The included root of the entity, or null once it is gone or no longer valid.
   */
  public static @Nullable VirtualFile getIncludedRoot(@NotNull PhpSpecLibraryEntity entity) {
    VirtualFile root = entity.getIncludedRoot();
    return root != null && root.isValid() ? root : null;
  }
}
