package com.jetbrains.php.phpspec.library;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.Nullable;

/**
 * The project's PhpSpec library as the workspace model keeps it: the root that is included into
 * the PHP libraries, if it still resolves.
 */
public interface PhpSpecLibraryEntity {
  @Nullable VirtualFile getIncludedRoot();
}
