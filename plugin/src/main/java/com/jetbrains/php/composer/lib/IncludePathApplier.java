/*
 * Rewrites the project's PHP include path list. It keeps existing entries in their order and drops
 * those that resolve to a file to remove or that no longer exist but lie under a deleted file. It
 * then appends the files to add that were not already listed. The list is written, logged and
 * notified only when something changed. The returned collection holds only the files that were
 * newly appended.
 */
package com.jetbrains.php.composer.lib;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.composer.actions.log.ComposerLogMessageBuilder;
import com.jetbrains.php.config.library.PhpIncludePathManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

final class IncludePathApplier {
  private final Project myProject;
  private final @Unmodifiable Collection<VirtualFile> myFilesToAdd;
  private final @Unmodifiable Collection<VirtualFile> myFilesToRemove;
  private final @Unmodifiable Set<VirtualFile> myDeletedFilesToRemove;
  @Nullable private final String myNotificationMessage;

  private static final Logger LOG = Logger.getInstance(IncludePathApplier.class);

  IncludePathApplier(@NotNull Project project,
                     @NotNull @Unmodifiable Collection<VirtualFile> filesToAdd,
                     @NotNull @Unmodifiable Collection<VirtualFile> filesToRemove,
                     @Nullable @Unmodifiable Collection<VirtualFile> deletedFilesToRemove,
                     @Nullable String notificationMessage) {
    myProject = project;
    myFilesToAdd = filesToAdd;
    myFilesToRemove = filesToRemove;
    // Copied into a set, with null turned into an empty set, so apply can test isEmpty without a
    // null check.
    myDeletedFilesToRemove = deletedFilesToRemove == null ? Collections.emptySet() : new HashSet<>(deletedFilesToRemove);
    myNotificationMessage = notificationMessage;
  }

  @NotNull
  Collection<VirtualFile> apply() {
    PhpIncludePathManager facade = PhpIncludePathManager.getInstance(myProject);
    List<String> paths = facade.getIncludePath();

    LocalFileSystem fileSystem = LocalFileSystem.getInstance();
    // Starts with every file to add; each one already present in the path is removed below, so
    // what remains is exactly what must be appended.
    Set<VirtualFile> registered = new HashSet<>(myFilesToAdd);
    List<String> newPaths = new ArrayList<>();
    boolean changed = false;
    for (String path : paths) {
      // Null when the path does not resolve to an existing file, for example after its folder was
      // deleted.
      VirtualFile file = fileSystem.findFileByPath(path);
      if (file != null && myFilesToRemove.contains(file)) {
        changed = true;
        continue;
      }
      else if (file == null && !myDeletedFilesToRemove.isEmpty()) {
        boolean found = false;
        for (VirtualFile deletedFileToRemove : myDeletedFilesToRemove) {
          if (VfsUtilCore.isEqualOrAncestor(deletedFileToRemove.getPath(), path)) {
            found = true;
            break;
          }
        }
        if (found) {
          changed = true;
          continue;
        }
      }
      // Unresolved paths that match no deleted file are kept as they are.
      if (file != null) {
        registered.remove(file);
      }
      newPaths.add(path);
    }
    // New entries go after all kept ones, so the existing order is preserved.
    if (!registered.isEmpty()) {
      changed = true;
      for (VirtualFile file : registered) {
        newPaths.add(file.getPath());
      }
    }
    if (changed) {
      LOG.info("Updated composer include paths. Add " + registered + ",\n" + "remove " + myFilesToRemove + ",\n" +
               "deleted files " + myDeletedFilesToRemove);
      facade.setIncludePath(newPaths);
      if (myNotificationMessage != null) {
        ComposerLibraryNotificationService notificationService = ComposerLibraryNotificationService.getInstance(myProject);
        notificationService.notifyWithPopupAndLinks(myNotificationMessage, ComposerLogMessageBuilder.Settings.PHP);
      }
    }
    //noinspection UnnecessaryLocalVariable
    Collection<VirtualFile> collection = Collections.unmodifiableCollection(registered);
    return collection;
  }
}
