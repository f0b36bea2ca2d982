/*
 * Keeps the project's PHP include paths and one module's excluded folders matching the package
 * directories found under the Composer vendor directory. Triggers are project start (through
 * ComposerStartupActivity and projectOpened), config path or sync-flag changes from
 * ComposerDataService, config file edits, and directories being created or deleted. Each trigger
 * re-reads the config, vendor and bin fields, then resetLibrariesAndExcludedPaths chooses an
 * action from the old and new update-library flags. Two Runnable appliers do the edits on the
 * event thread. Their messages are queued in a sorted set and reported together through
 * ComposerLogService after a 3000 ms pause.
 */
package com.jetbrains.php.composer.lib;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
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
import com.intellij.platform.ModuleAttachProcessor;
import com.intellij.util.Alarm;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.ComposerConfigListener;
import com.jetbrains.php.composer.ComposerConfigUtils;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.ComposerDetectionManager;
import com.jetbrains.php.composer.ComposerUtils;
import com.jetbrains.php.composer.actions.log.ComposerLogMessageBuilder;
import com.jetbrains.php.composer.actions.log.ComposerLogService;
import com.jetbrains.php.composer.configData.ComposerJsonConfigService;
import com.jetbrains.php.composer.editor.ComposerEditorNotificationPanel;
import com.jetbrains.php.config.library.PhpAdditionalLibraryManager;
import com.jetbrains.php.config.library.PhpIncludePathManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerLibraryManager implements ProjectComponent, ComposerConfigListener, VirtualFileListener {

  /**
   * Used by readOldLibraries to find and delete the Composer library that an older setup kept in
   * each module.
   */
  public static final String COMPOSER_VENDORS_LIBRARY_NAME = PhpBundle.message("framework.composer.vendors.library.name");
  /**
   * A vendor child with this name is one package itself, in getPackages and in isRootToAdd.
   */
  @NonNls public static final String COMPOSER_VENDORS_SUBDIRECTORY_NAME = "composer";

  /**
   * Created with the project as its parent, and restarted on each queued message so that a burst
   * of messages is reported once.
   */
  private final Alarm myNotificationAlarm;
  /**
   * Ordered by message text, then by the settings id, compared case-sensitively. The same message
   * with the same settings, queued twice before a flush, is reported only once.
   */
  private final Set<Pair<String, ComposerLogMessageBuilder.Settings>> myNotifications =
    new TreeSet<>((o1, o2) -> StringUtil.comparePairs(o1 == null ? null : o1.first,
                                                            o1 != null && o1.second != null ? o1.second.getId() : null,
                                                            o2 == null ? null : o2.first,
                                                            o2 != null && o2.second != null ? o2.second.getId() : null,
                                                            false
    ));
  /**
   * Guards the queue and the alarm restart together, because messages can be queued and flushed on
   * different threads.
   */
  private final Object myNotificationsLock = new Object();

  private final Project myProject;
  /**
   * The file-system listener is added in reloadLibraries when this goes from null to a file, and
   * removed when it goes back to null or when the project closes.
   */
  private VirtualFile myConfig;
  /**
   * Kept even when the directory is missing, so refreshVendorDir and resetLibsIfNeeded can resolve
   * it later.
   */
  private String myVendorRelativePath;
  private VirtualFile myVendorDir;
  private VirtualFile myBinDir;

  /** Run at project start (by PhpLibraryStartupActivity): sets up the Composer libraries. */
  public static final class ComposerStartupActivity {
    public void runActivity(@NotNull Project project) {
      getInstance(project).projectOpened();
    }
  }

  public static ComposerLibraryManager getInstance(Project project) {
    // Looked up as a project component.
    return project.getComponent(ComposerLibraryManager.class);
  }

  /**
   * Subscribes to config changes at construction; the alarm is tied to the project's lifetime.
   */
  private ComposerLibraryManager(@NotNull Project project) {
    myProject = project;
    final ComposerDataService service = ComposerDataService.getInstance(project);
    service.addConfigListener(this);
    myNotificationAlarm = new Alarm(project);
  }

  @NotNull
  @Override
  public String getComponentName() {
    return "ComposerLibraryManager";
  }

  @Override
  public void projectOpened() {
    // The default project holds no Composer setup.
    if (myProject == null || myProject.isDefault()) {
      return;
    }
    // The deferred block reads module libraries, so it waits for project initialization. It
    // migrates the old library and forces a reset, then offers Composer initialization.
    StartupManager.getInstance(myProject).runWhenProjectIsInitialized(() -> {
      if (myProject.isDisposed()) {
        return;
      }
      final Set<VirtualFile> packages = readOldLibraries(myProject);
      final ComposerDataService dataService = ComposerDataService.getInstance(myProject);
      reloadLibraries(true, packages, dataService.isUpdateLibrary(), dataService.isUpdateLibrary());
      ComposerDetectionManager.offerInitialization(myProject);
    });
    // These two calls run at once, before the deferred block.
    ComposerJsonConfigService.getInstance(myProject);
    ComposerEditorNotificationPanel.init(myProject);
  }

  @Override
  public void projectClosed() {
    // Stops file events once the project is closed, whatever state myConfig is in.
    LocalFileSystem.getInstance().removeVirtualFileListener(this);
  }

  /**
   * If the config names a vendor directory that was not found, asks ComposerUtils to refresh it,
   * asynchronously when requested, with postRefresh passed along. Returns myVendorDir as it was;
   * this method does not set it.
   */
  @Nullable
  public VirtualFile refreshVendorDir(boolean asynchronous, @Nullable Runnable postRefresh) {
    if (myVendorDir == null && myConfig != null && myVendorRelativePath != null) {
      final VirtualFile vendorDir = findVendorDir();
      ComposerUtils.refreshVendorDirectory(vendorDir, asynchronous, postRefresh);
    }
    return myVendorDir;
  }

  @Nullable
  public VirtualFile findVendorDirForUpsource() {
    return findVendorDir();
  }

  @Nullable
  private VirtualFile findVendorDir() {
    return ComposerUtils.findVendorDir(myConfig, myVendorRelativePath);
  }

  /**
   * Must be called with read access, which is asserted. It snapshots the config, vendor and bin
   * values, re-reads them, updates the listener registration, and resets only when forced, when a
   * directory changed, when the flag flipped, or when there are packages to migrate.
   */
  private void reloadLibraries(final boolean force, final Set<VirtualFile> oldPackagesToAdd, boolean oldUpdateStatus, boolean newUpdateStatus) {
    if (myProject == null || myProject.isDisposed()) {
      return;
    }
    ApplicationManager.getApplication().assertReadAccessAllowed();
    VirtualFile oldConfig = myConfig;
    VirtualFile oldVendor = myVendorDir;
    VirtualFile oldBin = myBinDir;
    reloadMainFiles();
    if (oldConfig != null && myConfig == null) {
      LocalFileSystem.getInstance().removeVirtualFileListener(this);
    }
    else if (oldConfig == null && myConfig != null) {
      LocalFileSystem.getInstance().addVirtualFileListener(this);
    }
    if (force || changed(oldVendor, myVendorDir) || changed(oldBin, myBinDir) || oldUpdateStatus != newUpdateStatus || !oldPackagesToAdd.isEmpty()) {
      resetLibrariesAndExcludedPaths(null, oldPackagesToAdd, oldUpdateStatus, newUpdateStatus, oldVendor, myVendorDir, oldBin, myBinDir);
    }
  }

  /**
   * On to off removes every old package. On to on migrates the given packages, then diffs old
   * against new. Off to on diffs with the "added" messages. Off to off does nothing. deletedFiles
   * is non-null only when the call comes from resetLibsIfNeeded.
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
    else if (oldUpdateStatus) {
      addOldPackages(oldPackagesToAdd);
      changePackages(deletedFiles, oldVendorDir, vendorDir, oldBinDir, binDir, false);
    }
    else if (newUpdateStatus) {
      changePackages(deletedFiles, oldVendorDir, vendorDir, oldBinDir, binDir, true);
    }
  }

  /**
   * The migrated roots are appended without an applier message, and one PHP-settings report is
   * logged at once rather than queued on the alarm.
   */
  private void addOldPackages(Set<VirtualFile> add) {
    if (add.isEmpty()) {
      return;
    }
    changeIncludePaths(add, Collections.emptySet(), null, null);
    ComposerLogService
      .getInstance(myProject)
      .report(PhpBundle.message("framework.composer.packages.were.moved.to.0.php.include.paths.popup"),
              ComposerLogMessageBuilder.Settings.PHP);
  }

  /**
   * filesToAdd is every package under the new directories, and filesToRemove is every old package
   * not in it. For example, old {acme/a, acme/b} and new {acme/b, acme/c} give add {acme/b,
   * acme/c} and remove {acme/a}. The appliers skip packages already included or excluded.
   */
  private void changePackages(Collection<VirtualFile> deletedFiles,
                              VirtualFile oldVendorDir,
                              VirtualFile vendorDir,
                              VirtualFile oldBinDir,
                              VirtualFile binDir,
                              boolean syncTurnedOn) {
    Set<VirtualFile> filesToAdd = new HashSet<>();
    Set<VirtualFile> filesToRemove = new HashSet<>();
    filesToRemove.addAll(getPackages(oldVendorDir, oldBinDir));
    filesToAdd.addAll(getPackages(vendorDir, binDir));
    // Packages under a deleted directory are kept out of the add set, so if they were old packages
    // they stay in filesToRemove.
    if (deletedFiles != null && !deletedFiles.isEmpty()) {
      List<VirtualFile> deleted = ContainerUtil.filter(filesToAdd, file -> {
        for (VirtualFile deletedFile : deletedFiles) {
          if (VfsUtilCore.isAncestor(deletedFile, file, false)) {
            return true;
          }
        }
        return false;
      });
      filesToAdd.removeAll(deleted);
    }
    filesToRemove.removeAll(filesToAdd);
    final String includePathsNotificationMessage = PhpBundle.message(syncTurnedOn ? "framework.composer.packages.were.added.0.php.include.paths.popup"
                                                                           : "framework.composer.packages.were.changed.0.php.include.paths.popup");
    changeIncludePaths(filesToAdd, filesToRemove, deletedFiles, includePathsNotificationMessage);
    // The module is chosen from the vendor directory, then the first deleted file, then the config
    // file, then the project's primary module. If none is found, only the include paths are
    // edited.
    Module targetModule = null;
    final ProjectFileIndex fileIndex = ProjectRootManager.getInstance(myProject).getFileIndex();
    if (myConfig != null && vendorDir != null) {
      targetModule = fileIndex.getModuleForFile(vendorDir);
    }
    if (targetModule == null && myConfig != null && deletedFiles != null && !deletedFiles.isEmpty()) {
      targetModule = fileIndex.getModuleForFile(deletedFiles.iterator().next());
    }
    if (targetModule == null && myConfig != null) {
      targetModule = fileIndex.getModuleForFile(myConfig);
    }
    if (targetModule == null) {
      targetModule = ModuleAttachProcessor.getPrimaryModule(myProject);
    }
    if (targetModule != null) {
      final String notificationMessage = PhpBundle.message(syncTurnedOn ? "framework.composer.packages.were.added.0.excluded.folders.popup"
                                                                  : "framework.composer.packages.were.changed.0.excluded.folders.popup");
      changeExcludedFolders(targetModule, filesToAdd, filesToRemove, deletedFiles, notificationMessage);
    }
  }

  /**
   * Removes every old package from the include paths and the exclusions. Falling back to the
   * primary module happens only in unit-test mode.
   */
  private void removeAllPackagesWithInfo(VirtualFile oldVendorDir, VirtualFile oldBinDir) {
    final Collection<VirtualFile> oldPackages = getPackages(oldVendorDir, oldBinDir);
    if (oldPackages.isEmpty()) {
      return;
    }
    final String notificationMessage = PhpBundle.message("framework.composer.packages.were.removed.0.php.include.paths.popup");
    changeIncludePaths(Collections.emptyList(), oldPackages, null, notificationMessage);
    Module targetModule = null;
    if (myConfig != null && oldVendorDir != null) {
      targetModule = ProjectRootManager.getInstance(myProject).getFileIndex().getModuleForFile(oldVendorDir);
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
   * Each call cancels the pending flush and schedules a new one 3000 ms later, so messages that
   * keep arriving are held until 3000 ms pass without a new one.
   */
  private void notifyWithPopupAndLinks(final String content, final ComposerLogMessageBuilder.Settings settings) {
    synchronized (myNotificationsLock) {
      myNotifications.add(Pair.create(content, settings));
      myNotificationAlarm.cancelAllRequests();
      myNotificationAlarm.addRequest(this::showNotifications, 3000);
    }
  }

  /**
   * Reports every queued pair under the lock and then empties the queue; an empty queue does
   * nothing.
   */
  private void showNotifications() {
    synchronized (myNotificationsLock) {
      if (myNotifications.isEmpty()) return;
      for (Pair<String, ComposerLogMessageBuilder.Settings> notification : myNotifications) {
        ComposerLogService.getInstance(myProject).report(notification.first, notification.second);
      }
      myNotifications.clear();
    }
  }

  /**
   * Runs inline only in unit-test mode on the dispatch thread. Otherwise it is queued on the event
   * thread with NON_MODAL state, so it runs when no modal dialog is open.
   */
  private void changeIncludePaths(Collection<VirtualFile> filesToAdd, Collection<VirtualFile> filesToRemove,
                                  @Nullable Collection<VirtualFile> deletedFilesToRemove, final String notificationMessage) {
    IncludePathApplier applier = new IncludePathApplier(filesToAdd, filesToRemove, deletedFilesToRemove, notificationMessage);
    Application application = ApplicationManager.getApplication();
    if (application.isUnitTestMode() && application.isDispatchThread()) {
      applier.run();
    }
    else {
      application.invokeLater(applier, ModalityState.NON_MODAL);
    }
  }

  /**
   * Scans vendor/<vendor>/<package>; the "composer" child is taken whole, and the bin directory
   * and plain files are skipped. For example, vendor/{acme/{lib,util}, composer, bin,
   * autoload.php} gives acme/lib, acme/util and composer.
   */
  private static Collection<VirtualFile> getPackages(@Nullable VirtualFile vendorDir, @Nullable VirtualFile binDir) {
    final Collection<VirtualFile> packages = new ArrayList<>();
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
   * A null or empty config path leaves myConfig null; the refreshing lookup also finds a file
   * created outside the IDE.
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
   * All three fields are cleared first, so any early return leaves them null. The bin directory is
   * resolved from the config file's directory, and only when a vendor directory was found.
   */
  private void reloadComposerDirs() {
    myVendorRelativePath = null;
    myVendorDir = null;
    myBinDir = null;
    if (myConfig == null || !myConfig.exists() || myConfig.isDirectory()) {
      return;
    }
    final Pair<String, String> vendorAndBinDirs = ComposerConfigUtils.getVendorAndBinDirs(myConfig);
    if (vendorAndBinDirs == null) {
      return;
    }
    final String vendorRelativePath = vendorAndBinDirs.getFirst();
    if (!StringUtil.isEmpty(vendorRelativePath)) {
      myVendorRelativePath = vendorRelativePath;
      myVendorDir = findVendorDir();
    }
    final String binDirRelativePath = vendorAndBinDirs.getSecond();
    if (myVendorDir != null && binDirRelativePath != null) {
      myBinDir = VfsUtil.findRelativeFile(myConfig.getParent(), binDirRelativePath);
    }
  }

  /**
   * exclude holds the packages newly on the include path, and backToProject holds those that lose
   * their exclusion.
   */
  private void changeExcludedFolders(Module module, Collection<VirtualFile> exclude,
                                     Collection<VirtualFile> backToProject,
                                     Collection<VirtualFile> deletedPackages,
                                     final String notificationMessage) {
    ExcludedDirectoriesApplier applier = new ExcludedDirectoriesApplier(module, exclude, backToProject, deletedPackages, notificationMessage);
    final Application application = ApplicationManager.getApplication();
    if (application.isUnitTestMode() && application.isDispatchThread()) {
      applier.run();
    }
    else {
      application.invokeLater(applier, ModalityState.NON_MODAL);
    }
  }

  @Override
  public void disposeComponent() {
    // A pending flush is dropped, so messages still queued are never reported.
    myNotificationAlarm.cancelAllRequests();
  }

  @Override
  public void configPathOrLibraryStatusChanged(boolean oldStatus, boolean newStatus) {
    // No packages to migrate; a reset happens only if the directories or the flag changed.
    reloadLibraries(false, Collections.emptySet(), oldStatus, newStatus);
  }

  @Override
  public void contentsChanged(@NotNull VirtualFileEvent event) {
    // Only edits to the config file itself trigger a re-read.
    if (myConfig != null && myConfig.equals(event.getFile())) {
      configContentChanged();
    }
  }

  private void configContentChanged() {
    if (myProject == null || myProject.isDisposed()) {
      return;
    }
    // The old directories are captured before the re-read so the old and new package sets can be
    // compared. The flag is passed as both old and new, so only the diff branch can run.
    VirtualFile oldVendorDir = myVendorDir;
    VirtualFile oldBinDir = myBinDir;
    reloadComposerDirs();
    if (changed(oldVendorDir, myVendorDir) || changed(oldBinDir, myBinDir)) {
      boolean status = ComposerDataService.getInstance(myProject).isUpdateLibrary();
      resetLibrariesAndExcludedPaths(null, Collections.emptySet(), status, status, oldVendorDir, myVendorDir, oldBinDir, myBinDir);
    }
  }

  /**
   * Null-safe inequality: null to null gives false, null to a directory gives true, a directory to
   * null gives true, and otherwise equals decides.
   */
  private static boolean changed(VirtualFile dir, VirtualFile dir1) {
    if (dir == null) {
      return dir1 != null;
    }
    return !dir.equals(dir1);
  }

  @Override
  public void fileCreated(@NotNull VirtualFileEvent event) {
    resetLibsIfNeeded(event.getFile(), false);
  }

  /**
   * Re-reads everything if the config file is no longer valid. It resolves a vendor directory that
   * was missing before, then reacts only to directories that are the vendor directory, one of its
   * children, or one of its grandchildren; creating vendor/acme/lib, for example, matches.
   */
  private void resetLibsIfNeeded(VirtualFile file, boolean deleted) {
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
    if (!file.isDirectory()) {
      return;
    }
    final VirtualFile parent = file.getParent();
    if (parent == null) {
      return;
    }

    if (myVendorDir.equals(parent) || myVendorDir.equals(parent.getParent()) || myVendorDir.equals(file)) {
      // A vanished vendor or bin directory is cleared so later events resolve it again.
      if (!myVendorDir.exists()) {
        myVendorDir = null;
      }
      if (myBinDir != null && !myBinDir.exists()) {
        myBinDir = null;
      }
      // Old and new directories are the same values, so only the deleted collection drives
      // removals, through the add-set filter and the appliers' checks for paths at or under it.
      final Collection<VirtualFile> deletedFiles = deleted ? Collections.singleton(file) : Collections.emptyList();
      final boolean status = ComposerDataService.getInstance(myProject).isUpdateLibrary();
      resetLibrariesAndExcludedPaths(deletedFiles, Collections.emptySet(), status, status, myVendorDir, myVendorDir, myBinDir, myBinDir);
    }
  }

  @Override
  public void fileDeleted(@NotNull VirtualFileEvent event) {
    resetLibsIfNeeded(event.getFile(), true);
  }

  @Override
  public void fileCopied(@NotNull VirtualFileCopyEvent event) {
  }

  /**
   * Collects the roots of the Composer library in every module, then deletes that library; modules
   * without it are skipped.
   */
  private static Set<VirtualFile> readOldLibraries(@NotNull Project project) {
    Set<VirtualFile> packages = new HashSet<>();
    final Module[] modules = ModuleManager.getInstance(project).getModules();
    for (Module module : modules) {
      final Library library = LibraryUtil.findLibrary(module, COMPOSER_VENDORS_LIBRARY_NAME);
      if (library != null) {
        VirtualFile[] sources = library.getFiles(OrderRootType.SOURCES);
        VirtualFile[] classes = library.getFiles(OrderRootType.CLASSES);
        packages.addAll(Arrays.asList(sources));
        packages.addAll(Arrays.asList(classes));
        PhpAdditionalLibraryManager.deleteLibrary(COMPOSER_VENDORS_LIBRARY_NAME, module);
      }
    }
    return packages;
  }

  /**
   * True for the "composer" child of the vendor directory and for any grandchild of it. For
   * example, vendor/acme/lib gives true and vendor/acme gives false. It checks only the name and
   * the parent chain.
   */
  public boolean isRootToAdd(VirtualFile file) {
    if (file == null || myVendorDir == null) {
      return false;
    }
    final VirtualFile parent = file.getParent();
    if (COMPOSER_VENDORS_SUBDIRECTORY_NAME.equals(file.getName()) && myVendorDir.equals(parent)) {
      return true;
    }
    return parent != null && myVendorDir.equals(parent.getParent());
  }

  /**
   * Needs both the sync flag and a vendor directory that was found.
   */
  public boolean isUpdatingLibrary() {
    return ComposerDataService.getInstance(myProject).isUpdateLibrary() && myVendorDir != null;
  }

  /**
   * An inner class, so it reaches myProject and the queued notifications. It edits the
   * include-path list as one read, filter, append and write.
   */
  private class IncludePathApplier implements Runnable {
    private final Collection<VirtualFile> myFilesToAdd;
    private final Collection<VirtualFile> myFilesToRemove;
    @Nullable
    private final Set<VirtualFile> myDeletedFilesToRemove;
    private final String myNotificationMessage;

    private IncludePathApplier(Collection<VirtualFile> filesToAdd,
                               Collection<VirtualFile> filesToRemove,
                               @Nullable Collection<VirtualFile> deletedFilesToRemove,
                               final String notificationMessage) {
      myFilesToAdd = new ArrayList<>(filesToAdd);
      myFilesToRemove = filesToRemove;
      // Deleted directories are copied into a set; null becomes an empty set.
      myDeletedFilesToRemove = deletedFilesToRemove == null ? Collections.emptySet() : new HashSet<>(deletedFilesToRemove);
      myNotificationMessage = notificationMessage;
    }

    @Override
    public void run() {
      // The runnable may run after the project has closed.
      if (myProject.isDisposed()) {
        return;
      }
      final PhpIncludePathManager facade = PhpIncludePathManager.getInstance(myProject);
      final List<String> paths = facade.getIncludePath();
      final LocalFileSystem fileSystem = LocalFileSystem.getInstance();
      final List<String> newPaths = new ArrayList<>();
      boolean changed = false;
      l1:
      for (String path : paths) {
        final VirtualFile file = fileSystem.findFileByPath(path);
        if (file != null && myFilesToRemove.contains(file)) {
          changed = true;
          continue;
        }
        if (file == null && myDeletedFilesToRemove != null && !myDeletedFilesToRemove.isEmpty()) {
          for (VirtualFile deletedFileToRemove : myDeletedFilesToRemove) {
            if (VfsUtilCore.isEqualOrAncestor(deletedFileToRemove.getPath(), path)) {
              changed = true;
              continue l1;
            }
          }
        }
        if (file != null) {
          // A package that is already an include path is taken out of the add set, so it is not
          // appended twice; the add set is this applier's own copy.
          myFilesToAdd.remove(file);
        }
        newPaths.add(path);
      }
      // Packages not found among the existing paths are appended after them.
      if (!myFilesToAdd.isEmpty()) {
        changed = true;
        for (VirtualFile file : myFilesToAdd) {
          newPaths.add(file.getPath());
        }
      }
      // The paths are written and a message is queued only when something changed; a null message,
      // as from addOldPackages, queues nothing.
      if (changed) {
        facade.setIncludePath(newPaths);
        if (myNotificationMessage != null) {
          notifyWithPopupAndLinks(myNotificationMessage, ComposerLogMessageBuilder.Settings.PHP);
        }
      }
    }
  }

  /**
   * Edits one module's excluded folders on a modifiable model, which must end either committed or
   * disposed; a module with no content entries disposes the model at once.
   */
  private class ExcludedDirectoriesApplier implements Runnable {
    private final Module myModule;
    private final Collection<VirtualFile> myExclude;
    private final Collection<VirtualFile> myBackToProject;
    private final Collection<VirtualFile> myDeletedFiles;
    private final String myNotificationMessage;

    private ExcludedDirectoriesApplier(Module module,
                                       Collection<VirtualFile> exclude,
                                       Collection<VirtualFile> project,
                                       Collection<VirtualFile> deletedFiles,
                                       final String message) {
      myModule = module;
      myExclude = exclude;
      myBackToProject = project;
      myDeletedFiles = deletedFiles;
      myNotificationMessage = message;
    }

    @Override
    public void run() {
      if (myModule.isDisposed()) return;
      final ModifiableRootModel model = ModuleRootManager.getInstance(myModule).getModifiableModel();
      final ContentEntry[] contentEntries = model.getContentEntries();
      if (contentEntries.length == 0) {
        model.dispose();
        return;
      }
      boolean changed = false;
      final ProjectFileIndex index = ProjectRootManager.getInstance(myModule.getProject()).getFileIndex();
      // Only packages of this module are excluded. Each goes into the first containing content
      // entry that does not already exclude it, and the search then stops.
      for (VirtualFile file : myExclude) {
        if (myModule.equals(index.getModuleForFile(file))) {
          final String fileUrl = file.getUrl();
          final String filePath = VfsUtilCore.urlToPath(fileUrl);
          l2:
          for (ContentEntry entry : contentEntries) {
            final String rootPath = VfsUtilCore.urlToPath(entry.getUrl());
            if (FileUtil.isAncestor(rootPath, filePath, false)) {
              final VirtualFile[] excluded = entry.getExcludeFolderFiles();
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
                break l2;
              }
            }
          }
        }
      }
      // Packages that are no longer used lose their exclusion in every content entry.
      for (VirtualFile file : myBackToProject) {
        for (ContentEntry entry : contentEntries) {
          if (entry.removeExcludeFolder(file.getUrl())) {
            changed = true;
          }
        }
      }
      // Exclusions equal to or under a deleted directory are removed from every content entry.
      if (myDeletedFiles != null && !myDeletedFiles.isEmpty()) {
        for (VirtualFile file : myDeletedFiles) {
          final String fileUrl = file.getUrl();
          for (ContentEntry entry : contentEntries) {
            final List<String> excludeFolderUrls = entry.getExcludeFolderUrls();
            for (String excludeFolderUrl : excludeFolderUrls) {
              if (VfsUtilCore.isEqualOrAncestor(fileUrl, excludeFolderUrl) && entry.removeExcludeFolder(excludeFolderUrl)) {
                changed = true;
              }
            }
          }
        }
      }
      if (changed) {
        // The commit needs a write action; the message is queued only after the commit, and an
        // unchanged model is disposed instead.
        ApplicationManager.getApplication().runWriteAction((Runnable)() -> model.commit());
        if (myNotificationMessage != null) {
          notifyWithPopupAndLinks(myNotificationMessage, ComposerLogMessageBuilder.Settings.DIRECTORIES);
        }
      }
      else {
        model.dispose();
      }
    }
  }
}
