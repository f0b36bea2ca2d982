package com.jetbrains.php.composer;

import java.util.EventListener;

import org.jetbrains.annotations.Nullable;

/**
 * Notified when the configured config path changes. Listeners implement the notifications they care about: the path
 * change alone, the change with the old and new path, or a change of the path or of the library status.
 */
public interface ComposerConfigListener extends EventListener {
  default void configPathChanged() {
  }

  default void configPathChanged(@Nullable String oldPath, @Nullable String newPath) {
  }

  default void configPathChanged(@Nullable String oldPath, @Nullable String newPath, boolean isWellConfigured) {
  }

  default void configPathOrLibraryStatusChanged(boolean oldStatus, boolean newStatus) {
  }
}
