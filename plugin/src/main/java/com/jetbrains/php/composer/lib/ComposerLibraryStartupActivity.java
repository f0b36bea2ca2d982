/*
 * On project open, except for the default project, waits for initialization and then moves the
 * files of each module's old Composer vendors library into a library reload. It then subscribes to
 * default stubs path changes and to newly created vendor directories, and both subscriptions end
 * with the library service. Composer detection next runs as a non-blocking background read action,
 * and its result updates project settings and the install notifier on the UI thread. The JSON
 * config service and the config change tracker are requested at the end of runActivity, so they
 * exist from startup.
 */
package com.jetbrains.php.composer.lib;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.OrderRootType;
import com.intellij.openapi.roots.libraries.Library;
import com.intellij.openapi.roots.libraries.LibraryUtil;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.startup.StartupManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.util.concurrency.NonUrgentExecutor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.ComposerDetectionManager;
import com.jetbrains.php.composer.ComposerUtils;
import com.jetbrains.php.composer.actions.ComposerAbstractAction;
import com.jetbrains.php.composer.actions.update.ComposerConfigFileChangesTracker;
import com.jetbrains.php.composer.configData.ComposerJsonConfigService;
import com.jetbrains.php.composer.configData.PackageComposerConfigClient;
import com.jetbrains.php.composer.json.ComposerInstallNotifier;
import com.jetbrains.php.config.PhpRuntimeConfiguration;
import com.jetbrains.php.config.library.PhpAdditionalLibraryManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class ComposerLibraryStartupActivity implements StartupActivity.DumbAware {

  @Override
  public void runActivity(@NotNull Project project) {
    if (project.isDefault()) return;

    StartupManager.getInstance(project).runWhenProjectIsInitialized(() -> {
      ComposerLibraryService composerLibraryManager = ComposerLibraryService.getInstance(project);
      if (project.isDisposed()) return;

      // Must run before reloadLibraries, because it deletes the old library and returns its files
      // for the reload to take into account.
      Set<VirtualFile> oldPackages = readOldLibraries(project);
      ComposerDataService composerDataService = ComposerDataService.getInstance(project);
      // The same isUpdateLibrary value serves as both the old and the new enabled flag, so this
      // reload sees no status change.
      composerLibraryManager
        .reloadLibraries(true, oldPackages, composerDataService.isUpdateLibrary(), composerDataService.isUpdateLibrary());

      listenToStubsChanges(project, composerLibraryManager);
      listenToVendorChanges(project, composerLibraryManager);

      ReadAction.nonBlocking(() -> ComposerDetectionManager.detectComposer(project))
        .expireWith(composerLibraryManager)
        .finishOnUiThread(ModalityState.NON_MODAL, composerConfigs -> {
          // Checked again because the project can close between submission and this UI callback.
          if (project.isDisposed()) return;

          ComposerDetectionManager.updateProjectSettings(project, composerConfigs);
          ComposerInstallNotifier.getInstance(project).onProjectOpened();
        })
        .submit(NonUrgentExecutor.getInstance());
    });

    // Return values are ignored; the calls only make sure both services are created at startup.
    ComposerJsonConfigService.getInstance(project);
    ComposerConfigFileChangesTracker.getInstance(project);
  }

  static void listenToVendorChanges(@NotNull Project project, @NotNull Disposable disposable) {
    // The subscription is disconnected when the given Disposable is disposed.
    project.getMessageBus().connect(disposable).subscribe(VirtualFileManager.VFS_CHANGES, new BulkFileListener() {
      @Override
      public void after(@NotNull List<? extends VFileEvent> events) {
        for (VFileEvent event : events) {
          if (event instanceof VFileCreateEvent ev) {
            VirtualFile file = ev.getFile();

            // Only created directories count; events without a resolved file are skipped.
            if (file == null || !file.isDirectory()) {
              continue;
            }

            // The service is resolved for each created directory, so the vendor dir and config
            // checked depend on where that directory appeared.
            ComposerLibraryService libraryManager = ComposerLibraryServiceFactory.getInstance(project, file);
            VirtualFile vendorDir = libraryManager.getVendorDir();
            if (libraryManager.getConfig() == null || vendorDir == null) {
              continue;
            }

            // A refresh fires either when the vendor directory itself is created non-empty or when
            // a non-empty directory is created directly inside it, such as vendor/acme. Empty
            // directories never trigger one.
            if (vendorDir.equals(file)) {
              if (file.getChildren().length != 0) {
                afterVendorChanged(libraryManager.getConfig());
                // Returns on the first match, so one batch of events triggers at most one refresh.
                return;
              }
            }

            VirtualFile containingDir = file.getParent();
            if (vendorDir.equals(containingDir)) {
              if (file.getChildren().length != 0) {
                afterVendorChanged(libraryManager.getConfig());
                return;
              }
            }
          }
        }
      }

      private void afterVendorChanged(@NotNull VirtualFile composerConfig) {
        // The vendor dir is refreshed first; package settings are updated in the callback that
        // runs after the config and lock files are refreshed.
        ComposerUtils.refreshVendorDir(composerConfig);
        ComposerAbstractAction.refreshConfigAndLockFiles(composerConfig, () -> PackageComposerConfigClient.updatePackagesSettings(project));
      }
    });
  }

  static void listenToStubsChanges(@NotNull Project project, ComposerLibraryService composerLibraryService) {
    //Listen to Stubs changes if needed
    project.getMessageBus()
      .connect(composerLibraryService)
      .subscribe(PhpRuntimeConfiguration.DefaultStubsPathListener.TOPIC, (oldPath, newPath) -> {
        // Stub path changes are ignored unless the service is currently updating libraries.
        if (!composerLibraryService.isUpdatingLibrary()) {
          return;
        }

        VirtualFile stubsFileFromComposer = composerLibraryService.getStubsFileFromComposer();
        if (stubsFileFromComposer == null) {
          return;
        }

        LocalFileSystem fileSystem = LocalFileSystem.getInstance();
        // Blank paths map to null, which never equals the Composer stubs file.
        VirtualFile oldStubsFile = StringUtil.isEmpty(oldPath) ? null : fileSystem.findFileByPath(oldPath);
        VirtualFile newStubsFile = StringUtil.isEmpty(newPath) ? null : fileSystem.findFileByPath(newPath);

        boolean oldStubs = stubsFileFromComposer.equals(oldStubsFile);
        boolean newStubs = stubsFileFromComposer.equals(newStubsFile);

        // Acts only when the Composer stubs file moves into or out of the default stubs path. For
        // example, an old path elsewhere and a new path equal to it give false versus true, so a
        // reset runs; two unrelated paths give false and false, so nothing happens.
        if (oldStubs == newStubs) {
          return;
        }

        //if resetting status of composer stubs
        composerLibraryService.resetLibrariesAndExcludedPaths(Collections.emptyList(), Collections.emptySet(), true, true);
      });
  }

  /**
   * read files of the old Composer vendors library in every module and delete that library;
   * used to support backward compatibility with older projects
   */
  private static Set<VirtualFile> readOldLibraries(@NotNull Project project) {
    // The set removes duplicates when the same file appears in several modules' libraries or under
    // both root types.
    Set<VirtualFile> oldPackages = new HashSet<>();

    for (Module module : ModuleManager.getInstance(project).getModules()) {
      Library composerVendorsLibrary = LibraryUtil.findLibrary(module, getComposerVendorsLibraryName());
      if (composerVendorsLibrary == null) {
        continue;
      }

      VirtualFile[] libraryFiles = composerVendorsLibrary.getFiles(OrderRootType.SOURCES);
      VirtualFile[] compiledFiles = composerVendorsLibrary.getFiles(OrderRootType.CLASSES);
      oldPackages.addAll(Arrays.asList(libraryFiles));
      oldPackages.addAll(Arrays.asList(compiledFiles));
      // Deleted only after its files are copied, so the returned set still holds them.
      PhpAdditionalLibraryManager.deleteLibrary(getComposerVendorsLibraryName(), module);
    }

    return oldPackages;
  }

  private static String getComposerVendorsLibraryName() {
    // Lookup and deletion both use this bundle message, so they always refer to the same library
    // name.
    return PhpBundle.message("framework.composer.vendors.library.name");
  }

}
