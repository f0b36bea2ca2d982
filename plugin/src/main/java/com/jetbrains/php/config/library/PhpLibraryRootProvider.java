package com.jetbrains.php.config.library;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Optional;
import java.util.stream.Stream;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;

/**
 * Provides roots of a virtual library.
 */
@ApiStatus.Experimental
public interface PhpLibraryRootProvider {

  /**
   * Provides a root of a virtual library.
   * <p/>Override this method in the implementation to declare a library root.
   *
   * @deprecated use {@link #getLibraryRoots(Project)} instead
   *
   * @param project the project
   * @return a virtual library root; {@link Optional#empty()} by default
   */
  @Deprecated
  @NotNull
  default Optional<VirtualFile> getLibraryRoot(@NotNull Project project) {
    // Default when neither this method nor getLibraryRoots is overridden, which yields no roots.
    return Optional.empty();
  }

  /**
   * Provides a stream of roots of a virtual library.
   * <p/>Override this method in the implementation to declare library roots.
   * By default delegates to {@link #getLibraryRoot(Project)}.
   *
   * @param project the project
   * @return a stream of virtual library roots; can be empty
   */
  default @NotNull Stream<VirtualFile> getLibraryRoots(@NotNull Project project) {
    // Wraps the single optional root, so providers that override only the deprecated method still
    // work; gives an empty stream when there is no root.
    return getLibraryRoot(project).map(Stream::of).orElseGet(Stream::empty);
  }

  /**
   * @return {@code true} if runtime
   */
  boolean isRuntime();

}
