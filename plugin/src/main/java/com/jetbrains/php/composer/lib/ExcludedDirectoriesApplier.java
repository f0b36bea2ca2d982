/*
 * Updates a module's excluded folders to match Composer results. `run` takes a modifiable root
 * model under a read action and lets `applyChanges` edit the exclusions on its content entries. It
 * commits under a write action only when something changed, then shows the notification if a
 * message was given. The finally block disposes the model unless it is already disposed. Three
 * inputs drive the edits: folders to exclude, folders to bring back into the project, and deleted
 * files whose exclusions are dropped.
 */
package com.jetbrains.php.composer.lib;

import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ModifiableRootModel;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.composer.actions.log.ComposerLogMessageBuilder;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class ExcludedDirectoriesApplier implements Runnable {
  private final Module myModule;
  private final Collection<VirtualFile> myExclude;
  private final Collection<VirtualFile> myBackToProject;
  private final Collection<VirtualFile> myDeletedFiles;
  private final String myNotificationMessage;

  ExcludedDirectoriesApplier(@NotNull Module module,
                             @NotNull Collection<VirtualFile> exclude,
                             @NotNull Collection<VirtualFile> project,
                             @Nullable Collection<VirtualFile> deletedFiles,
                             @Nullable String notificationMessage) {
    myModule = module;
    myExclude = exclude;
    myBackToProject = project;
    myDeletedFiles = deletedFiles;
    myNotificationMessage = notificationMessage;
  }

  @Override
  public void run() {
    // The modifiable model must end either committed or disposed, which is why everything after
    // this sits in try/finally.
    final ModifiableRootModel model =
      ReadAction.compute(() -> ModuleRootManager.getInstance(myModule).getModifiableModel());
    try {
      if (applyChanges(model)) {
        // runAndWait blocks until the commit has finished, so the notification below is shown only
        // after the roots have actually changed.
        WriteAction.runAndWait(() -> model.commit());
        if (myNotificationMessage != null) {
          ComposerLibraryNotificationService notificationService = ComposerLibraryNotificationService.getInstance(myModule.getProject());
          notificationService.notifyWithPopupAndLinks(myNotificationMessage, ComposerLogMessageBuilder.Settings.DIRECTORIES);
        }
      }
    }
    finally {
      if (!model.isDisposed()) {
        model.dispose();
      }
    }
  }

  private boolean isInModule(@NotNull final VirtualFile file) {
    // Waits for smart mode, because the file index is read here. The result is true only when the
    // file's owning module is this module, so a file in another module or outside the project is
    // never excluded.
    return DumbService.getInstance(myModule.getProject()).runReadActionInSmartMode((Computable<Boolean>)() -> {
      ProjectFileIndex index = ProjectRootManager.getInstance(myModule.getProject()).getFileIndex();
      return myModule.equals(index.getModuleForFile(file));
    });
  }

  private boolean applyChanges(final ModifiableRootModel model) {
    ContentEntry[] contentEntries = model.getContentEntries();
    if (contentEntries.length == 0) {
      return false;
    }
    boolean changed = false;
    // Each file is excluded in at most one content entry: the break after adding it stops the
    // search at the first containing entry that does not already exclude it.
    for (VirtualFile file : myExclude) {
      if (isInModule(file)) {
        String fileUrl = file.getUrl();
        String filePath = VfsUtilCore.urlToPath(fileUrl);
        for (ContentEntry entry : contentEntries) {
          String rootPath = VfsUtilCore.urlToPath(entry.getUrl());
          // Non-strict check, so a file equal to the root also counts; for root /p, both /p and
          // /p/vendor match.
          if (FileUtil.isAncestor(rootPath, filePath, false)) {
            VirtualFile[] excluded = entry.getExcludeFolderFiles();
            boolean found = false;
            for (VirtualFile excludedFile : excluded) {
              if (excludedFile.equals(file)) {
                found = true;
                break;
              }
            }
            if (!found) {
              entry.addExcludeFolder(fileUrl, true);
              changed = true;
              break;
            }
          }
        }
      }
    }
    // Removal is tried in every content entry, and changed becomes true if any entry held that
    // URL.
    for (VirtualFile file : myBackToProject) {
      for (ContentEntry entry : contentEntries) {
        if (entry.removeExcludeFolder(file.getUrl())) {
          changed = true;
        }
      }
    }
    // Drops every exclusion equal to or below a deleted file. For example, deleting /p/vendor
    // removes the exclusions /p/vendor and /p/vendor/bin.
    if (myDeletedFiles != null && !myDeletedFiles.isEmpty()) {
      for (VirtualFile file : myDeletedFiles) {
        String fileUrl = file.getUrl();
        for (ContentEntry entry : contentEntries) {
          List<String> excludeFolderUrls = entry.getExcludeFolderUrls();
          for (String excludeFolderUrl : excludeFolderUrls) {
            if (VfsUtilCore.isEqualOrAncestor(fileUrl, excludeFolderUrl)) {
              if (entry.removeExcludeFolder(excludeFolderUrl)) {
                changed = true;
              }
            }
          }
        }
      }
    }
    // The result alone decides whether run commits, so a no-op run leaves the model uncommitted
    // and only disposed.
    return changed;
  }
}
