/*
 * Keeps the PHP include paths and the module excluded folders in step with the package directories
 * under a Composer vendor directory. The config path and the sync flag come from
 * ComposerDataService, composer.json is parsed for vendor-dir and bin-dir, and both are resolved
 * against the config file's directory. Old and new package sets are diffed, and the edits are
 * queued through invokeLater to two Runnable appliers that change the settings and post a
 * notification with settings links. The class listens to the local file system only while a config
 * file is resolved, and reacts to composer.json content changes and to directories created or
 * deleted in or just under the vendor directory.
 */
package com.jetbrains.php.composer.lib;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ModifiableRootModel;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.OrderRootType;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.roots.libraries.Library;
import com.intellij.openapi.roots.libraries.LibraryUtil;
import com.intellij.openapi.startup.StartupManager;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileCopyEvent;
import com.intellij.openapi.vfs.VirtualFileEvent;
import com.intellij.openapi.vfs.VirtualFileListener;
import com.intellij.openapi.vfs.VirtualFileMoveEvent;
import com.intellij.openapi.vfs.VirtualFilePropertyEvent;
import com.intellij.util.containers.HashSet;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.ComposerConfigListener;
import com.jetbrains.php.composer.ComposerConfigUtils;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.ComposerUtils;
import com.jetbrains.php.config.PhpProjectConfigurable;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.phar.PharLibraryManager;
import com.jetbrains.php.ui.PhpUiUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.event.HyperlinkEvent;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One instance per project; myConfig, myVendorRelativePath, myVendorDir and myBinDir are shared
 * state that reloadMainFiles and reloadComposerDirs rebuild and that the file-event handlers read
 * and sometimes update.
 */
public class ComposerLibraryManager implements ProjectComponent, ComposerConfigListener, VirtualFileListener {
  private static final Logger LOG = Logger.getInstance("#" + ComposerLibraryManager.class.getName());

  /**
   * Name of the older project library whose roots readOldLibraries collects when the project
   * opens.
   */
  private static final String COMPOSER_VENDORS_LIBRARY_NAME =
    PhpBundle.message("framework.composer.vendors.library.name");

  /**
   * getPackages treats a vendor child with this name as a single package instead of a group of
   * package directories.
   */
  @NonNls private static final String COMPOSER_VENDORS_SUBDIRECTORY_NAME = "composer";
  @NonNls private static final String VENDOR_DIR_ELEMENT_NAME = "vendor-dir";
  @NonNls private static final String BIN_DIR_ELEMENT_NAME = "bin-dir";
  @NonNls private static final String DEFAULT_BIN_DIR_NAME = "bin";

  /**
   * Hyperlink descriptions placed into notification messages; notifyWithPopupAndLinks dispatches
   * on these exact strings.
   */
  @NonNls private static final String INCLUDE_PATHS_DESCRIPTION = "#includePaths";
  @NonNls private static final String EXCLUDED_FOLDERS_DESCRIPTION = "#excludedFolders";

  private Project myProject;
  /**
   * Resolved composer.json, or null when the configured path is empty or not found; the file
   * listener is registered exactly while this is non-null, since reloadLibraries adds or removes
   * it on each null transition.
   */
  private VirtualFile myConfig;
  /**
   * The vendor-dir value as written, relative to the config file's directory; kept even when that
   * directory does not exist yet, so refreshVendorDir and resetLibsIfNeeded can resolve it later.
   */
  private String myVendorRelativePath;
  /**
   * Null until the vendor directory exists; resetLibsIfNeeded clears it again when the directory
   * is deleted.
   */
  private VirtualFile myVendorDir;
  /**
   * Resolved only when the vendor directory was found, so it stays null whenever myVendorDir is
   * null after a reload.
   */
  private VirtualFile myBinDir;

  public static ComposerLibraryManager getInstance(Project project) {
    return ServiceManager.getService(project, ComposerLibraryManager.class);
  }

  /**
   * Registering as a config listener is how configPathOrLibraryStatusChanged gets called.
   */
  private ComposerLibraryManager(@NotNull Project project) {
    myProject = project;
    final ComposerDataService service = ComposerDataService.getInstance(project);
    service.addConfigListener(this);
  }

  @NotNull
  @Override
  public String getComponentName() {
    return "ComposerLibraryManager";
  }

  @Override
  public void initComponent() {

  }

  @Override
  public void disposeComponent() {
    // The listener was added only while myConfig was set, so it is removed under the same
    // condition.
    if (myConfig != null) {
      LocalFileSystem.getInstance().removeVirtualFileListener(this);
    }
    // The null project makes reloadLibraries, resetLibsIfNeeded, configContentChanged and the
    // startup runnable return early after disposal.
    myProject = null;
  }

  @Override
  public void projectOpened() {
    // The default project is skipped, and the work waits until the project is initialized so that
    // modules and libraries can be read.
    if (myProject != null && !myProject.isDefault()) {
      StartupManager.getInstance(myProject).runWhenProjectIsInitialized(new Runnable() {
        @Override
        public void run() {
          // The project may have been disposed between scheduling and running this.
          if (myProject == null) {
            return;
          }
          final Set<VirtualFile> packages = readOldLibraries(myProject);
          final ComposerDataService dataService = ComposerDataService.getInstance(myProject);
          // The same flag is passed as old and new status, so with sync on the old library roots
          // go to addOldPackages and the current packages are diffed; with sync off nothing is
          // changed. mainFilesChanged forces the reset even when no directory changed.
          reloadLibraries(true, packages, dataService.isUpdateLibrary(), dataService.isUpdateLibrary());
        }
      });
    }
  }

  @Override
  public void projectClosed() {

  }

  @Override
  public void configPathOrLibraryStatusChanged(boolean oldUpdateLibStatus, boolean newUpdateLibStatus) {
    // No old packages here, so a reset happens only if the directories or the sync flag changed.
    reloadLibraries(false, Collections.<VirtualFile>emptySet(), oldUpdateLibStatus, newUpdateLibStatus);
  }

  @Nullable
  public VirtualFile refreshVendorDir() {
    // Tries again only when the vendor path is known but its directory did not exist at the last
    // reload, for example before the first composer install.
    if (myVendorDir == null && myConfig != null && myVendorRelativePath != null) {
      VirtualFile vendorDir = findVendorDir();
      if (vendorDir != null) {
        // With myVendorDir still null, resetLibsIfNeeded resolves it from the relative path and,
        // since the file is the vendor directory itself, resets from the current packages.
        resetLibsIfNeeded(vendorDir, false);
      }
    }
    return myVendorDir;
  }

  @Nullable
  private VirtualFile findVendorDir() {
    if (myConfig == null || myVendorRelativePath == null) return null;
    VirtualFile parent = myConfig.getParent();
    if (parent != null) {
      // java.io.File joins the relative path so values such as "../lib" resolve from the config
      // directory; the refreshing lookup lets a directory that was just created on disk be found.
      File file = new File(parent.getPath());
      file = new File(file, myVendorRelativePath);
      return LocalFileSystem.getInstance().refreshAndFindFileByIoFile(file);
    }
    return null;
  }

  @Nullable
  private static Pair<String, String> getVendorAndBinDirs(VirtualFile composerJson) {
    JsonElement json = null;
    try {
      json = ComposerConfigUtils.parseJson(composerJson);
    }
    catch (IOException e) {
      LOG.warn(e);
      return null;
    }
    catch (JsonParseException ignored) {
      // invalid json, work under default settings
    }
    String vendor = "vendor";
    String bin = null;
    if (json instanceof JsonObject) {
      try {
        JsonElement config = ((JsonObject)json).get("config");
        if (config instanceof JsonObject) {
          JsonElement vendorDirSettings = ((JsonObject)config).get(VENDOR_DIR_ELEMENT_NAME);
          // A vendor-dir that is not a primitive, for example an object, is ignored and "vendor"
          // is kept.
          if (vendorDirSettings instanceof JsonPrimitive) {
            vendor = vendorDirSettings.getAsString();
          }
          JsonElement binDirSettings = ((JsonObject)config).get(BIN_DIR_ELEMENT_NAME);
          if (binDirSettings != null && binDirSettings instanceof JsonPrimitive) {
            bin = binDirSettings.getAsString();
          }
        }
      }
      catch (JsonParseException ignored) {
      }
    }
    // With vendor-dir "lib/vendor" and no bin-dir the result is ("lib/vendor", "lib/vendor/bin");
    // both paths are relative to the config file's directory, not to each other.
    if (bin == null) {
      bin = vendor + '/' + DEFAULT_BIN_DIR_NAME; // composer default
    }
    return Pair.create(vendor, bin);
  }

  /**
   * Rereads the config and directories, rewires the file listener, and resets include paths and
   * excluded folders only if something relevant differs from before the reload.
   */
  private void reloadLibraries(boolean mainFilesChanged,
                               @NotNull final Set<VirtualFile> oldPackagesToAdd,
                               boolean oldUpdateLibStatus,
                               boolean newUpdateLibStatus) {
    if (myProject == null || myProject.isDisposed()) {
      return;
    }
    ApplicationManager.getApplication().assertReadAccessAllowed();
    // The old values are captured before reloadMainFiles overwrites the fields, so the new
    // directories can be diffed against them.
    VirtualFile oldConfig = myConfig;
    VirtualFile oldVendorDir = myVendorDir;
    VirtualFile oldBinDir = myBinDir;
    reloadMainFiles();
    // The listener is added or removed only on a null transition, so it is never registered twice.
    if (oldConfig != null && myConfig == null) {
      LocalFileSystem.getInstance().removeVirtualFileListener(this);
    }
    else if (oldConfig == null && myConfig != null) {
      LocalFileSystem.getInstance().addVirtualFileListener(this);
    }
    if (mainFilesChanged ||
        changed(oldVendorDir, myVendorDir) ||
        changed(oldBinDir, myBinDir) ||
        oldUpdateLibStatus != newUpdateLibStatus ||
        !oldPackagesToAdd.isEmpty()) {
      resetLibrariesAndExcludedPaths(null, oldPackagesToAdd, oldUpdateLibStatus, newUpdateLibStatus,
                                     oldVendorDir, myVendorDir,
                                     oldBinDir, myBinDir);
    }
  }

  /**
   * Used for file events, where directories and the sync flag are unchanged; old and new sets are
   * therefore the same, and only deletedPackageFiles and newly listed children make a difference.
   */
  private void resetLibrariesAndExcludedPaths(@Nullable final Collection<VirtualFile> deletedPackageFiles) {
    final boolean status = ComposerDataService.getInstance(myProject).isUpdateLibrary();
    resetLibrariesAndExcludedPaths(deletedPackageFiles, Collections.<VirtualFile>emptySet(), status, status, myVendorDir, myVendorDir, myBinDir, myBinDir);
  }

  /**
   * Sync turned off removes every old package; sync on before and after adds the old library roots
   * and then diffs; sync just turned on diffs with the "added" messages. When sync is off before
   * and after, nothing is changed.
   */
  private void resetLibrariesAndExcludedPaths(@Nullable final Collection<VirtualFile> deletedPackageFiles,
                                              @NotNull final Set<VirtualFile> oldPackagesToAdd,
                                              boolean oldUpdateLibStatus,
                                              boolean newUpdateLibStatus,
                                              VirtualFile oldVendorDir,
                                              VirtualFile vendorDir,
                                              VirtualFile oldBinDir,
                                              VirtualFile binDir) {
    if (oldUpdateLibStatus && !newUpdateLibStatus) {
      removeAllPackagesWithInfo(oldVendorDir, oldBinDir);
    }
    else if (oldUpdateLibStatus) {
      addOldPackages(oldPackagesToAdd);
      changePackages(deletedPackageFiles, oldVendorDir, vendorDir, oldBinDir, binDir, false);
    }
    else if (newUpdateLibStatus) {
      changePackages(deletedPackageFiles, oldVendorDir, vendorDir, oldBinDir, binDir, true);
    }
  }

  private void addOldPackages(@NotNull final Set<VirtualFile> add) {
    if (add.isEmpty()) {
      return;
    }
    // A null message stops IncludePathApplier from notifying, because this method posts its own
    // notification right away, before the queued change has run.
    changeIncludePaths(add, Collections.<VirtualFile>emptySet(), null, null);
    // Every link in this message opens the PHP project settings, whatever its description.
    final NotificationListener listener = new NotificationListener() {
      @Override
      public void hyperlinkUpdate(@NotNull Notification notification, @NotNull HyperlinkEvent event) {
        PhpUiUtil.editConfigurable(myProject, new PhpProjectConfigurable(myProject));
      }
    };
    final Notification infoNotification = new Notification(
      ComposerUtils.COMPOSER_GROUP_DISPLAY_ID, PhpBundle.message("framework.composer"),
      PhpBundle.message("framework.composer.packages.were.moved.to.0.php.include.paths.popup", INCLUDE_PATHS_DESCRIPTION),
      NotificationType.INFORMATION, listener
    );
    Notifications.Bus.notify(infoNotification, myProject);
  }

  /**
   * Diffs the packages under the old and new directories into additions and removals. Example: old
   * vendor holds a/x and a/y, new holds a/x and b/z, no deletions: add {a/x, b/z}, remove {a/y}.
   */
  private void changePackages(@Nullable final Collection<VirtualFile> deletedPackageFiles,
                              VirtualFile oldVendorDir,
                              VirtualFile vendorDir,
                              VirtualFile oldBinDir,
                              VirtualFile binDir,
                              boolean syncTurnedOn) {
    final Set<VirtualFile> filesToAdd = new HashSet<VirtualFile>();
    final Set<VirtualFile> filesToRemove = new HashSet<VirtualFile>();
    filesToRemove.addAll(getPackages(oldVendorDir, oldBinDir));
    filesToAdd.addAll(getPackages(vendorDir, binDir));
    // Packages reported as deleted are kept out of the additions, so the subtraction below leaves
    // them among the removals.
    if (deletedPackageFiles != null && !deletedPackageFiles.isEmpty()) {
      filesToAdd.removeAll(deletedPackageFiles);
    }
    // Packages present in both sets are dropped from the removals; the include-path applier then
    // skips the ones already on the path.
    filesToRemove.removeAll(filesToAdd);
    String
      includePathsNotificationMessage = syncTurnedOn ? PhpBundle.message("framework.composer.packages.were.added.0.php.include.paths.popup", INCLUDE_PATHS_DESCRIPTION)
                                                     : PhpBundle.message("framework.composer.packages.were.changed.0.php.include.paths.popup", INCLUDE_PATHS_DESCRIPTION);
    // A copy is passed because IncludePathApplier removes entries from its add collection, while
    // filesToAdd is still needed intact for the excluded folders below.
    changeIncludePaths(new HashSet<VirtualFile>(filesToAdd), filesToRemove, deletedPackageFiles, includePathsNotificationMessage);


    // The module to edit is looked up in this order: the vendor directory's module, the first
    // deleted package's module, the config file's module, and finally the only module if the
    // project has exactly one.
    Module targetModule = null;
    final ProjectFileIndex fileIndex = ProjectRootManager.getInstance(myProject).getFileIndex();
    if (myConfig != null && vendorDir != null) {
      targetModule = fileIndex.getModuleForFile(vendorDir);
    }
    if (targetModule == null && myConfig != null && deletedPackageFiles != null && !deletedPackageFiles.isEmpty()) {
      targetModule = fileIndex.getModuleForFile(deletedPackageFiles.iterator().next());
    }
    if (targetModule == null && myConfig != null) {
      targetModule = fileIndex.getModuleForFile(myConfig);
    }
    if (targetModule == null) {
      Module[] modules = ModuleManager.getInstance(myProject).getModules();
      if (modules.length == 1) {
        targetModule = modules[0];
      }
    }
    if (targetModule != null) {
      String notificationMessage = syncTurnedOn ? PhpBundle.message("framework.composer.packages.were.added.0.excluded.folders.popup", EXCLUDED_FOLDERS_DESCRIPTION)
                                                : PhpBundle.message("framework.composer.packages.were.changed.0.excluded.folders.popup", EXCLUDED_FOLDERS_DESCRIPTION);
      // New packages become excluded folders, and removed or deleted ones are taken back out of
      // the exclusions.
      changeExcludedFolders(targetModule, filesToAdd, filesToRemove, deletedPackageFiles, notificationMessage);
    }
  }

  /**
   * Used when sync is turned off: every package under the old directories leaves the include
   * paths, and the old vendor directory's module drops their exclusions.
   */
  private void removeAllPackagesWithInfo(VirtualFile oldVendorDir, VirtualFile oldBinDir) {
    Collection<VirtualFile> oldPackages = getPackages(oldVendorDir, oldBinDir);
    if (oldPackages.isEmpty()) {
      return;
    }
    String notificationMessage = PhpBundle.message("framework.composer.packages.were.removed.0.php.include.paths.popup", INCLUDE_PATHS_DESCRIPTION);
    changeIncludePaths(Collections.<VirtualFile>emptyList(), oldPackages, null, notificationMessage);
    Module oldVendorModule = null;
    if (myConfig != null && oldVendorDir != null) {
      oldVendorModule = ProjectRootManager.getInstance(myProject).getFileIndex().getModuleForFile(oldVendorDir);
    }
    if (oldVendorModule != null) {
      // No deleted packages are passed, so only the exclusions matching oldPackages are removed.
      changeExcludedFolders(oldVendorModule, Collections.<VirtualFile>emptyList(), oldPackages, Collections.<VirtualFile>emptySet(),
                            PhpBundle.message("framework.composer.packages.were.removed.0.excluded.folders.popup", EXCLUDED_FOLDERS_DESCRIPTION));
    }
  }

  /**
   * Posts an information notification whose links are told apart by their description: one opens
   * the PHP settings, the other the Directories settings page.
   */
  private static void notifyWithPopupAndLinks(final String content, final Project project) {
    final NotificationListener listener = new NotificationListener() {
      @Override
      public void hyperlinkUpdate(@NotNull Notification notification, @NotNull HyperlinkEvent event) {
        final String description = event.getDescription();
        if (INCLUDE_PATHS_DESCRIPTION.equals(description)) {
          PhpUiUtil.editConfigurable(project, new PhpProjectConfigurable(project));
        }
        else if (EXCLUDED_FOLDERS_DESCRIPTION.equals(description)) {
          ShowSettingsUtil.getInstance().showSettingsDialog(project, "Directories");
        }
        else {
          // Only the two descriptions defined in this class are expected in these messages.
          throw new IllegalStateException("Unexpected description " + description);
        }
      }
    };
    final Notification infoNotification = new Notification(
      ComposerUtils.COMPOSER_GROUP_DISPLAY_ID, PhpBundle.message("framework.composer"), content,
      NotificationType.INFORMATION, listener
    );
    Notifications.Bus.notify(infoNotification, project);
  }

  /**
   * Runs later on the event thread in a non-modal state, so the caller must not change these
   * collections after passing them.
   */
  private void changeIncludePaths(@NotNull Collection<VirtualFile> filesToAdd,
                                  @NotNull Collection<VirtualFile> filesToRemove,
                                  @Nullable final Collection<VirtualFile> deletedFilesToRemove,
                                  final String notificationMessage) {
    ApplicationManager.getApplication().invokeLater(new IncludePathApplier(filesToAdd, filesToRemove, deletedFilesToRemove, myProject, notificationMessage),
                                                    ModalityState.NON_MODAL);
  }

  /**
   * Applies an include-path diff to PhpProjectConfigurationFacade, keeps the order of existing
   * entries, and notifies only when the list changed.
   */
  private static class IncludePathApplier implements Runnable {
    private final Collection<VirtualFile> myFilesToAdd;
    private final Collection<VirtualFile> myFilesToRemove;
    @Nullable private final Collection<VirtualFile> myDeletedFilesToRemove;
    private final Project myProject;
    private final String myNotificationMessage;

    private IncludePathApplier(Collection<VirtualFile> filesToAdd,
                               Collection<VirtualFile> filesToRemove,
                               @Nullable final Collection<VirtualFile> deletedFilesToRemove, Project project,
                               String notificationMessage) {
      myFilesToAdd = filesToAdd;
      myFilesToRemove = filesToRemove;
      myDeletedFilesToRemove = deletedFilesToRemove;
      myProject = project;
      myNotificationMessage = notificationMessage;
    }

    @Override
    public void run() {
      if (myProject.isDisposed()) {
        return;
      }
      final PhpProjectConfigurationFacade facade = PhpProjectConfigurationFacade.getInstance(myProject);
      List<String> paths = facade.getIncludePath();
      LocalFileSystem fs = LocalFileSystem.getInstance();

      final List<String> newPaths = new ArrayList<String>();
      boolean changed = false;
      // Each existing path is either dropped or copied to newPaths in its original position.
      outer:
      for (String path : paths) {
        final VirtualFile file = fs.findFileByPath(path);
        // A path that still resolves is dropped when its file is in the removal set.
        if (file != null && myFilesToRemove.contains(file)) {
          changed = true;
          continue;
        }
        else if (file == null && myDeletedFilesToRemove != null && !myDeletedFilesToRemove.isEmpty()) {
          for (VirtualFile deletedFileToRemove : myDeletedFilesToRemove) {
            if (deletedFileToRemove.getPath().equals(path)) {
              changed = true;
              continue outer;
            }
          }
        }
        // A file already on the path is taken out of the additions, so it is not appended a second
        // time.
        if (file != null) {
          myFilesToAdd.remove(file);
        }
        newPaths.add(path);
      }
      // Additions not found among the existing paths are appended at the end.
      if (!myFilesToAdd.isEmpty()) {
        changed = true;
        for (VirtualFile file : myFilesToAdd) {
          newPaths.add(file.getPath());
        }
      }

      // The facade is written, and the notification posted, only when at least one path was added
      // or dropped.
      if (changed) {
        facade.setIncludePath(newPaths);
        if (myNotificationMessage != null) {
          notifyWithPopupAndLinks(myNotificationMessage, myProject);
        }
      }
    }
  }

  /**
   * Lists package directories as vendor/<group>/<name>, plus vendor/composer as a whole. Example:
   * vendor holding composer/, bin/ (the bin dir), acme/lib/ and acme/README gives [composer,
   * acme/lib]; plain files and the bin directory are skipped, though a bin directory deeper down
   * is not.
   */
  private static Collection<VirtualFile> getPackages(@Nullable VirtualFile vendorDir, @Nullable VirtualFile binDir) {
    final Collection<VirtualFile> packages = new ArrayList<VirtualFile>();
    if (vendorDir != null) {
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
   * myConfig is cleared first, so an empty or unresolvable path leaves it null.
   */
  private void reloadMainFiles() {
    myConfig = null;
    final String configPath = ComposerDataService.getInstance(myProject).getConfigPath();
    if (!StringUtil.isEmpty(configPath)) {
      myConfig = LocalFileSystem.getInstance().refreshAndFindFileByPath(configPath);
    }
    reloadComposerDirs();
  }

  /**
   * All three fields are cleared before parsing, so any early return leaves them null and no stale
   * directory survives.
   */
  private void reloadComposerDirs() {
    myVendorRelativePath = null;
    myVendorDir = null;
    myBinDir = null;
    if (myConfig == null || !myConfig.exists() || myConfig.isDirectory()) return;
    Pair<String, String> dirs = getVendorAndBinDirs(myConfig);
    if (dirs == null) {
      return;
    }

    String vendorRelativePath = dirs.getFirst();
    if (!StringUtil.isEmpty(vendorRelativePath)) {
      myVendorRelativePath = vendorRelativePath;
      // This may return null when the directory does not exist yet, while the relative path is
      // still kept for later.
      myVendorDir = findVendorDir();
    }
    String binDirRelativePath = dirs.getSecond();
    // The bin path is resolved from the config file's directory, matching the prefix added in
    // getVendorAndBinDirs.
    if (myVendorDir != null && binDirRelativePath != null) {
      myBinDir = VfsUtil.findRelativeFile(myConfig.getParent(), binDirRelativePath);
    }
  }

  /**
   * Queued like changeIncludePaths, so the module roots change after the current call has
   * returned.
   */
  private static void changeExcludedFolders(final Module module,
                                            final Collection<VirtualFile> exclude,
                                            final Collection<VirtualFile> backToProject,
                                            final Collection<VirtualFile> deletedPackages,
                                            final String notificationMessage) {
    ApplicationManager.getApplication().invokeLater(
      new ExcludedDirectoriesApplier(module, exclude, backToProject, deletedPackages, notificationMessage), ModalityState.NON_MODAL);
  }

  /**
   * Edits a module's content entries through a modifiable model, adding exclusions, removing them,
   * and committing only when something changed.
   */
  private static class ExcludedDirectoriesApplier implements Runnable {
    private final Module myModule;
    private final Collection<VirtualFile> myExclude;
    private final Collection<VirtualFile> myBackToProject;
    private final Collection<VirtualFile> myDeletedPackages;
    private final String myNotificationMessage;

    private ExcludedDirectoriesApplier(Module module,
                                       Collection<VirtualFile> exclude,
                                       Collection<VirtualFile> project,
                                       Collection<VirtualFile> packages,
                                       String message) {
      myModule = module;
      myExclude = exclude;
      myBackToProject = project;
      myDeletedPackages = packages;
      myNotificationMessage = message;
    }

    @Override
    public void run() {
      if (myModule.isDisposed()) {
        return;
      }
      // The modifiable model is either committed or disposed on every path through this method.
      final ModifiableRootModel model = ModuleRootManager.getInstance(myModule).getModifiableModel();
      ContentEntry[] contentEntries = model.getContentEntries();
      // A module with no content entries has nowhere to hold exclusions.
      if (contentEntries.length == 0) {
        model.dispose();
        return;
      }
      boolean changed = false;
      ProjectFileIndex index = ProjectRootManager.getInstance(myModule.getProject()).getFileIndex();
      // Only files that belong to this module are excluded. Each goes to the first content entry
      // whose root contains it and that does not already exclude it, and the search stops there.
      for (VirtualFile file : myExclude) {
        if (myModule.equals(index.getModuleForFile(file))) {
          String fileUrl = file.getUrl();
          String filePath = VfsUtilCore.urlToPath(fileUrl);
          for (ContentEntry entry : contentEntries) {
            String rootPath = VfsUtilCore.urlToPath(entry.getUrl());
            // With strict set to false, a file equal to the content root also counts as contained.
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
                entry.addExcludeFolder(fileUrl);
                changed = true;
                break;
              }
            }
          }
        }
      }

      // Removal is tried on every content entry, because the entry that holds the exclusion is not
      // tracked.
      for (VirtualFile file : myBackToProject) {
        for (ContentEntry entry : contentEntries) {
          if (entry.removeExcludeFolder(file.getUrl())) {
            changed = true;
          }
        }
      }

      // Deleted packages are matched by URL, which does not depend on the directory still
      // existing.
      if (myDeletedPackages != null && !myDeletedPackages.isEmpty()) {
        for (VirtualFile file : myDeletedPackages) {
          for (ContentEntry entry : contentEntries) {
            if (entry.removeExcludeFolder(file.getUrl())) {
              changed = true;
            }
          }
        }
      }

      if (changed) {
        // Committing the root model must happen inside a write action.
        ApplicationManager.getApplication().runWriteAction(new Runnable() {
          @Override
          public void run() {
            model.commit();
            if (myNotificationMessage != null) {
              notifyWithPopupAndLinks(myNotificationMessage, myModule.getProject());
            }
          }
        });
      }
      else {
        // An unchanged model is disposed instead of committed.
        model.dispose();
      }
    }
  }

  @Override
  public void contentsChanged(@NotNull VirtualFileEvent e) {
    // Only edits to the resolved composer.json matter here; changes to other files are ignored.
    if (myConfig != null && myConfig.equals(e.getFile())) {
      configContentChanged();
    }
  }

  /**
   * Rereads only vendor-dir and bin-dir, because the config path itself has not changed, and
   * resets with the current sync flag as both old and new status.
   */
  private void configContentChanged() {
    if (myProject == null || myProject.isDisposed()) {
      return;
    }

    final VirtualFile oldVendorDir = myVendorDir;
    final VirtualFile oldBinDir = myBinDir;
    reloadComposerDirs();
    if (changed(oldVendorDir, myVendorDir) ||
        changed(oldBinDir, myBinDir)) {
      final boolean status = ComposerDataService.getInstance(myProject).isUpdateLibrary();
      resetLibrariesAndExcludedPaths(null, Collections.<VirtualFile>emptySet(), status, status, oldVendorDir, myVendorDir, oldBinDir, myBinDir);
    }
  }

  /**
   * Null-safe comparison: null to null is false, null to a directory is true, and a directory to
   * null is true.
   */
  private static boolean changed(VirtualFile dir, VirtualFile newDir) {
    if (dir == null) {
      return newDir != null;
    }
    else {
      return !dir.equals(newDir);
    }
  }

  @Override
  public void propertyChanged(@NotNull VirtualFilePropertyEvent e) {

  }

  @Override
  public void fileCreated(@NotNull VirtualFileEvent e) {
    // Creation of a vendor directory, a package group or a package is handled the same way as a
    // deletion, but with nothing marked deleted.
    resetLibsIfNeeded(e.getFile(), false);
  }

  /**
   * Decides how a created or deleted directory relates to the vendor directory and resets with the
   * packages it removed; files in any other place are ignored.
   */
  private void resetLibsIfNeeded(VirtualFile file, boolean deleted) {
    if (myProject == null || myProject.isDisposed() || myConfig == null) return;
    // The vendor directory is resolved lazily, so the first directory created after composer
    // install can trigger a reset.
    if (myVendorDir == null) {
      if (!StringUtil.isEmpty(myVendorRelativePath)) {
        myVendorDir = VfsUtil.findRelativeFile(myConfig.getParent(), myVendorRelativePath);
      }
      if (myVendorDir == null) return;
    }

    // Plain files, for example composer.json or files inside packages, never trigger a reset.
    if (!file.isDirectory()) return;
    VirtualFile parent = file.getParent();
    if (parent == null) return;

    // A direct child of vendor is a package group. When it is deleted, its children are the
    // removed packages, or the directory itself if it is the composer one, which matches the
    // layout getPackages uses.
    if (myVendorDir.equals(parent)) {
      Collection<VirtualFile> packages;
      if (!deleted) {
        // On creation nothing is deleted, and the new children are picked up when changePackages
        // rereads vendor.
        packages = Collections.emptyList();
      }
      else {
        if (file.isDirectory() && file.getName().equals(COMPOSER_VENDORS_SUBDIRECTORY_NAME)) {
          packages = Collections.singleton(file);
        }
        else {
          packages = Arrays.asList(file.getChildren());
        }
      }
      resetLibrariesAndExcludedPaths(packages);
    }
    else if (myVendorDir.equals(parent.getParent())) {
      resetLibrariesAndExcludedPaths(deleted ? Collections.singleton(file) : Collections.<VirtualFile>emptyList());
    }
    else if (myVendorDir.equals(file)) {
      Collection<VirtualFile> packages = deleted ? getPackages(file, myBinDir) : Collections.<VirtualFile>emptyList();
      resetLibrariesAndExcludedPaths(packages);
      if (deleted) {
        myVendorDir = null;
      }
    }
  }

  @Override
  public void fileDeleted(@NotNull VirtualFileEvent e) {
    resetLibsIfNeeded(e.getFile(), true);
  }

  @Override
  public void fileMoved(@NotNull VirtualFileMoveEvent e) {

  }

  @Override
  public void fileCopied(@NotNull VirtualFileCopyEvent event) {

  }

  @Override
  public void beforePropertyChange(@NotNull VirtualFilePropertyEvent e) {

  }

  @Override
  public void beforeContentsChange(@NotNull VirtualFileEvent e) {

  }

  @Override
  public void beforeFileDeletion(@NotNull VirtualFileEvent e) {

  }

  @Override
  public void beforeFileMovement(@NotNull VirtualFileMoveEvent e) {

  }

  /**
   * Gathers the source and class roots of the named library from every module into one set, and
   * for each module that has the library calls PharLibraryManager.resetLibraries with a shared
   * ChangesToApply.
   */
  private static Set<VirtualFile> readOldLibraries(@NotNull final Project project) {
    final PharLibraryManager.ChangesToApply changesToApply = new PharLibraryManager.ChangesToApply();
    final Set<VirtualFile> packages = new HashSet<VirtualFile>();
    for (Module module : ModuleManager.getInstance(project).getModules()) {
      final Library library = LibraryUtil.findLibrary(module, COMPOSER_VENDORS_LIBRARY_NAME);
      if (library != null) {
        VirtualFile[] sources = library.getFiles(OrderRootType.SOURCES);
        VirtualFile[] classes = library.getFiles(OrderRootType.CLASSES);
        packages.addAll(Arrays.asList(sources));
        packages.addAll(Arrays.asList(classes));
        final PharLibraryManager libraryManager = PharLibraryManager.getInstance(project);
        libraryManager.resetLibraries(module, changesToApply, COMPOSER_VENDORS_LIBRARY_NAME);
      }
    }
    return packages;
  }
}
