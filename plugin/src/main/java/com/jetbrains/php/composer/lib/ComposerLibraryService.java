/*
 * Keeps PHP include paths and module excluded folders in step with the package directories under
 * the vendor and bin directories named by a composer config file. reloadComposerDirs resolves
 * those directories into shared fields. reloadLibraries, configContentChanged and
 * resetLibsIfNeeded snapshot the old directories, re-resolve them, and route through
 * resetLibrariesAndExcludedPaths, which picks removal, diff or addition from the old and new
 * update-library flags. The package sets come from getPackages and go to IncludePathApplier and
 * ExcludedDirectoriesApplier, which run at once when headless and otherwise later on the EDT.
 */
package com.jetbrains.php.composer.lib;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.platform.ModuleAttachProcessor;
import com.intellij.serviceContainer.NonInjectable;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.ComposerConfigUtils;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.ComposerUtils;
import com.jetbrains.php.composer.actions.log.ComposerLogMessageBuilder;
import com.jetbrains.php.composer.actions.log.ComposerLogService;
import com.jetbrains.php.config.PhpRuntimeConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerLibraryService implements Disposable {
  /**
   * A vendor child with this name counts as a package by itself, not as a folder that groups
   * packages.
   */
  @NonNls private static final String COMPOSER_VENDORS_SUBDIRECTORY_NAME = "composer";

  protected final Project myProject;
  /**
   * Composer config file, possibly null; with null, vendor lookups return null or false and the
   * reset entry points do nothing.
   */
  protected VirtualFile myConfig;
  /**
   * Vendor path as read from the config, relative to the config's parent; null until
   * reloadComposerDirs finds a non-empty value.
   */
  private String myVendorRelativePath;
  /**
   * Cached vendor directory; null when the path is unknown or does not resolve.
   */
  private VirtualFile myVendorDir;
  /**
   * Resolved only when the vendor directory resolved; getPackages skips it when it sits directly
   * under the vendor directory.
   */
  private VirtualFile myBinDir;
  private final ComposerLibraryNotificationService myNotificationService;

  /**
   * @deprecated Use {@link MainComposerLibraryService} instead.
   */
  @Deprecated
  public static ComposerLibraryService getInstance(@NotNull Project project) {
    return project.getService(MainComposerLibraryService.class);
  }

  @NonInjectable
  ComposerLibraryService(@NotNull Project project, @Nullable VirtualFile config) {
    myProject = project;
    myConfig = config;

    myNotificationService = ComposerLibraryNotificationService.getInstance(project);
  }

  /**
   * Resolves and refreshes only when nothing is cached and the relative path is known; otherwise
   * returns the cached directory with no refresh.
   */
  @Nullable
  public VirtualFile refreshVendorDir(boolean asynchronous, @Nullable Runnable postRefresh) {
    if (myVendorDir == null && myConfig != null && myVendorRelativePath != null) {
      VirtualFile vendorDir = findVendorDir();
      ComposerUtils.refreshVendorDirectory(vendorDir, asynchronous, postRefresh);

      myVendorDir = vendorDir;
    }

    return myVendorDir;
  }

  @Nullable
  VirtualFile findVendorDir() {
    return ComposerUtils.findVendorDir(myConfig, myVendorRelativePath);
  }

  /**
   * Checks the disk path from the config's parent and the relative path, not the cached directory,
   * e.g. config /p/composer.json and path "vendor" give /p/vendor.
   */
  public boolean vendorDirExists() {
    if (myConfig == null || myVendorRelativePath == null) {
      return false;
    }

    VirtualFile parent = myConfig.getParent();
    if (parent == null) {
      return false;
    }

    File target = new File(new File(parent.getPath()), myVendorRelativePath);

    return LocalFileSystem.getInstance().findFileByPath(target.getPath()) != null;
  }

  /**
   * Old directories are captured before reloadMainFiles overwrites them, so the reset can diff old
   * against new packages; it runs only when forced, a directory changed, the update flag flipped,
   * or pending packages exist.
   */
  @ApiStatus.Internal
  public void reloadLibraries(boolean force, Set<VirtualFile> oldPackagesToAdd, boolean oldUpdateStatus, boolean newUpdateStatus) {
    if (myProject == null || myProject.isDisposed()) return;
    ApplicationManager.getApplication().assertReadAccessAllowed();
    VirtualFile oldVendor = myVendorDir;
    VirtualFile oldBin = myBinDir;
    reloadMainFiles();

    if (force || changed(oldVendor, myVendorDir) || changed(oldBin, myBinDir)
        || oldUpdateStatus != newUpdateStatus || !oldPackagesToAdd.isEmpty()) {
      resetLibrariesAndExcludedPaths(null, oldPackagesToAdd, oldUpdateStatus, newUpdateStatus, oldVendor, myVendorDir, oldBin, myBinDir);
    }
  }

  /**
   * Passes the current directories as both old and new, so the package diff can only come from
   * deletedFiles.
   */
  void resetLibrariesAndExcludedPaths(Collection<VirtualFile> deletedFiles,
                                      Set<VirtualFile> oldPackagesToAdd,
                                      boolean oldUpdateStatus,
                                      boolean newUpdateStatus) {
    resetLibrariesAndExcludedPaths(deletedFiles, oldPackagesToAdd, oldUpdateStatus, newUpdateStatus, myVendorDir, myVendorDir, myBinDir, myBinDir);
  }

  private void resetLibrariesAndExcludedPaths(Collection<VirtualFile> deletedFiles,
                                      Set<VirtualFile> oldPackagesToAdd,
                                      boolean oldUpdateStatus,
                                      boolean newUpdateStatus,
                                      VirtualFile oldVendorDir,
                                      VirtualFile vendorDir,
                                      VirtualFile oldBinDir,
                                      VirtualFile binDir) {
    // Turning updates off removes every package of the old directories from include paths and
    // exclusions.
    if (oldUpdateStatus && !newUpdateStatus) {
      removeAllPackagesWithInfo(oldVendorDir, oldBinDir);
    }
    else if (oldUpdateStatus) {
      addOldPackages(oldPackagesToAdd);
      changePackages(deletedFiles, oldVendorDir, vendorDir, oldBinDir, binDir, false);
    }
    else if (newUpdateStatus) {
      changePackages(deletedFiles, oldVendorDir, vendorDir, oldBinDir, binDir, true);
    }
  }

  /**
   * Adds the pending packages to include paths without a popup message, then logs a single report
   * instead.
   */
  private void addOldPackages(final Set<VirtualFile> add) {
    if (add.isEmpty()) return;

    changeIncludePaths(add, Collections.emptySet(), null, null);

    ComposerLogService.getInstance(myProject).report(PhpBundle.message("framework.composer.packages.were.moved.to.0.php.include.paths.popup"),
                                                     ComposerLogMessageBuilder.Settings.PHP);
  }

  private void changePackages(Collection<VirtualFile> deletedFiles,
                              VirtualFile oldVendorDir,
                              VirtualFile vendorDir,
                              VirtualFile oldBinDir,
                              VirtualFile binDir,
                              boolean syncTurnedOn) {
    // Example: old packages {a/x, b/y} and new {a/x, c/z} end as add {a/x, c/z} and remove {b/y}.
    Set<VirtualFile> filesToRemove = new HashSet<>(getPackages(oldVendorDir, oldBinDir));
    Set<VirtualFile> filesToAdd = new HashSet<>(getPackages(vendorDir, binDir));

    // Packages inside a deleted directory are dropped from the add set so they are not put back
    // into include paths or exclusions.
    if (deletedFiles != null && !deletedFiles.isEmpty()) {
      List<VirtualFile> deleted = ContainerUtil.filter(filesToAdd, file -> {
        for (VirtualFile deletedFile : deletedFiles) {
          if (VfsUtilCore.isAncestor(deletedFile, file, false)) return true;
        }
        return false;
      });

      deleted.forEach(filesToAdd::remove);
    }

    // Only packages missing from the new set are removed; those in both stay in the add set.
    filesToRemove.removeAll(filesToAdd);

    String message = PhpBundle.message(syncTurnedOn ? "framework.composer.packages.were.added.0.php.include.paths.popup"
                                                    : "framework.composer.packages.were.changed.0.php.include.paths.popup");

    changeIncludePaths(filesToAdd, filesToRemove, deletedFiles, message);

    // Module lookup falls back in order: vendor directory, first deleted file, config file, then
    // the project's primary module; with no module, exclusions stay unchanged.
    Module targetModule = null;
    ProjectFileIndex fileIndex = ProjectRootManager.getInstance(myProject).getFileIndex();

    if (myConfig != null && vendorDir != null && vendorDir.isValid()) {
      targetModule = fileIndex.getModuleForFile(vendorDir);
    }

    if (targetModule == null && myConfig != null && deletedFiles != null && !deletedFiles.isEmpty()) {
      targetModule = fileIndex.getModuleForFile(deletedFiles.iterator().next());
    }

    if (targetModule == null && myConfig != null && myConfig.isValid()) {
      targetModule = fileIndex.getModuleForFile(myConfig);
    }

    if (targetModule == null) {
      targetModule = ModuleAttachProcessor.getPrimaryModule(myProject);
    }

    if (targetModule != null) {
      message = PhpBundle.message(syncTurnedOn ? "framework.composer.packages.were.added.0.excluded.folders.popup"
                                               : "framework.composer.packages.were.changed.0.excluded.folders.popup");

      changeExcludedFolders(targetModule, filesToAdd, filesToRemove, deletedFiles, message);
    }
  }

  /**
   * Include paths lose all old packages, but exclusions change only when the old vendor directory
   * maps to a module, or in unit test mode through the primary module.
   */
  private void removeAllPackagesWithInfo(VirtualFile oldVendorDir, VirtualFile oldBinDir) {
    Collection<VirtualFile> oldPackages = getPackages(oldVendorDir, oldBinDir);

    if (oldPackages.isEmpty()) return;

    String message = PhpBundle.message("framework.composer.packages.were.removed.0.php.include.paths.popup");

    changeIncludePaths(Collections.emptyList(), oldPackages, null, message);

    Module targetModule = null;

    if (myConfig != null && oldVendorDir != null) {
      targetModule = ProjectRootManager.getInstance(myProject).getFileIndex().getModuleForFile(oldVendorDir);
    }

    if (targetModule == null && ApplicationManager.getApplication().isUnitTestMode()) {
      targetModule = ModuleAttachProcessor.getPrimaryModule(myProject);
    }

    if (targetModule != null) {
      changeExcludedFolders(targetModule,
         Collections.emptyList(),
         oldPackages,
         Collections.emptySet(),
         PhpBundle.message("framework.composer.packages.were.removed.0.excluded.folders.popup"));
    }
  }

  private void changeIncludePaths(Collection<VirtualFile> filesToAdd,
                                  Collection<VirtualFile> filesToRemove,
                                  @Nullable Collection<VirtualFile> deletedFilesToRemove,
                                  String notificationMessage) {
    // The stubs check runs only when something is being added.
    if (!filesToAdd.isEmpty()) {
      // keep vendor phpstorm-stubs out of include paths unless they are the configured default stubs folder
      VirtualFile customStubsFile = getStubsFileFromComposer();
      if (customStubsFile != null && !isConfiguredAsCustomStubsForPS(customStubsFile)) {
        filesToAdd = ContainerUtil.filter(filesToAdd, file -> !customStubsFile.equals(file));

        // Copied because callers may pass immutable collections such as Collections.emptySet,
        // which would reject add.
        filesToRemove = new ArrayList<>(filesToRemove);
        filesToRemove.add(customStubsFile);
      }
    }

    IncludePathApplier applier = new IncludePathApplier(myProject, filesToAdd, filesToRemove, deletedFilesToRemove, notificationMessage);

    // Applies through invokeLater, so include paths may change after this method returns.
    invokeLater(applier::apply);
  }

  private void invokeLater(Runnable applier) {
    if (ApplicationManager.getApplication().isHeadlessEnvironment()) {
      // In headless mode run right away instead of scheduling on the EDT
      applier.run();
    }
    else {
      // The expiry condition drops the queued work once the notification service is disposed.
      ApplicationManager.getApplication().invokeLater(applier, ModalityState.NON_MODAL, __ -> myNotificationService.isDisposed());
    }
  }

  /**
   * An empty default stubs path means no custom stubs, so vendor stubs are then kept out of
   * include paths.
   */
  private boolean isConfiguredAsCustomStubsForPS(@NotNull VirtualFile stubsFile) {
    PhpRuntimeConfiguration instance = PhpRuntimeConfiguration.getInstance(myProject);
    String path = instance.getDefaultStubsPath();

    if (StringUtil.isEmpty(path)) return false;

    VirtualFile stubs = LocalFileSystem.getInstance().findFileByPath(path);

    return stubsFile.equals(stubs);
  }

  /**
   * Reads only the cached vendor directory, so it returns null until reloadComposerDirs has
   * resolved it.
   */
  @Nullable
  VirtualFile getStubsFileFromComposer() {
    if (myVendorDir == null) return null;

    VirtualFile jetbrains = myVendorDir.findChild("jetbrains");
    if (jetbrains != null && jetbrains.isDirectory()) {
      return jetbrains.findChild("phpstorm-stubs");
    }

    return null;
  }

  /**
   * Treats the vendor layout as vendor/<group>/<package>: each directory two levels down is a
   * package, vendor/composer is one package, and files at either level are ignored. Example:
   * vendor/{composer, bin, acme/lib} with bin dir vendor/bin gives [vendor/composer,
   * vendor/acme/lib].
   */
  private static Collection<VirtualFile> getPackages(@Nullable VirtualFile vendorDir, @Nullable VirtualFile binDir) {
    Collection<VirtualFile> packages = new ArrayList<>();

    if (vendorDir != null && vendorDir.exists()) {
      for (VirtualFile childFile : vendorDir.getChildren()) {
        if (childFile.isDirectory() && !childFile.equals(binDir)) {
          if (COMPOSER_VENDORS_SUBDIRECTORY_NAME.equals(childFile.getName())) {
            packages.add(childFile);
          }
          else {
            for (VirtualFile file : childFile.getChildren()) {
              if (file.isDirectory()) {
                packages.add(file);
              }
            }
          }
        }
      }
    }

    return packages;
  }

  /**
   * Overridable hook; here it only reloads the composer directories.
   */
  protected void reloadMainFiles() {
    reloadComposerDirs();
  }

  private void reloadComposerDirs() {
    // Cleared first so that a missing, directory-typed or unparsable config leaves all three
    // unset.
    myVendorRelativePath = null;
    myVendorDir = null;
    myBinDir = null;
    if (myConfig != null && myConfig.exists() && !myConfig.isDirectory()) {
      Pair<String, String> vendorAndBinDirs = ComposerConfigUtils.getVendorAndBinDirs(myConfig);
      if (vendorAndBinDirs == null) return;
      String vendorRelativePath = vendorAndBinDirs.getFirst();
      if (!StringUtil.isEmpty(vendorRelativePath)) {
        myVendorRelativePath = vendorRelativePath;
        myVendorDir = findVendorDir();
      }
      String binDirRelativePath = vendorAndBinDirs.getSecond();
      // The bin path is resolved against the config's parent, not the vendor directory.
      if (myVendorDir != null && binDirRelativePath != null) {
        myBinDir = VfsUtil.findRelativeFile(myConfig.getParent(), binDirRelativePath);
      }
    }
  }

  private void changeExcludedFolders(Module module,
                                     Collection<VirtualFile> exclude,
                                     Collection<VirtualFile> backToProject,
                                     Collection<VirtualFile> deletedPackages,
                                     String notificationMessage) {
    ExcludedDirectoriesApplier applier = new ExcludedDirectoriesApplier(module, exclude, backToProject, deletedPackages, notificationMessage);

    invokeLater(applier);
  }

  @Override
  public void dispose() {
    // Cancels pending notification requests.
    myNotificationService.cancelAllRequests();
  }

  /**
   * Reacts only to vendor or bin directory changes; both flags are the current status, so nothing
   * changes while updates are off.
   */
  void configContentChanged() {
    if (myProject == null || myProject.isDisposed()) return;
    VirtualFile oldVendorDir = myVendorDir;
    VirtualFile oldBinDir = myBinDir;
    reloadComposerDirs();
    if (changed(oldVendorDir, myVendorDir) || changed(oldBinDir, myBinDir)) {
      boolean status = ComposerDataService.getInstance(myProject).isUpdateLibrary();
      resetLibrariesAndExcludedPaths(null, Collections.emptySet(), status, status, oldVendorDir, myVendorDir, oldBinDir, myBinDir);
    }
  }

  private static boolean changed(VirtualFile dir, VirtualFile dir1) {
    // Null-safe inequality: two nulls count as unchanged, null against non-null as changed.
    return dir == null ? dir1 != null : !dir.equals(dir1);
  }

  /**
   * Handles a file-system event for the given file; the reset runs only for directories at vendor
   * level or one or two levels under it.
   */
  void resetLibsIfNeeded(VirtualFile file, boolean deleted) {
    if (myProject == null || myProject.isDisposed() || myConfig == null) {
      return;
    }

    // An invalid config triggers a reload of the directories before continuing.
    if (!myConfig.isValid()) {
      reloadMainFiles();

      if (myConfig == null) return;
    }

    // Re-resolves a vendor directory lost earlier, e.g. after it was deleted and recreated.
    if (myVendorDir == null) {
      if (!StringUtil.isEmpty(myVendorRelativePath)) {
        myVendorDir = VfsUtil.findRelativeFile(myConfig.getParent(), myVendorRelativePath);
      }

      if (myVendorDir == null) return;
    }

    // it's first or secondlevel folder with libraries removed or recreated or vendor folder itself
    if (!file.isDirectory()) return;

    VirtualFile parent = file.getParent();
    if (parent == null) return;

    // Example: with vendor /p/vendor, /p/vendor, /p/vendor/acme and /p/vendor/acme/lib pass;
    // /p/src/lib returns here.
    if (!myVendorDir.equals(parent) && !myVendorDir.equals(parent.getParent()) && !myVendorDir.equals(file)) return;

    // Directories that no longer exist are cleared so later calls resolve them again.
    if (!myVendorDir.exists()) {
      myVendorDir = null;
    }

    if (myBinDir != null && !myBinDir.exists()) {
      myBinDir = null;
    }

    // Only a deletion passes the file along, so packages inside it are kept out of the add sets.
    Collection<VirtualFile> deletedFiles = deleted ? Collections.singleton(file) : Collections.emptyList();

    boolean status = ComposerDataService.getInstance(myProject).isUpdateLibrary();
    resetLibrariesAndExcludedPaths(deletedFiles, Collections.emptySet(), status, status);
  }

  /**
   * Mirrors the getPackages layout by position alone: vendor/composer or any grandchild of the
   * vendor directory.
   */
  public boolean isRootToAdd(VirtualFile file) {
    if (file == null || myVendorDir == null) return false;

    VirtualFile parent = file.getParent();

    if (COMPOSER_VENDORS_SUBDIRECTORY_NAME.equals(file.getName()) && myVendorDir.equals(parent)) {
      return true;
    }

    return parent != null && myVendorDir.equals(parent.getParent());
  }

  /**
   * True only when the project setting asks for library updates and a vendor directory is
   * resolved.
   */
  public boolean isUpdatingLibrary() {
    return ComposerDataService.getInstance(myProject).isUpdateLibrary() && myVendorDir != null;
  }

  public VirtualFile getConfig() {
    return myConfig;
  }

  public VirtualFile getVendorDir() {
    return myVendorDir;
  }
}
