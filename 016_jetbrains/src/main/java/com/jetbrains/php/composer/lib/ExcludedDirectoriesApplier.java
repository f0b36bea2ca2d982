/*
 * Applies pending changes to one module's excluded folders through a single modifiable root model.
 * It adds an exclusion for each file that belongs to the module and lies under one of its content
 * entries, removes exclusions for files returned to the project, and drops exclusions at or below
 * deleted files. The model is committed inside a write action only if some step changed it, and
 * disposed otherwise. After a commit, an optional message is shown through the project's
 * notification service. Once the module is disposed, running it does nothing.
 */
package com.jetbrains.php.composer.lib;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ModifiableRootModel;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.composer.actions.log.ComposerLogMessageBuilder;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class ExcludedDirectoriesApplier implements Runnable {

  private final @NotNull Module myModule;
  /**
   * Candidate exclude folders; each one is used only if the project file index assigns it to this
   * module.
   */
  private final @NotNull Collection<VirtualFile> myExclude;
  private final @NotNull Collection<VirtualFile> myBackToProject;
  /**
   * When this is null or empty, the pass that removes exclusions under deleted files is skipped.
   */
  private final @Nullable Collection<VirtualFile> myDeletedFiles;
  /**
   * Shown only after a commit; null means no popup at all.
   */
  private final @Nullable String myNotificationMessage;

  ExcludedDirectoriesApplier(@NotNull Module module,
                             @NotNull Collection<VirtualFile> exclude,
                             @NotNull Collection<VirtualFile> backToProject,
                             @Nullable Collection<VirtualFile> deletedFiles,
                             @Nullable String notificationMessage) {
    myModule = module;
    myExclude = exclude;
    myBackToProject = backToProject;
    myDeletedFiles = deletedFiles;
    myNotificationMessage = notificationMessage;
  }

  @Override
  public void run() {
    if (myModule.isDisposed()) {
      return;
    }

    // A modifiable model must end in either commit or dispose, and each return path after this
    // line does exactly one of the two.
    ModifiableRootModel rootModel = ModuleRootManager.getInstance(myModule).getModifiableModel();

    ContentEntry[] contentEntries = rootModel.getContentEntries();
    if (contentEntries.length == 0) {
      rootModel.dispose();
      return;
    }

    boolean isChanged = false;

    ProjectFileIndex projectFileIndex = ProjectRootManager.getInstance(myModule.getProject()).getFileIndex();
    for (VirtualFile excludedFile : myExclude) {
      // Files that the index assigns to another module, or to no module, are left alone.
      if (!myModule.equals(projectFileIndex.getModuleForFile(excludedFile))) {
        continue;
      }

      String url = excludedFile.getUrl();
      String excludedFilePath = VfsUtilCore.urlToPath(url);
      for (ContentEntry contentEntry : contentEntries) {
        String contentEntryFilePath = VfsUtilCore.urlToPath(contentEntry.getUrl());
        // rootProject can have a subfolder
        if (FileUtil.isAncestor(contentEntryFilePath, excludedFilePath, false)) {
          VirtualFile[] currentExcludedFiles = contentEntry.getExcludeFolderFiles();
          boolean shouldExcludeFile = true;
          // Compares with the entry's current exclusions, so a file that is already excluded is
          // not added again and does not mark a change.
          for (VirtualFile file : currentExcludedFiles) {
            if (file.equals(excludedFile)) {
              shouldExcludeFile = false;
              break;
            }
          }

          if (shouldExcludeFile) {
            contentEntry.addExcludeFolder(url);
            isChanged = true;
            // Stops at the first matching entry, so a file under nested content entries gets a
            // single exclude folder.
            break;
          }
        }
      }
    }

    for (VirtualFile fileToInclude : myBackToProject) {
      for (ContentEntry contentEntry : contentEntries) {
        // if file is not excluded removeExcludeFolder() does nothing
        if (contentEntry.removeExcludeFolder(fileToInclude.getUrl())) {
          isChanged = true;
        }
      }
    }

    if (myDeletedFiles != null && !myDeletedFiles.isEmpty()) {
      for (VirtualFile deleteFile : myDeletedFiles) {
        String deletedFileUrl = deleteFile.getUrl();
        for (ContentEntry excludedFile : contentEntries) {
          List<String> excludeFolderUrls = excludedFile.getExcludeFolderUrls();
          for (String excludeFolderUrl : excludeFolderUrls) {
            // Drops exclusions equal to or nested below the deleted file; for example, deleting
            // /p/vendor removes an exclusion on /p/vendor/a/b.
            if (VfsUtilCore.isEqualOrAncestor(deletedFileUrl, excludeFolderUrl) &&
                excludedFile.removeExcludeFolder(excludeFolderUrl)) {
              isChanged = true;
            }
          }
        }
      }
    }

    if (isChanged) {
      // Committing root changes needs write access, so it runs inside a write action.
      ApplicationManager.getApplication().runWriteAction(() -> rootModel.commit());

      if (myNotificationMessage != null) {
        ComposerLibraryNotificationService error = myModule.getProject().getService(ComposerLibraryNotificationService.class);
        error.notifyWithPopupAndLinks(myNotificationMessage, ComposerLogMessageBuilder.Settings.DIRECTORIES);
      }
    }
    else {
      rootModel.dispose();
    }
  }
}
