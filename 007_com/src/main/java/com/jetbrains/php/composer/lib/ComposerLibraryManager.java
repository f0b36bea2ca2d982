/*
 * Keeps the project's PHP include paths and one module's excluded folders matching the package
 * directories found under the Composer vendor directory. The component reacts to four triggers:
 * the initialized project, config path or sync-flag changes reported by ComposerDataService, edits
 * to the config file, and directories being created or deleted. On each trigger it re-reads the
 * config location and the vendor and bin directories into shared fields. It then hands the old and
 * new values to resetLibrariesAndExcludedPaths, which chooses what to do from the old and new
 * update-library flags. The edits themselves are done by two Runnable appliers posted to the event
 * thread, and each shows a notification with settings links when it changes something.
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
import com.intellij.openapi.application.Application;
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
import com.intellij.openapi.util.Condition;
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
import com.intellij.util.containers.ContainerUtil;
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
 * Looked up as a project service through getInstance. The constructor subscribes to config changes
 * at once, but file-system events are only listened to while reloadLibraries has found a config
 * file.
 */
public class ComposerLibraryManager implements ProjectComponent, ComposerConfigListener, VirtualFileListener {
  private static final Logger LOG = Logger.getInstance("#" + ComposerLibraryManager.class.getName());

  /**
   * Used only by readOldLibraries, to find the library of this name in each module and migrate its
   * roots.
   */
  private static final String COMPOSER_VENDORS_LIBRARY_NAME = PhpBundle.message("framework.composer.vendors.library.name");

  /**
   * A vendor child with this name counts as one package itself, instead of being scanned for
   * package subdirectories like the other vendor children.
   */
  @NonNls private static final String COMPOSER_VENDORS_SUBDIRECTORY_NAME = "composer";

  /**
   * Keys read from the "config" object of the Composer JSON; when bin-dir is absent,
   * getVendorAndBinDirs builds the bin path as the vendor path plus "/" and DEFAULT_BIN_DIR_NAME.
   */
  @NonNls private static final String VENDOR_DIR_ELEMENT_NAME = "vendor-dir";
  @NonNls private static final String BIN_DIR_ELEMENT_NAME = "bin-dir";
  @NonNls private static final String DEFAULT_BIN_DIR_NAME = "bin";

  /**
   * Hyperlink descriptions placed into notification texts; notifyWithPopupAndLinks opens the PHP
   * settings for the first, the Directories settings for the second, and throws for any other
   * description.
   */
  @NonNls private static final String INCLUDE_PATHS_DESCRIPTION = "#includePaths";
  @NonNls private static final String EXCLUDED_FOLDERS_DESCRIPTION = "#excludedFolders";

  /**
   * Set to null in disposeComponent, so callbacks and deferred work check it for null before use.
   */
  private Project myProject;

  /**
   * The file-system listener is added in reloadLibraries when this goes from null to a file, and
   * removed when it goes back to null, so it is never registered twice.
   */
  private VirtualFile myConfig;
  /**
   * Taken from the config file and resolved against the config file's parent directory; it is kept
   * even when the directory does not exist yet, so resetLibsIfNeeded and refreshVendorDir can
   * resolve it later.
   */
  private String myVendorRelativePath;

  /**
   * Null while the vendor directory cannot be found; myBinDir is looked up only after the vendor
   * directory has been found.
   */
  private VirtualFile myVendorDir;
  private VirtualFile myBinDir;

  public static ComposerLibraryManager getInstance(Project project) {
    return ServiceManager.getService(project, ComposerLibraryManager.class);
  }

  /**
   * The listener is registered during construction, so later changes to the config path or sync
   * flag reach configPathOrLibraryStatusChanged.
   */
  private ComposerLibraryManager(@NotNull Project project) {
    myProject = project;
    ComposerDataService service = ComposerDataService.getInstance(project);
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
    myProject = null;
  }

  @Override
  public void projectOpened() {
    // The default project holds no Composer setup, so nothing is scheduled for it.
    if (myProject == null || myProject.isDefault()) return;

    // The deferred work reads every module's libraries, so it waits until the project is
    // initialized, and it checks again for disposal when it runs.
    StartupManager.getInstance(myProject).runWhenProjectIsInitialized(new Runnable() {
      @Override
      public void run() {
        if (myProject == null) return;

        // Migration step: the roots of the old Composer library are collected and the library is
        // reset, and the collected roots are handed on as packages to add to the include paths.
        final Set<VirtualFile> packages = readOldLibraries(myProject);

        ComposerDataService dataService = ComposerDataService.getInstance(myProject);
        // obligatory is true, so a reset runs even when nothing changed. With the flag on and
        // myVendorDir still null from construction, the old package set is empty, so every package
        // found under the vendor directory is added.
        reloadLibraries(true, packages, dataService.isUpdateLibrary(), dataService.isUpdateLibrary());
      }
    });
  }

  @Override
  public void projectClosed() {
  }

  @Override
  public void configPathOrLibraryStatusChanged(boolean updateLibraryOld, boolean updateLibraryNew) {
    // No packages need migrating here; a reset runs only if the directories or the sync flag
    // changed.
    reloadLibraries(false, Collections.<VirtualFile>emptySet(), updateLibraryOld, updateLibraryNew);
  }

  /**
   * If the vendor directory was missing when the config was read, looks it up again with a
   * file-system refresh. If it is now found, resetLibsIfNeeded resolves myVendorDir and, because
   * the file is the vendor directory itself, syncs its packages. Returns myVendorDir, which may
   * still be null.
   */
  @Nullable
  public VirtualFile refreshVendorDir() {
    if (myVendorDir == null && myConfig != null && myVendorRelativePath != null) {
      final VirtualFile vendorDir = findVendorDir();
      if (vendorDir != null) {
        resetLibsIfNeeded(vendorDir, false);
      }
    }
    return myVendorDir;
  }

  @Override
  public void contentsChanged(@NotNull VirtualFileEvent event) {
    // Only edits to the config file itself matter; content changes to any other file are ignored.
    if (myConfig != null && myConfig.equals(event.getFile())) {
      configContentChanged();
    }
  }

  private void configContentChanged() {
    if (myProject == null || myProject.isDisposed()) return;

    // The old directories are captured before reloadComposerDirs clears and re-reads them, so the
    // old and new package sets can be compared.
    final VirtualFile oldVendorDir = myVendorDir;
    final VirtualFile oldBinDir = myBinDir;
    reloadComposerDirs();
    if (changed(oldVendorDir, myVendorDir) || changed(oldBinDir, myBinDir)) {
      // The same flag is passed as both old and new status, so only the branch that diffs packages
      // can run; the sync state itself did not change.
      final boolean status = ComposerDataService.getInstance(myProject).isUpdateLibrary();
      resetLibrariesAndExcludedPaths(null, Collections.<VirtualFile>emptySet(), status, status, oldVendorDir, myVendorDir, oldBinDir, myBinDir);
    }
  }

  /**
   * Null-safe inequality: null to null gives false, null to a directory gives true, a directory to
   * null gives true, and otherwise the two are compared with equals.
   */
  private static boolean changed(final VirtualFile oldDir, final VirtualFile newDir) {
    if (oldDir == null) {
      return newDir != null;
    }
    return !oldDir.equals(newDir);
  }

  @Nullable
  private VirtualFile findVendorDir() {
    if (myConfig != null && myVendorRelativePath != null) {
      VirtualFile parent = myConfig.getParent();
      if (parent == null) return null;

      // The relative path is joined onto the config file's directory. refreshAndFindFileByIoFile
      // refreshes the file system first, so a directory created outside the IDE is found; it
      // returns null if nothing exists there.
      File file = new File(parent.getPath());
      final File target = new File(file, myVendorRelativePath);
      return LocalFileSystem.getInstance().refreshAndFindFileByIoFile(target);
    }
    return null;
  }

  @Override
  public void propertyChanged(@NotNull VirtualFilePropertyEvent event) {
  }

  /**
   * Returns null only when reading the file fails with IOException. Unparsable JSON, or a missing
   * "config" object, gives the defaults "vendor" and "vendor/bin". For example,
   * {"config":{"vendor-dir":"lib"}} yields ("lib", "lib/bin").
   */
  @Nullable
  private static Pair<String, String> getVendorAndBinDirs(VirtualFile config) {
    JsonElement gsonElement = null;
    try {
      gsonElement = ComposerConfigUtils.parseJson(config);
    }
    catch (IOException e) {
      LOG.warn(e);
      return null;
    }
    catch (JsonParseException ignored) {}

    String vendorDir = "vendor";
    String binDir = null;
    if (gsonElement instanceof JsonObject) {
      try {
        final JsonElement configElement = ((JsonObject)gsonElement).get("config");
        if (configElement instanceof JsonObject) {
          final JsonElement vendor = ((JsonObject)configElement).get(VENDOR_DIR_ELEMENT_NAME);
          if (vendor != null) {
            vendorDir = vendor.getAsString();
          }
          final JsonElement bin = ((JsonObject)configElement).get(BIN_DIR_ELEMENT_NAME);
          // bin-dir is taken only when it is a JSON primitive; any other value falls back to the
          // default under the vendor directory.
          if (bin != null && bin instanceof JsonPrimitive) {
            binDir = bin.getAsString();
          }
        }
      }
      catch (JsonParseException ignored) {}
    }
    // The default bin path is built from the vendor path, so both stay relative to the config
    // file's directory, where reloadComposerDirs resolves them.
    if (binDir == null) {
      binDir = vendorDir + "/" + DEFAULT_BIN_DIR_NAME;
    }
    return Pair.create(vendorDir, binDir);
  }

  /**
   * Must be called with read access, which is asserted. It snapshots the config, vendor and bin
   * values, re-reads them, updates the listener registration, and resets only when forced, when a
   * directory changed, when the flag flipped, or when there are packages to migrate.
   */
  private void reloadLibraries(boolean obligatory, Set<VirtualFile> packagesToAdd, boolean oldUpdateLibrary, boolean updateLibraryNew) {
    if (myProject == null || myProject.isDisposed()) return;

    ApplicationManager.getApplication().assertReadAccessAllowed();
    final VirtualFile config = myConfig;
    final VirtualFile vendorOld = myVendorDir;
    final VirtualFile binOld = myBinDir;
    reloadMainFiles();
    if (config != null && myConfig == null) {
      LocalFileSystem.getInstance().removeVirtualFileListener(this);
    }
    else if (config == null && myConfig != null) {
      LocalFileSystem.getInstance().addVirtualFileListener(this);
    }
    if (obligatory || changed(vendorOld, myVendorDir) || changed(binOld, myBinDir) || oldUpdateLibrary != updateLibraryNew || !packagesToAdd.isEmpty()) {
      resetLibrariesAndExcludedPaths(null, packagesToAdd, oldUpdateLibrary, updateLibraryNew, vendorOld, myVendorDir, binOld, myBinDir);
    }
  }

  /**
   * Picks the action from the flags. On to off removes every old package. On to on migrates the
   * given packages, then diffs old against new. Off to on diffs with the "added" messages. Off to
   * off does nothing. deletedDir is non-null only when the call comes from resetLibsIfNeeded.
   */
  private void resetLibrariesAndExcludedPaths(Collection<VirtualFile> deletedDir, Set<VirtualFile> packagesToAdd, boolean oldUpdateLibrary, boolean updateLibraryNew, VirtualFile vendorOld, VirtualFile vendor, VirtualFile binOld, VirtualFile bin) {
    if (oldUpdateLibrary && !updateLibraryNew) {
      removeAllPackagesWithInfo(vendorOld, binOld);
    }
    else if (oldUpdateLibrary) {
      addOldPackages(packagesToAdd);
      changePackages(deletedDir, vendorOld,  vendor, binOld, bin, false);
    }
    else if (updateLibraryNew) {
      changePackages(deletedDir, vendorOld,  vendor, binOld, bin, true);
    }
  }

  /**
   * The migrated roots are appended to the include paths without an applier notification. Instead,
   * a separate notification is shown whose link always opens the PHP project settings.
   */
  private void addOldPackages(Set<VirtualFile> add) {
    if (add.isEmpty()) return;
    changeIncludePaths(add, Collections.<VirtualFile>emptySet(), null, null);
    NotificationListener listener = new NotificationListener() {
      @Override
      public void hyperlinkUpdate(@NotNull final Notification notification, @NotNull final HyperlinkEvent event) {
        PhpUiUtil.editConfigurable(myProject, new PhpProjectConfigurable(myProject));
      }
    };
    Notification infoNotification = new Notification(ComposerUtils.COMPOSER_GROUP_DISPLAY_ID, PhpBundle.message("framework.composer"),
                                                    PhpBundle.message("framework.composer.packages.were.moved.to.0.php.include.paths.popup",
                                                                      INCLUDE_PATHS_DESCRIPTION),
                                                    NotificationType.INFORMATION, listener);
    Notifications.Bus.notify(infoNotification, myProject);
  }

  /**
   * toAdd is every package under the new directories, and toRemove is every old package that is
   * not in toAdd. For example, old {acme/a, acme/b} and new {acme/b, acme/c} give add {acme/b,
   * acme/c} and remove {acme/a}. Unchanged packages stay in toAdd; the appliers skip those already
   * included or excluded.
   */
  private void changePackages(Collection<VirtualFile> deleted, VirtualFile vendorOld, VirtualFile vendor, VirtualFile binOld, VirtualFile bin,
                              boolean updateLibraryIsTurningOn) {
    final Set<VirtualFile> toAdd = new HashSet<VirtualFile>();
    final Set<VirtualFile> toRemove = new HashSet<VirtualFile>();

    toRemove.addAll(getPackages(vendorOld, binOld));
    toAdd.addAll(getPackages(vendor, bin));

    // Packages lying under a deleted directory are dropped from toAdd, so they are not added back
    // and, if they were old packages, they remain in toRemove.
    if (deleted != null && !deleted.isEmpty()) {
      final Collection<VirtualFile> finalDeleted = deleted;
      final List<VirtualFile> added = ContainerUtil.filter(toAdd, new Condition<VirtualFile>() {
        @Override
        public boolean value(VirtualFile virtualFile) {
          for (VirtualFile file : finalDeleted) {
            if (VfsUtilCore.isAncestor(file, virtualFile, false)) return true;
          }
          return false;
        }
      });
      toAdd.removeAll(added);
    }

    // Removing toAdd from toRemove keeps unchanged packages from being taken out.
    toRemove.removeAll(toAdd);

    final String includePathsNotificationMessage = updateLibraryIsTurningOn
       ? PhpBundle.message("framework.composer.packages.were.added.0.php.include.paths.popup", INCLUDE_PATHS_DESCRIPTION)
       : PhpBundle.message("framework.composer.packages.were.changed.0.php.include.paths.popup", INCLUDE_PATHS_DESCRIPTION);
    changeIncludePaths(toAdd, toRemove, deleted, includePathsNotificationMessage);

    // The module to edit is, in order: the module of the vendor directory, then the module of the
    // first deleted file, then the module of the config file, then the only module if the project
    // has exactly one. If none is found, only the include paths change.
    Module module = null;
    ProjectFileIndex projectFileIndex = ProjectRootManager.getInstance(myProject).getFileIndex();
    if (myConfig != null && vendor != null) {
      module = projectFileIndex.getModuleForFile(vendor);
    }
    if (module == null && myConfig != null && deleted != null && !deleted.isEmpty()) {
      module = projectFileIndex.getModuleForFile(deleted.iterator().next());
    }
    if (module == null && myConfig != null) {
      module = projectFileIndex.getModuleForFile(myConfig);
    }
    if (module == null) {
      final Module[] modules = ModuleManager.getInstance(myProject).getModules();
      if (modules.length == 1) {
        module = modules[0];
      }
    }
    if (module != null) {
      String notificationMessage = updateLibraryIsTurningOn
         ? PhpBundle.message("framework.composer.packages.were.added.0.excluded.folders.popup", EXCLUDED_FOLDERS_DESCRIPTION)
         : PhpBundle.message("framework.composer.packages.were.changed.0.excluded.folders.popup", EXCLUDED_FOLDERS_DESCRIPTION);

      // The packages added to the include paths become excluded folders of the module, and the
      // removed ones are excluded no longer.
      changeExcludedFolders(module, toAdd, toRemove, deleted, notificationMessage);
    }
  }

  /**
   * Takes every package under the old directories out of the include paths and the exclusions.
   * Falling back to the only module is done only in unit-test mode.
   */
  private void removeAllPackagesWithInfo(VirtualFile vendorOld, VirtualFile binOld) {
    Collection<VirtualFile> oldPackages = getPackages(vendorOld, binOld);
    if (oldPackages.isEmpty()) return;

    String notificationMessage = PhpBundle.message("framework.composer.packages.were.removed.0.php.include.paths.popup",
                                                          INCLUDE_PATHS_DESCRIPTION);
    changeIncludePaths(Collections.<VirtualFile>emptyList(), oldPackages, null, notificationMessage);
    Module module = null;
    if (myConfig != null && vendorOld != null) {
      module = ProjectRootManager.getInstance(myProject).getFileIndex().getModuleForFile(vendorOld);
    }
    if (module == null && ApplicationManager.getApplication().isUnitTestMode()) {
      final Module[] modules = ModuleManager.getInstance(myProject).getModules();
      if (modules.length == 1) {
        module = modules[0];
      }
    }
    if (module != null) {
      changeExcludedFolders(module, Collections.<VirtualFile>emptyList(), oldPackages, Collections.<VirtualFile>emptySet(),
                            PhpBundle.message("framework.composer.packages.were.removed.0.excluded.folders.popup",
                                              EXCLUDED_FOLDERS_DESCRIPTION));
    }
  }

  /**
   * Static, so the appliers can call it with the project they hold.
   */
  private static void notifyWithPopupAndLinks(String content, final Project project) {
    NotificationListener listener = new NotificationListener() {
      @Override
      public void hyperlinkUpdate(@NotNull final Notification notification, @NotNull final HyperlinkEvent event) {
        final String description = event.getDescription();
        if (INCLUDE_PATHS_DESCRIPTION.equals(description)) {
          PhpUiUtil.editConfigurable(project, new PhpProjectConfigurable(project));
        }
        else if (EXCLUDED_FOLDERS_DESCRIPTION.equals(description)) {
          ShowSettingsUtil.getInstance().showSettingsDialog(project, "Directories");
        }
        else {
          throw new IllegalStateException("Unexpected description " + description);
        }
      }
    };
    Notification infoNotification = new Notification(ComposerUtils.COMPOSER_GROUP_DISPLAY_ID, PhpBundle.message("framework.composer"),
                                                    content, NotificationType.INFORMATION, listener);
    Notifications.Bus.notify(infoNotification, project);
  }

  /**
   * Runs inline only in unit-test mode on the dispatch thread. Otherwise it is queued on the event
   * thread with NON_MODAL state, so it runs when no modal dialog is open.
   */
  private void changeIncludePaths(Collection<VirtualFile> toAdd, Collection<VirtualFile> toRemove, @Nullable Collection<VirtualFile> deleted, String notificationMessage) {
    final IncludePathApplier applier = new IncludePathApplier(toAdd, toRemove, deleted, myProject, notificationMessage);
    final Application application = ApplicationManager.getApplication();
    if (application.isUnitTestMode() && application.isDispatchThread()) {
      applier.run();
    }
    else {
      application.invokeLater(applier, ModalityState.NON_MODAL);
    }
  }

  /**
   * Edits the project's include-path list as one read, filter, append and write, and notifies only
   * if the list changed.
   */
  private static class IncludePathApplier implements Runnable {
    /**
     * Not copied: run removes the already-present packages from this collection, so the caller's
     * collection is changed.
     */
    private final Collection<VirtualFile> myToAdd;
    private final Collection<VirtualFile> myToRemove;
    @Nullable private final Set<VirtualFile> myDeleted;
    private final Project myProject;
    private final String myNotificationMessage;

    private IncludePathApplier(Collection<VirtualFile> toAdd, Collection<VirtualFile> toRemove, @Nullable Collection<VirtualFile> deleted,
                               Project project, String notificationMessage) {
      myToAdd = toAdd;
      myToRemove = toRemove;
      // Deleted directories are copied into a set; null becomes an empty set.
      myDeleted = deleted == null? Collections.<VirtualFile>emptySet() : new HashSet<VirtualFile>(deleted);
      myProject = project;
      myNotificationMessage = notificationMessage;
    }

    @Override
    public void run() {
      // The runnable may run after the project has closed.
      if (myProject.isDisposed()) return;
      PhpProjectConfigurationFacade facade = PhpProjectConfigurationFacade.getInstance(myProject);
      List<String> includedPaths = facade.getIncludePath();
      LocalFileSystem fileSystem = LocalFileSystem.getInstance();

      List<String> newIncludePaths = new ArrayList<String>();
      boolean hasChanges = false;
      includePathsLoop:
      for (String path : includedPaths) {
        VirtualFile file = fileSystem.findFileByPath(path);
        if (file != null && myToRemove.contains(file)) {
          hasChanges = true;
          continue;
        }
        if (file == null && myDeleted != null && !myDeleted.isEmpty()) {
          for (VirtualFile deleted : myDeleted) {
            if (VfsUtilCore.isEqualOrAncestor(deleted.getPath(), path)) {
              hasChanges = true;
              continue includePathsLoop;
            }
          }
        }

        // A package that is already present is taken out of the add set, so it is not appended a
        // second time.
        if (file != null) {
          myToAdd.remove(file);
        }
        newIncludePaths.add(path);
      }
      // New packages go after the existing paths, in the add collection's iteration order.
      if (!myToAdd.isEmpty()) {
        hasChanges = true;
        for (VirtualFile file : myToAdd) {
          newIncludePaths.add(file.getPath());
        }
      }
      if (hasChanges) {
        facade.setIncludePath(newIncludePaths);
        // A null message, as passed by addOldPackages, updates the paths without a notification.
        if (myNotificationMessage != null) {
          notifyWithPopupAndLinks(myNotificationMessage, myProject);
        }
      }
    }
  }

  /**
   * Scans the two-level layout vendor/<vendor>/<package>. The "composer" child is taken whole, the
   * bin directory and plain files are skipped, and only directories count at the second level. For
   * example, vendor/{acme/{lib,util}, composer, bin, autoload.php} gives acme/lib, acme/util and
   * composer.
   */
  private static Collection<VirtualFile> getPackages(@Nullable VirtualFile vendor, @Nullable VirtualFile bin) {
    Collection<VirtualFile> packages = new ArrayList<VirtualFile>();
    if (vendor != null) {
      for (VirtualFile firstDir : vendor.getChildren()) {
        if (!firstDir.isDirectory()) continue;
        if (firstDir.equals(bin)) continue;
        if (COMPOSER_VENDORS_SUBDIRECTORY_NAME.equals(firstDir.getName())) {
          packages.add(firstDir);
        }
        else {
          for (VirtualFile packageDir : firstDir.getChildren()) {
            if (!packageDir.isDirectory()) continue;
            packages.add(packageDir);
          }
        }
      }
    }
    return packages;
  }

  /**
   * A null or empty config path leaves myConfig null. The refreshing lookup finds a config file
   * created outside the IDE, and the directories are then re-read from it.
   */
  private void reloadMainFiles() {
    myConfig = null;
    String configPath = ComposerDataService.getInstance(myProject).getConfigPath();
    if (!StringUtil.isEmpty(configPath)) {
      myConfig = LocalFileSystem.getInstance().refreshAndFindFileByPath(configPath);
    }
    reloadComposerDirs();
  }

  /**
   * All three fields are cleared first, so an early return for a missing config, a config that is
   * a directory, or an unreadable file leaves them null. The bin directory is resolved only when a
   * vendor directory was found.
   */
  private void reloadComposerDirs() {
    myVendorRelativePath = null;
    myVendorDir = null;
    myBinDir = null;

    if (myConfig == null || !myConfig.exists() || myConfig.isDirectory()) return;
    Pair<String, String> vendorAndBinDirs = getVendorAndBinDirs(myConfig);
    if (vendorAndBinDirs == null) return;
    final String vendorRelativePath = vendorAndBinDirs.getFirst();
    if (!StringUtil.isEmpty(vendorRelativePath)) {
      myVendorRelativePath = vendorRelativePath;
      myVendorDir = findVendorDir();
    }
    final String binDirRelativePath = vendorAndBinDirs.getSecond();
    if (myVendorDir != null && binDirRelativePath != null) {
      // The bin path is resolved from the config file's directory, matching how
      // getVendorAndBinDirs builds the default path.
      myBinDir = VfsUtil.findRelativeFile(myConfig.getParent(), binDirRelativePath);
    }
  }

  @Override
  public void fileCreated(@NotNull VirtualFileEvent event) {
    final VirtualFile file = event.getFile();
    resetLibsIfNeeded(file, false);
  }

  /**
   * First resolves a vendor directory that was missing before. It then reacts only to directories
   * that are the vendor directory, one of its children, or one of its grandchildren. For example,
   * creating vendor/acme/lib matches because the parent of its parent is the vendor directory.
   */
  private void resetLibsIfNeeded(VirtualFile file, boolean deleted) {
    if (myProject == null || myProject.isDisposed()) return;
    if (myConfig == null) return;
    if (myVendorDir == null) {
      if (!StringUtil.isEmpty(myVendorRelativePath)) {
        myVendorDir = VfsUtil.findRelativeFile(myConfig.getParent(), myVendorRelativePath);
      }
      if (myVendorDir == null) return;
    }
    if (!file.isDirectory()) return;
    final VirtualFile parent = file.getParent();
    if (parent == null) return;
    if (myVendorDir.equals(parent) || myVendorDir.equals(parent.getParent()) || myVendorDir.equals(file)) {
      // If the vendor directory itself is gone, it is cleared so a later event resolves it again
      // from myVendorRelativePath; a vanished bin directory is cleared the same way.
      if (!myVendorDir.exists()) {
        myVendorDir = null;
      }
      if (myBinDir != null && !myBinDir.exists()) {
        myBinDir = null;
      }
      // Old and new directories are passed as the same values, so removals come only from the
      // deleted collection. Packages under it are kept out of the add set, and the appliers drop
      // include paths and exclusions at or under it.
      final Collection<VirtualFile> deletedDir = deleted ? Collections.singleton(file) : Collections.<VirtualFile>emptyList();
      final boolean status = ComposerDataService.getInstance(myProject).isUpdateLibrary();
      resetLibrariesAndExcludedPaths(deletedDir, Collections.<VirtualFile>emptySet(), status, status, myVendorDir, myVendorDir, myBinDir, myBinDir);
    }
  }

  @Override
  public void fileDeleted(@NotNull VirtualFileEvent event) {
    resetLibsIfNeeded(event.getFile(), true);
  }

  @Override
  public void fileMoved(@NotNull VirtualFileMoveEvent event) {
  }

  @Override
  public void fileCopied(@NotNull VirtualFileCopyEvent event) {
  }

  @Override
  public void beforePropertyChange(@NotNull VirtualFilePropertyEvent event) {
  }

  @Override
  public void beforeContentsChange(@NotNull VirtualFileEvent event) {
  }

  @Override
  public void beforeFileDeletion(@NotNull VirtualFileEvent event) {
  }

  @Override
  public void beforeFileMovement(@NotNull VirtualFileMoveEvent event) {
  }

  /**
   * Collects the source and class roots of the Composer library in every module and resets that
   * library through PharLibraryManager with an empty set of changes. Modules without the library
   * are skipped.
   */
  private static Set<VirtualFile> readOldLibraries(@NotNull Project project) {
    PharLibraryManager.ChangesToApply emptyChanges = new PharLibraryManager.ChangesToApply();
    Set<VirtualFile> packages = new HashSet<VirtualFile>();
    for (Module module : ModuleManager.getInstance(project).getModules()) {
      final Library library = LibraryUtil.findLibrary(module, COMPOSER_VENDORS_LIBRARY_NAME);
      if (library != null) {
        final VirtualFile[] sources = library.getFiles(OrderRootType.SOURCES);
        final VirtualFile[] classes = library.getFiles(OrderRootType.CLASSES);

        packages.addAll(Arrays.asList(sources));
        packages.addAll(Arrays.asList(classes));

        final PharLibraryManager libraryManager = PharLibraryManager.getInstance(project);
        libraryManager.resetLibraries(module, emptyChanges, COMPOSER_VENDORS_LIBRARY_NAME);
      }
    }
    return packages;
  }

  /**
   * Scheduled like changeIncludePaths: inline only in unit-test mode on the dispatch thread,
   * otherwise later and outside modal dialogs.
   */
  private static void changeExcludedFolders(final Module module, Collection<VirtualFile> toAdd, final Collection<VirtualFile> toRemove,
                                            Collection<VirtualFile> deleted, @Nullable String notificationMessage) {
    final ExcludedDirectoriesApplier applier = new ExcludedDirectoriesApplier(module, toAdd, toRemove, deleted, notificationMessage);
    final Application application = ApplicationManager.getApplication();
    if (application.isUnitTestMode() && application.isDispatchThread()) {
      applier.run();
    }
    else {
      application.invokeLater(applier, ModalityState.NON_MODAL);
    }
  }

  /**
   * Edits one module's excluded folders on a modifiable model, which must end either committed or
   * disposed.
   */
  private static class ExcludedDirectoriesApplier implements Runnable {
    private final Module myModule;
    private final Collection<VirtualFile> myToExclude;
    private final Collection<VirtualFile> myToInclude;
    private final Collection<VirtualFile> myDeleted;
    private final String myNotificationMessage;

    private ExcludedDirectoriesApplier(Module module, Collection<VirtualFile> toExclude, Collection<VirtualFile> toInclude,
                              Collection<VirtualFile> deleted, String notificationMessage) {
      myModule = module;
      myToExclude = toExclude;
      myToInclude = toInclude;
      myDeleted = deleted;
      myNotificationMessage = notificationMessage;
    }

    @Override
    public void run() {
      if (myModule.isDisposed()) return;
      final ModifiableRootModel rootModel = ModuleRootManager.getInstance(myModule).getModifiableModel();
      final ContentEntry[] contentEntries = rootModel.getContentEntries();
      // A module without content entries has nowhere to hold exclusions, so the model is disposed
      // at once.
      if (contentEntries.length == 0) {
        rootModel.dispose();
        return;
      }
      boolean changedModel = false;
      final ProjectFileIndex projectFileIndex = ProjectRootManager.getInstance(myModule.getProject()).getFileIndex();
      // Only packages that belong to this module are excluded. Each is added to the first content
      // entry that contains it and does not yet exclude it; when a containing entry already
      // excludes it, the search moves on to the next entry.
      for (VirtualFile file : myToExclude) {
        if (myModule.equals(projectFileIndex.getModuleForFile(file))) {
          final String url = file.getUrl();
          final String filePath = VfsUtilCore.urlToPath(url);
          excludedLoop: for (ContentEntry contentEntry : contentEntries) {
            final String contentEntryUrl = VfsUtilCore.urlToPath(contentEntry.getUrl());
            if (FileUtil.isAncestor(contentEntryUrl, filePath, false)) {
              for (VirtualFile excluded : contentEntry.getExcludeFolderFiles()) {
                if (excluded.equals(file)) continue excludedLoop;
              }
              contentEntry.addExcludeFolder(url);
              changedModel = true;
              break;
            }
          }
        }
      }
      // Packages that are no longer used lose their exclusion in every content entry that has it.
      for (VirtualFile file : myToInclude) {
        for (ContentEntry contentEntry : contentEntries) {
          if (contentEntry.removeExcludeFolder(file.getUrl())) {
            changedModel = true;
          }
        }
      }
      // Any exclusion equal to or under a deleted directory is removed from every content entry,
      // even though that directory no longer exists.
      if (myDeleted != null && !myDeleted.isEmpty()) {
        for (VirtualFile file : myDeleted) {
          final String url = file.getUrl();
          for (ContentEntry contentEntry : contentEntries) {
            final List<String> excluded = contentEntry.getExcludeFolderUrls();
            for (String exc : excluded) {
              if (VfsUtilCore.isEqualOrAncestor(url, exc)) {
                if (contentEntry.removeExcludeFolder(exc)) {
                  changedModel = true;
                }
              }
            }
          }
        }
      }
      // The commit runs inside a write action and notifies after committing; when nothing changed,
      // the model is disposed to release it.
      if (changedModel) {
        ApplicationManager.getApplication().runWriteAction(new Runnable() {
          public void run() {
            rootModel.commit();
            if (myNotificationMessage != null) {
              notifyWithPopupAndLinks(myNotificationMessage, myModule.getProject());
            }
          }
        });
      }
      else {
        rootModel.dispose();
      }
    }
  }
}
