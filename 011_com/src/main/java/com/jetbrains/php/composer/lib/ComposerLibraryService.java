/*
 * Keeps PHP include paths and module excluded folders in line with the packages under the vendor
 * directory named in a composer config file. reloadLibraries and configContentChanged re-read the
 * vendor and bin directories and compare them with the previous ones. When something changed,
 * resetLibrariesAndExcludedPaths chooses to remove, diff or add packages according to the old and
 * new update flags. getPackages computes package sets from the vendor layout, and their
 * differences become IncludePathApplier and ExcludedDirectoriesApplier runs. These run inline in a
 * headless environment and otherwise on the executor of MainComposerLibraryService. The vendor,
 * bin and relative-path fields are shared state: reloadComposerDirs resets them and nearly every
 * method reads them.
 */
package com.jetbrains.php.composer.lib;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VFileProperty;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.platform.ModuleAttachProcessor;
import com.intellij.serviceContainer.NonInjectable;
import com.intellij.util.concurrency.ThreadingAssertions;
import com.intellij.util.concurrency.annotations.RequiresReadLock;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.ComposerConfigUtils;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.ComposerUtils;
import com.jetbrains.php.composer.actions.log.ComposerLogMessageBuilder;
import com.jetbrains.php.composer.actions.log.ComposerLogService;
import com.jetbrains.php.config.PhpRuntimeConfiguration;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class contains composer related main and specific logic
 * It also handle runtime composer vendor and bin directories changes
 */
public class ComposerLibraryService implements Disposable {

  /**
   * Name of the vendor child that getPackages and isRootToAdd treat as one package root, instead
   * of as an owner directory holding packages.
   */
  @NonNls private static final String COMPOSER_VENDORS_SUBDIRECTORY_NAME = "composer";
  protected final Project myProject;
  /**
   * The composer config file; when it is null, most methods return early and getPackages sees no
   * vendor directory.
   */
  protected VirtualFile myConfig;
  /**
   * Vendor path relative to the config's parent directory; reloadComposerDirs sets it only when
   * the config gives a non-empty value.
   */
  private String myVendorRelativePath;
  /**
   * Resolved vendor directory; null when the config names none or it does not exist yet, in which
   * case refreshVendorDir and resetLibsIfNeeded try to resolve it again.
   */
  private VirtualFile myVendorDir;
  /**
   * Resolved bin directory; reloadComposerDirs looks it up only after a vendor directory was
   * found, so it is null whenever myVendorDir was null at reload.
   */
  private VirtualFile myBinDir;
  private final ComposerLibraryNotificationService myNotificationService;

  @NonInjectable
  ComposerLibraryService(@NotNull Project project, @Nullable VirtualFile config) {
    myProject = project;
    myConfig = config;
    myNotificationService = ComposerLibraryNotificationService.getInstance(project);
  }

  /**
   * Does work only when the relative path is known but the directory was not resolved yet, for
   * example a vendor directory created after the config was read; otherwise it returns the cached
   * value. A null lookup result leaves the field null, so the next call tries again.
   */
  @Nullable
  public VirtualFile refreshVendorDir(boolean asynchronous, @Nullable Runnable postRefresh) {
    if (myVendorDir == null && myConfig != null && myVendorRelativePath != null) {
      final VirtualFile vendorDir = findVendorDir();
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
   * Resolves the relative path against the config's parent instead of trusting the cached
   * myVendorDir, so it can see a directory created since the last reload; e.g. /p/composer.json
   * with "vendor" checks /p/vendor.
   */
  public boolean vendorDirExists() {
    if (myConfig == null || myVendorRelativePath == null) {
      return false;
    }

    VirtualFile parent = myConfig.getParent();
    if (parent == null) {
      return false;
    }
    Path targetPath = parent.toNioPath().resolve(myVendorRelativePath);
    return LocalFileSystem.getInstance().findFileByNioFile(targetPath) != null;
  }

  /**
   * Snapshots the old vendor and bin directories before reloadMainFiles overwrites them, then
   * resets only when forced, when either directory changed, when the update flag flipped, or when
   * moved packages are waiting to be added.
   */
  @RequiresReadLock
  @ApiStatus.Internal
  public void reloadLibraries(boolean force,
                              Set<VirtualFile> oldPackagesToAdd,
                              boolean oldUpdateStatus,
                              boolean newUpdateStatus) {
    ThreadingAssertions.softAssertReadAccess();
    // The disposed check comes before the read-access assertion, so a disposed project returns
    // without asserting.
    if (myProject == null || myProject.isDisposed()) return;
    ApplicationManager.getApplication().assertReadAccessAllowed();
    VirtualFile oldVendor = myVendorDir;
    VirtualFile oldBin = myBinDir;

    reloadMainFiles();

    if (force || !Objects.equals(oldVendor, myVendorDir) || !Objects.equals(oldBin, myBinDir) ||
        oldUpdateStatus != newUpdateStatus || !oldPackagesToAdd.isEmpty()) {
      resetLibrariesAndExcludedPaths(null, oldPackagesToAdd, oldUpdateStatus, newUpdateStatus, oldVendor, myVendorDir, oldBin, myBinDir);
    }
  }

  /**
   * Passes the current directories as both old and new, so only deletedFiles and the two flags
   * shape the change.
   */
  void resetLibrariesAndExcludedPaths(Collection<VirtualFile> deletedFiles, Set<VirtualFile> oldPackagesToAdd, boolean oldUpdateStatus, boolean newUpdateStatus) {
    resetLibrariesAndExcludedPaths(deletedFiles, oldPackagesToAdd, oldUpdateStatus, newUpdateStatus, myVendorDir, myVendorDir, myBinDir, myBinDir);
  }

  /**
   * Picks the action from the flag transition: true to false removes every old package; true to
   * true re-adds pending packages, then diffs; false to true diffs and reports the packages as
   * added; false to false does nothing.
   */
  private void resetLibrariesAndExcludedPaths(Collection<VirtualFile> deletedFiles,
                                              Set<VirtualFile> oldPackagesToAdd,
                                              boolean oldUpdateStatus,
                                              boolean newUpdateStatus,
                                              VirtualFile oldVendorDir,
                                              VirtualFile vendorDir,
                                              VirtualFile oldBinDir,
                                              VirtualFile binDir) {
    if (oldUpdateStatus && !newUpdateStatus) {
      removeAllPackagesWithInfo(oldVendorDir, oldBinDir);
    }
    else if (oldUpdateStatus) { // old and new update are true
      addOldPackages(oldPackagesToAdd);
      changePackages(deletedFiles, oldVendorDir, vendorDir, oldBinDir, binDir, false);
    }
    else if (newUpdateStatus){ // with runtime settings update may be turned on
      changePackages(deletedFiles, oldVendorDir, vendorDir, oldBinDir, binDir, true);
    }
  }

  /**
   * Adds the given packages with no removals and no notification message, then logs the move
   * through ComposerLogService itself.
   */
  private void addOldPackages(Set<VirtualFile> add) {
    if (add.isEmpty()) {
      return;
    }

    changeIncludePaths(add, Collections.emptySet(), null, null);
    ComposerLogService.getInstance(myProject).
      report(PhpBundle.message("framework.composer.packages.were.moved.to.0.php.include.paths.popup"),
             ComposerLogMessageBuilder.Settings.PHP);
  }

  /**
   * The add set is every current package except those under a deleted file; the remove set is old
   * packages not in the add set. Example: old {a/x, a/y}, new {a/x, a/z}, deleted {a/z} gives add
   * {a/x} and remove {a/y}. Unchanged packages are re-applied too.
   */
  private void changePackages(Collection<VirtualFile> deletedFiles,
                              VirtualFile oldVendorDir,
                              VirtualFile vendorDir,
                              VirtualFile oldBinDir,
                              VirtualFile binDir,
                              boolean syncTurnedOn) {
    Set<VirtualFile> filesToRemove = new HashSet<>(getPackages(oldVendorDir, oldBinDir));
    Set<VirtualFile> filesToAdd = new HashSet<>(getPackages(vendorDir, binDir));

    if (deletedFiles != null && !deletedFiles.isEmpty()) {
      List<VirtualFile> deleted = ContainerUtil.filter(filesToAdd, file -> {
        for (VirtualFile deletedFile: deletedFiles) {
          if (VfsUtilCore.isAncestor(deletedFile, file, false)) {
            return true;
          }
        }
        return false;
      });
      deleted.forEach(filesToAdd::remove);
    }
    filesToRemove.removeAll(filesToAdd);

    // Chooses the module from the vendor directory, then the first deleted file, then the config
    // file, and finally the project's primary module.
    com.intellij.openapi.module.Module targetModule = null;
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
    applyLibraries(filesToAdd, filesToRemove, targetModule, deletedFiles, syncTurnedOn);
  }

  /**
   * Packages that are symlinks into project content are not registered as libraries: they go into
   * the remove set and are instead excluded from the module. The excluded set is whatever the
   * include applier reports as registered, plus those symlinks. Both steps run in one task,
   * include paths first.
   */
  private void applyLibraries(@NotNull Set<VirtualFile> packages, @NotNull Set<VirtualFile> removed,
                              @Nullable com.intellij.openapi.module.Module module,
                              @Nullable Collection<VirtualFile> deletedFiles,
                              boolean syncTurnedOn) {
    final ProjectFileIndex fileIndex = ProjectRootManager.getInstance(myProject).getFileIndex();

    final Set<VirtualFile> symlinkedIntoProject = new HashSet<>();
    for (VirtualFile pkg : packages) {
      if (isSymlinkedIntoProject(pkg, fileIndex)) {
        symlinkedIntoProject.add(pkg);
      }
    }

    final Set<VirtualFile> librariesToAdd = new HashSet<>(packages);
    librariesToAdd.removeAll(symlinkedIntoProject);

    final Set<VirtualFile> librariesToRemove = new HashSet<>(removed);
    librariesToRemove.addAll(symlinkedIntoProject);

    // Built on the calling thread, so the vendor and stubs lookups happen before the background
    // task starts.
    IncludePathApplier includeApplier = prepareIncludePathChanges(
      librariesToAdd,
      librariesToRemove,
      deletedFiles,
      PhpBundle.message(syncTurnedOn ? "framework.composer.packages.were.added.0.php.include.paths.popup"
                                  : "framework.composer.packages.were.changed.0.php.include.paths.popup"));
    final String excludedDirsMessage =
      PhpBundle.message(syncTurnedOn ? "framework.composer.packages.were.added.0.excluded.folders.popup"
                                  : "framework.composer.packages.were.changed.0.excluded.folders.popup");
    executeInBackground(() -> {
      final Collection<VirtualFile> registered = includeApplier.apply();
      if (module != null) {
        final Set<VirtualFile> dirsToExclude = new HashSet<>(registered);
        dirsToExclude.addAll(symlinkedIntoProject);

        new ExcludedDirectoriesApplier(module,
                                       dirsToExclude,
                                       removed,
                                       deletedFiles,
                                       excludedDirsMessage).run();
      }
    });
  }

  /**
   * Drops all old packages from include paths, then un-excludes them in the old vendor directory's
   * module. The primary-module fallback applies only in unit test mode; otherwise, when no module
   * is found, excluded folders stay as they were.
   */
  private void removeAllPackagesWithInfo(VirtualFile oldVendorDir, VirtualFile oldBinDir) {
    Collection<VirtualFile> oldPackages = getPackages(oldVendorDir, oldBinDir);
    if (oldPackages.isEmpty()) return;

    final String notificationMessage =
      PhpBundle.message("framework.composer.packages.were.removed.0.php.include.paths.popup");
    changeIncludePaths(Collections.emptyList(), oldPackages, null, notificationMessage);

    com.intellij.openapi.module.Module targetModule = null;
    if (myConfig != null && oldVendorDir != null) {
      ProjectFileIndex fileIndex = ProjectRootManager.getInstance(myProject).getFileIndex();
      targetModule = fileIndex.getModuleForFile(oldVendorDir);
    }
    if (targetModule == null && ApplicationManager.getApplication().isUnitTestMode()) {
      targetModule = ModuleAttachProcessor.getPrimaryModule(myProject);
    }
    if (targetModule != null) {
      changeExcludedFolders(targetModule, Collections.emptyList(), oldPackages, Collections.emptySet(),
                            PhpBundle.message("framework.composer.packages.were.removed.0.excluded.folders.popup"));
    }
  }


  /**
   * Same preparation as applyLibraries, but without the excluded-folder step.
   */
  private void changeIncludePaths(Collection<VirtualFile> filesToAdd,
                                  Collection<VirtualFile> filesToRemove,
                                  @Nullable Collection<VirtualFile> deletedFilesToRemove,
                                  String notificationMessage) {
    IncludePathApplier applier = prepareIncludePathChanges(filesToAdd, filesToRemove, deletedFilesToRemove, notificationMessage);
    executeInBackground(applier::apply);
  }
  /**
   * When packages are being added and the vendor directory holds jetbrains/phpstorm-stubs that is
   * not the configured default stubs path, that directory is kept out of the add set and put into
   * the remove set. Both collections are copied before being changed, so the caller's sets stay
   * untouched. With nothing to add, the check is skipped.
   */
  @NotNull
  private IncludePathApplier prepareIncludePathChanges(Collection<VirtualFile> filesToAdd,
                                                       Collection<VirtualFile> filesToRemove,
                                                       @Nullable Collection<VirtualFile> deletedFilesToRemove,
                                                       String notificationMessage) {
    if (!filesToAdd.isEmpty()) {
      VirtualFile customStubsFile = getStubsFileFromComposer();
      if (customStubsFile != null && !isConfiguredAsCustomStubsForPS(customStubsFile)) {
        filesToAdd = new HashSet<>(ContainerUtil.filter(filesToAdd, file -> !customStubsFile.equals(file)));
        filesToRemove = new HashSet<>(filesToRemove);
        filesToRemove.add(customStubsFile);
      }
    }

    return new IncludePathApplier(myProject, filesToAdd, filesToRemove, deletedFilesToRemove, notificationMessage);
  }

  /**
   * In a headless environment the work runs synchronously on the caller's thread, so its effects
   * are visible as soon as the call returns.
   */
  private void executeInBackground(Runnable runnable) {
    if (ApplicationManager.getApplication().isHeadlessEnvironment()) {
      runnable.run();
    } else {
      myProject.getService(MainComposerLibraryService.class).getPathExecutor().execute(runnable);
    }

  }

  /**
   * Returns false when no default stubs path is set; otherwise compares the file found at that
   * path with the given one.
   */
  private boolean isConfiguredAsCustomStubsForPS(@NotNull VirtualFile stubsFile) {
    final PhpRuntimeConfiguration instance = PhpRuntimeConfiguration.getInstance(myProject);
    String path = instance.getDefaultStubsPath();
    if (StringUtil.isEmpty(path)) {
      return false;
    }
    VirtualFile stubs = LocalFileSystem.getInstance().findFileByPath(path);
    return stubsFile.equals(stubs);
  }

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
   * Example: vendor holding monolog/monolog, composer/, and bin/ as the bin directory yields
   * monolog/monolog and composer. Plain files are skipped at both levels, and a missing vendor
   * directory yields an empty list.
   */
  private static Collection<VirtualFile> getPackages(@Nullable final VirtualFile vendorDir, @Nullable final VirtualFile binDir) {
    Collection<VirtualFile> packages = new ArrayList<>();

    if (vendorDir != null && vendorDir.exists()) {
      // in vendor dir we have a folder for each owner and there are subfolders of packages of this owner (like owner/package)
      // so we have to check all children of first level
      // ignore bin dir child that may be located there
      // but the 'composer' directory itself is treated as a package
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
   * Only symlinks whose canonical target lies in project content count; a symlink with no
   * resolvable target returns false.
   */
  private static boolean isSymlinkedIntoProject(@NotNull VirtualFile pkg, @NotNull ProjectFileIndex fileIndex) {
    if (!pkg.is(VFileProperty.SYMLINK)) {
      return false;
    }

    final VirtualFile target = pkg.getCanonicalFile();
    return target != null && fileIndex.isInContent(target);
  }

  /**
   * Overridable hook; the base version only re-reads the vendor and bin directories.
   */
  protected void reloadMainFiles() {
    // config can be changed in a subclass
    reloadComposerDirs();
  }

  /**
   * Clears all three fields first, so every early return leaves them null; e.g. a deleted config
   * or one naming no vendor directory ends with no vendor or bin directory. The bin path is
   * resolved against the config's parent, not against the vendor directory.
   */
  private void reloadComposerDirs() {
    myVendorRelativePath = null;
    myVendorDir = null;
    myBinDir = null;
    final VirtualFile config = myConfig;
    if (config == null || !config.exists() || config.isDirectory()) {
      return;
    }

    Pair<String, String> vendorAndBinDirs = ComposerConfigUtils.getVendorAndBinDirs(config);
    if (vendorAndBinDirs == null) {
      return;
    }

    @NonNls String vendorRelativePath = vendorAndBinDirs.getFirst();
    if (!StringUtil.isEmpty(vendorRelativePath)) {
      myVendorRelativePath = vendorRelativePath;
      myVendorDir = findVendorDir();
    }

    String binDirRelativePath = vendorAndBinDirs.getSecond();
    if (myVendorDir != null && binDirRelativePath != null) {
      myBinDir = VfsUtil.findRelativeFile(config.getParent(),
                                          binDirRelativePath);
    }
  }

  /**
   * Wraps the exclusion change in an applier and runs it through executeInBackground like the
   * include-path changes.
   */
  private void changeExcludedFolders(com.intellij.openapi.module.Module module,
                                     final Collection<VirtualFile> exclude,
                                     final Collection<VirtualFile> backToProject,
                                     final Collection<VirtualFile> deletedPackages,
                                     String notificationMessage) {
    ExcludedDirectoriesApplier applier = new ExcludedDirectoriesApplier(module, exclude, backToProject, deletedPackages, notificationMessage);
    executeInBackground(applier);
  }

  @Override
  public void dispose() {
    myNotificationService.cancelAllRequests();
  }

  /**
   * Calls reloadComposerDirs directly rather than the reloadMainFiles hook. It passes the current
   * update flag as both old and new, so only a change of vendor or bin directory triggers a reset.
   */
  void configContentChanged() {
    if (myProject == null || myProject.isDisposed()) return;
    VirtualFile oldVendorDir = myVendorDir;
    VirtualFile oldBinDir = myBinDir;

    reloadComposerDirs();
    if (!Objects.equals(oldVendorDir, myVendorDir) ||
        !Objects.equals(oldBinDir, myBinDir)) {
      boolean status = ComposerDataService.getInstance(myProject).isUpdateLibrary();
      resetLibrariesAndExcludedPaths(null, Collections.emptySet(), status, status, oldVendorDir, myVendorDir, oldBinDir, myBinDir);
    }
  }

  /**
   * Handles a directory event under the vendor tree. An invalid config goes through
   * reloadMainFiles, which may replace myConfig, and the vendor directory is resolved lazily from
   * the relative path.
   */
  void resetLibsIfNeeded(VirtualFile file, boolean deleted) {
    if (myProject == null || myProject.isDisposed() || myConfig == null) {
      return;
    }
    if (!myConfig.isValid()) {
      reloadMainFiles();

      if (myConfig == null) {
        return;
      }
    }

    if (myVendorDir == null) {
      if (!StringUtil.isEmpty(myVendorRelativePath)) {
        myVendorDir = VfsUtil.findRelativeFile(myConfig.getParent(), myVendorRelativePath);
      }
      if (myVendorDir == null) {
        return;
      }
    }

    // Only the vendor directory itself, an owner directory (parent is vendor) or a package
    // directory (grandparent is vendor) triggers a reset. For example, deleting vendor/acme/lib
    // matches through the grandparent and passes that directory as deleted, so it is left out of
    // the add set.
    if (!file.isDirectory()) return;

    VirtualFile parent = file.getParent();
    if (parent == null) {
      return;
    }

    if (myVendorDir.equals(parent) ||
        myVendorDir.equals(parent.getParent()) ||
        myVendorDir.equals(file)) {

      // Directories that no longer exist are cleared first, so the reset computes packages against
      // null, which gives an empty package set.
      if (!myVendorDir.exists()) {
        myVendorDir = null;
      }
      if (myBinDir != null && !myBinDir.exists()) {
        myBinDir = null;
      }
      Collection<VirtualFile> deletedFiles = deleted ? Collections.singleton(file) : Collections.emptyList();
      boolean status = ComposerDataService.getInstance(myProject).isUpdateLibrary();
      resetLibrariesAndExcludedPaths(deletedFiles,
                                     Collections.emptySet(),
                                     status, status);
    }
  }

  /**
   * Decides only by position: vendor/composer, or anything whose grandparent is the vendor
   * directory. Unlike getPackages, it does not check for directories or skip the bin directory.
   */
  public boolean isRootToAdd(VirtualFile file) {
    if (file == null || myVendorDir == null) {
      return false;
    }
    VirtualFile parent = file.getParent();
    if (COMPOSER_VENDORS_SUBDIRECTORY_NAME.equals(file.getName()) && myVendorDir.equals(parent)) {
      // the 'composer' directory directly under vendor is a root itself
      return true;
    }
    return parent != null && myVendorDir.equals(parent.getParent());
  }

  /**
   * True only when the library update setting is on and a vendor directory is currently resolved.
   */
  public boolean isUpdatingLibrary() {
    return ComposerDataService.getInstance(myProject).isUpdateLibrary() && myVendorDir != null;
  }

  @ApiStatus.Internal
  public VirtualFile getConfig() {
    return myConfig;
  }

  @ApiStatus.Internal
  public VirtualFile getVendorDir() {
    return myVendorDir;
  }
}
