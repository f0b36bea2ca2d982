/*
 * Keeps the Composer vendors library and the module exclude folders in step with the vendor
 * directory declared by the composer.json whose path ComposerDataService holds. When the project
 * opens, the reload runs later through invokeLater and is forced; when the config path changes,
 * the reload is not forced. Either reload re-reads the config, vendor and bin directories and
 * registers the file listener only while a config file is known. Edits to the config and creation
 * or deletion of directories at or under the vendor directory go through the same rebuild,
 * resetLibrariesAndExcludedPaths. All these paths share the myConfig, myVendorRelativePath,
 * myVendorDir and myBinDir fields.
 */
package com.jetbrains.php.composer.lib;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ModifiableRootModel;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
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
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.ComposerConfigListener;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.phar.PharLibraryManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Takes care of "Composer Vendor Libraries" library and exclusion of vendor folders from project under composer.json path.
 */
public class ComposerLibraryManager implements ProjectComponent, ComposerConfigListener, VirtualFileListener {
  private static final Logger LOG = Logger.getInstance("#" + ComposerLibraryManager.class.getName());

  /**
   * The tree structure provider matches library nodes against this same name, so both classes must
   * agree on it.
   */
  public static final String COMPOSER_VENDORS_LIBRARY_NAME = PhpBundle.message("framework.composer.vendors.library.name");
  /**
   * A vendor subfolder with this name is kept as one unit, while other subfolders are split into
   * their package directories.
   */
  @NonNls public static final String COMPOSER_VENDORS_SUBDIRECTORY_NAME = "composer";

  private Project myProject;

  /**
   * Null when the configured path is empty or no file exists at it.
   */
  private VirtualFile myConfig;
  /**
   * The raw vendor-dir value, kept even when the directory is missing, so the directory can be
   * resolved later once it appears.
   */
  private String myVendorRelativePath;
  private VirtualFile myVendorDir;
  private VirtualFile myBinDir;
  public static ComposerLibraryManager getInstance(Project project) {
    return ServiceManager.getService(project, ComposerLibraryManager.class);
  }

  /**
   * Registering as a config listener is what makes configPathChanged fire.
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
    // The listener is registered only while myConfig is non-null, so this removal matches an
    // earlier add.
    if (myConfig != null) {
      LocalFileSystem.getInstance().removeVirtualFileListener(this);
    }
    myProject = null;
  }

  @Override
  public void projectOpened() {
    // Forced, so the library is rebuilt even with no config; then every module gets an empty
    // change set.
    ApplicationManager.getApplication().invokeLater(new Runnable() {
      @Override
      public void run() {
        reloadLibraries(true);
      }
    });
  }

  @Override
  public void projectClosed() {
  }

  @Override
  public void configPathChanged() {
    // Not forced: a rebuild happens only if the resolved vendor or bin directory differs.
    reloadLibraries(false);
  }

  /**
   * Resolves a vendor directory that was missing at the last load; resetLibsIfNeeded sets
   * myVendorDir and rebuilds, and the result may still be null.
   */
  @Nullable
  public VirtualFile refreshVendorDir() {
    if (myVendorDir == null && myConfig != null && myVendorRelativePath != null) {
      VirtualFile vendorDir = findVendorDir();
      if (vendorDir != null) {
        resetLibsIfNeeded(vendorDir, false);
      }
    }

    return myVendorDir;
  }

  @Nullable
  private VirtualFile findVendorDir() {
    if (myConfig == null || myVendorRelativePath == null) return null;

    VirtualFile parent = myConfig.getParent();
    if (parent == null) return null;

    File file = new File(parent.getPath());
    File target = new File(file, myVendorRelativePath);
    return LocalFileSystem.getInstance().refreshAndFindFileByIoFile(target);
  }

  @Nullable
  private static Pair<String, String> getVendorAndBinDirs(VirtualFile config) {
    String text;
    try {
      text = VfsUtilCore.loadText(config);
    }
    catch (IOException e) {
      LOG.warn(e);
      return null;
    }

    String vendorDir = "vendor";
    String binDir = null;

    JsonParser parser = new JsonParser();
    try {
      JsonElement element = parser.parse(text);
      if (element instanceof JsonObject) {
        JsonElement configElement = ((JsonObject)element).get("config");
        if (configElement instanceof JsonObject) {
          JsonElement vendorDirElement = ((JsonObject)configElement).get("vendor-dir");
          if (vendorDirElement instanceof JsonPrimitive) {
            vendorDir = vendorDirElement.getAsString();
          }

          JsonElement binDirElement = ((JsonObject)configElement).get("bin-dir");
          if (binDirElement != null && binDirElement instanceof JsonPrimitive) {
            binDir = binDirElement.getAsString();
          }
        }
      }
    }
    catch (JsonParseException e) {
      // invalid JSON: fall back to the default directories
    }

    if (binDir == null) {
      binDir = vendorDir + "/bin";
    }

    return Pair.create(vendorDir, binDir);
  }

  /**
   * Old values are captured first so the reload can be compared against them to decide listener
   * registration and the rebuild.
   */
  private void reloadLibraries(boolean force) {
    if (myProject == null || myProject.isDisposed()) return;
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

    if (force || changed(oldVendor, myVendorDir) || changed(oldBin, myBinDir)) {
      resetLibrariesAndExcludedPaths();
    }
  }

  /**
   * Collects two levels under vendor: vendor/acme/pkg is collected, vendor/composer is taken
   * whole, the bin directory is skipped and plain files are ignored.
   */
  private void resetLibrariesAndExcludedPaths() {
    Collection<VirtualFile> filesToExclude = new ArrayList<>();
    if (myConfig != null && myVendorDir != null) {
      for (VirtualFile childFile : myVendorDir.getChildren()) {
        if (childFile.isDirectory() && !childFile.equals(myBinDir)) {
          if (COMPOSER_VENDORS_SUBDIRECTORY_NAME.equals(childFile.getName())) {
            filesToExclude.add(childFile);
          }
          else {
            for (VirtualFile file : childFile.getChildren()) {
              if (file.isDirectory()) {
                filesToExclude.add(file);
              }
            }
          }
        }
      }
    }

    // Stays null when the config lies outside every module, so then no module receives the package
    // URLs.
    Module targetModule = null;
    if (myConfig != null) {
      targetModule = ProjectRootManager.getInstance(myProject).getFileIndex().getModuleForFile(myConfig);
    }

    PharLibraryManager.ChangesToApply changesToApply = new PharLibraryManager.ChangesToApply();
    List<String> urlsToAdd = changesToApply.getUrlsToAdd();
    for (VirtualFile file : filesToExclude) {
      urlsToAdd.add(file.getUrl());
    }

    PharLibraryManager libraryManager = PharLibraryManager.getInstance(myProject);

    PharLibraryManager.ChangesToApply emptyChangesToApply = new PharLibraryManager.ChangesToApply();

    // Only the module owning the config gets the URLs and exclusions; every other module is passed
    // an empty change set.
    for (Module module : ModuleManager.getInstance(myProject).getModules()) {
      if (module.equals(targetModule)) {
        libraryManager.resetLibraries(module, changesToApply, COMPOSER_VENDORS_LIBRARY_NAME);
        excludeFoldersFromProject(module, filesToExclude);
      }
      else {
        libraryManager.resetLibraries(module, emptyChangesToApply, COMPOSER_VENDORS_LIBRARY_NAME);
      }
    }
  }

  private void reloadMainFiles() {
    // Cleared first so that an empty path or a missing file leaves it null.
    myConfig = null;

    String configPath = ComposerDataService.getInstance(myProject).getConfigPath();
    if (!StringUtil.isEmpty(configPath)) {
      myConfig = LocalFileSystem.getInstance().refreshAndFindFileByPath(configPath);
    }

    reloadComposerDirs();
  }

  private void reloadComposerDirs() {
    // All three are reset before the early returns, so stale directories never survive a reload.
    myVendorRelativePath = null;
    myVendorDir = null;
    myBinDir = null;
    if (myConfig == null || !myConfig.exists() || myConfig.isDirectory()) return;

    Pair<String, String> vendorAndBinDirs = getVendorAndBinDirs(myConfig);
    if (vendorAndBinDirs == null) return;

    String vendorRelativePath = vendorAndBinDirs.getFirst();
    if (!StringUtil.isEmpty(vendorRelativePath)) {
      myVendorRelativePath = vendorRelativePath;
      myVendorDir = findVendorDir();
    }

    String binDirRelativePath = vendorAndBinDirs.getSecond();
    // The bin path is resolved against the config's folder, not the vendor folder, and only when
    // the vendor directory exists.
    if (myVendorDir != null && binDirRelativePath != null) {
      myBinDir = VfsUtil.findRelativeFile(myConfig.getParent(), binDirRelativePath);
    }
  }

  /**
   * Each directory owned by this module is excluded under the first content entry that contains
   * it; the non-strict ancestor check also accepts a directory equal to the root.
   */
  private static void excludeFoldersFromProject(Module module, Collection<VirtualFile> exclude) {
    final ModifiableRootModel model = ModuleRootManager.getInstance(module).getModifiableModel();
    final ContentEntry[] contentEntries = model.getContentEntries();
    if (contentEntries.length == 0) return;

    ProjectFileIndex index = ProjectRootManager.getInstance(module.getProject()).getFileIndex();
    for (VirtualFile file : exclude) {
      if (!module.equals(index.getModuleForFile(file))) continue;

      String fileUrl = file.getUrl();
      String filePath = VfsUtilCore.urlToPath(fileUrl);
      for (ContentEntry entry : contentEntries) {
        String rootPath = VfsUtilCore.urlToPath(entry.getUrl());
        if (FileUtil.isAncestor(rootPath, filePath, false)) {
          //noinspection ConstantConditions
          entry.addExcludeFolder(fileUrl);
          break;
        }
      }
    }

    // Root model changes must be committed inside a write action.
    ApplicationManager.getApplication().runWriteAction(new Runnable() {
      @Override
      public void run() {
        model.commit();
      }
    });
  }

  @Override
  public void beforePropertyChange(VirtualFilePropertyEvent event) {
  }

  @Override
  public void beforeContentsChange(VirtualFileEvent event) {
  }

  @Override
  public void beforeFileDeletion(VirtualFileEvent event) {
  }

  @Override
  public void beforeFileMovement(VirtualFileMoveEvent event) {
  }

  @Override
  public void propertyChanged(VirtualFilePropertyEvent event) {
  }

  @Override
  public void contentsChanged(VirtualFileEvent event) {
    // Only edits to the tracked config matter; other files are ignored here.
    if (myConfig != null && myConfig.equals(event.getFile())) {
      configContentChanged();
    }
  }

  /**
   * Re-reads only the directories, not the config path, and rebuilds only when they resolve
   * differently, such as after changing vendor-dir from "vendor" to an existing "lib".
   */
  private void configContentChanged() {
    if (myProject == null || myProject.isDisposed()) return;

    VirtualFile oldVendorDir = myVendorDir;
    VirtualFile oldBinDir = myBinDir;
    reloadComposerDirs();
    if (changed(oldVendorDir, myVendorDir) || changed(oldBinDir, myBinDir)) {
      resetLibrariesAndExcludedPaths();
    }
  }

  /**
   * A null-safe inequality: two nulls count as unchanged, and one null counts as changed.
   */
  private static boolean changed(VirtualFile dir, VirtualFile other) {
    if (dir == null) {
      return other != null;
    }

    return !dir.equals(other);
  }

  @Override
  public void fileCreated(VirtualFileEvent event) {
    resetLibsIfNeeded(event.getFile(), false);
  }

  /**
   * If the vendor directory is not yet known, it is first resolved from the stored relative path;
   * files that are not directories are ignored.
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

    VirtualFile parent = file.getParent();
    if (parent == null) return;

    // A directory whose parent or grandparent is vendor triggers a rebuild; for example, creating
    // /p/vendor/acme/pkg has the grandparent /p/vendor.
    if (myVendorDir.equals(parent) || myVendorDir.equals(parent.getParent())) {
      resetLibrariesAndExcludedPaths();
    }
    else if (myVendorDir.equals(file)) {
      resetLibrariesAndExcludedPaths();
      // After vendor itself is deleted, it is cleared so a later creation resolves it again.
      if (deleted) {
        myVendorDir = null;
      }
    }
  }

  @Override
  public void fileDeleted(VirtualFileEvent event) {
    resetLibsIfNeeded(event.getFile(), true);
  }

  @Override
  public void fileMoved(VirtualFileMoveEvent event) {
  }

  @Override
  public void fileCopied(VirtualFileCopyEvent event) {
  }
}
