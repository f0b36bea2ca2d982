/*
 * Creates a PHP project by running Composer's create-project into a new, not yet existing
 * directory inside the chosen base directory, then merging that directory's contents into the base
 * directory. generateProject picks the directory, optionally downloads composer.phar, excludes the
 * directory from the module and runs a packaged executor. Its post-command hook copies the files,
 * then on the UI thread stores the composer.json path and the execution in ComposerDataService. It
 * then chains install, an optional require of one more package and an optional Git init as
 * background tasks, each started only from the previous step's success callback. Once the copy has
 * run, the directory is removed from the exclusions and deleted.
 */
package com.jetbrains.php.composer;

import com.intellij.execution.ExecutionException;
import com.intellij.ide.util.projectWizard.WebProjectTemplate;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.GitRepositoryInitializer;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.progress.PerformInBackgroundOption;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ExcludeFolder;
import com.intellij.openapi.roots.ModifiableRootModel;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.ThrowableNotNullFunction;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.platform.ProjectGeneratorPeer;
import com.intellij.platform.eel.fs.EelFileUtils;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.actions.ComposerCommandExecutor;
import com.jetbrains.php.composer.actions.ComposerInstallAction;
import com.jetbrains.php.composer.actions.ComposerOptionsManager;
import com.jetbrains.php.composer.actions.ComposerRequirePackageAction;
import com.jetbrains.php.composer.actions.log.ComposerLogMessageBuilder;
import com.jetbrains.php.composer.execution.ComposerExecution;
import com.jetbrains.php.composer.statistics.ComposerActionStatistics;
import com.jetbrains.php.util.PhpNioMigrationUtilWrapperKt;

import icons.PhpIcons;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import javax.swing.Icon;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Project wizard template whose settings object carries the package, version, options, execution
 * and the download, additional-package and Git choices read below.
 */
public class ComposerProjectGenerator extends WebProjectTemplate<ComposerProjectSettings> {
  private static final Logger LOG = Logger.getInstance(ComposerProjectGenerator.class);

  @Override
  public String getId() {
    return "Composer";
  }

  @Override
  public @Nls @NotNull String getName() {
    return PhpBundle.message("framework.composer.project.generator.name");
  }

  @Override
  public String getDescription() {
    return PhpBundle.message("framework.composer.project.generator.description");
  }

  @Override
  public Icon getIcon() {
    return PhpIcons.Composer;
  }

  @Override
  public void generateProject(@NotNull Project project,
                              final @NotNull VirtualFile baseDir,
                              @NotNull final ComposerProjectSettings settings,
                              @NotNull Module module) {
    // The NIO form of the base directory is captured so the hook below can work with plain file
    // APIs after the command has run.
    final @NotNull Path baseDirPath = baseDir.toNioPath();
    // Composer writes into a directory of its own rather than the base directory, which may
    // already hold files; the returned path is checked not to exist yet.
    final Path tempFilePath = PhpNioMigrationUtilWrapperKt.findSequentNonexistentFile(baseDirPath, "composer", "");
    ComposerExecution execution;
    // When download is chosen, a failed download notifies the user and returns before anything is
    // excluded or run, so the module is left unchanged.
    if (settings.isDownload()) {
      final VirtualFile file = ComposerUtils.downloadPhar(project, null, baseDir.getPath());
      if (file == null) {
        new Notification(ComposerUtils.getComposerGroupDisplayId(),
                         PhpBundle.message("framework.composer.project.generation.error.title"),
                         PhpBundle.message("framework.composer.failed.to.download.composer.phar"),
                         NotificationType.ERROR).notify(project);
        LOG.warn("Cannot download composer.phar file");
        return;
      }
      // The execution is pointed at the downloaded phar; this same object is later stored in
      // ComposerDataService and reused by install and require.
      execution = settings.getExecution().addPharDownloadPath(file.getPath());
    }
    else {
      execution = settings.getExecution();
    }

    // Excluded before the command writes there, so files that appear in the directory are not
    // treated as project content; if no content entry contains the path, nothing is excluded.
    excludeDir(tempFilePath, module);

    final ComposerActionStatistics statistics = ComposerActionStatistics.create(ComposerActionStatistics.Action.CREATE_PROJECT, "unknown");
    // The user's create-project options are recorded before the executor is built from the same
    // settings.
    ComposerOptionsManager.setCommandLineOptions(null, ComposerOptionsManager.Command.CREATE_PROJECT, null, settings.getOptions());
    ComposerPackagedVersionedCommandExecutor executor =
      new ComposerPackagedVersionedCommandExecutor(project, settings.getPackage().getName(),
                                                   settings.getVersion(), baseDir.getPath(),
                                                   settings.getOptions(), execution, statistics, true) {
        @Override
        protected @NotNull List<String> getBasicCommand() {
          // The target is passed relative to the base directory, for example base /work/app and
          // directory /work/app/composer give the argument composer.
          return ComposerUtils.getCreateProjectCommand(settings.getPackage(), myVersion,
                                                       FileUtil.getRelativePath(FileUtil.toSystemIndependentName(baseDirPath.toString()), // should never be null
                                                                                FileUtil.toSystemIndependentName(tempFilePath.toString()), '/'));
        }

        @Override
        protected ComposerLogMessageBuilder.SummaryMessage createSuccessfulSummary() {
          return new ComposerLogMessageBuilder.SummaryMessage("Project was successfully created by Composer.");
        }

        @Override
        protected ComposerLogMessageBuilder.SummaryMessage createFailureSummary() {
          return new ComposerLogMessageBuilder.SummaryMessage("Failed to run 'create-project' command.");
        }

        @Override
        protected @Nls String getProgressTitle() {
          return PhpBundle.message("framework.composer.create.project.progress.title");
        }

        @Override
        protected @NlsSafe String getActionName() {
          return PhpBundle.message("framework.composer.create.project.from");
        }

        @Override
        protected boolean handleAfterCommandExecution(boolean success) {
          if (Files.isDirectory(tempFilePath)) {
            try {
              // When the directory is empty nothing is copied, and the directory is then neither
              // re-included nor deleted.
              if (copyTempDirectoryContents()) {
                final VirtualFile baseDir = LocalFileSystem.getInstance().findFileByNioFile(baseDirPath);
                if (baseDir == null) {
                  showErrorNotification(project,
                                        PhpBundle.message("framework.composer.project.generator.notification.content.failed.to.find",
                                                          baseDirPath));
                  // With the base directory missing from the virtual file system, the service is
                  // still configured below but install, require and Git init are skipped.
                  success = false;
                }

                // A final copy is needed because the lambda can't capture the reassigned
                // parameter.
                final boolean finalSuccess = success;
                // Deferred to the UI thread, where the service setup and the module model edits in
                // includeDir take place.
                ApplicationManager.getApplication().invokeLater(() -> {
                  ComposerDataService service = ComposerDataService.getInstance(project);
                  setUpComposerConfigPath(service, baseDirPath);
                  // Must be set before runInstall, which reads the execution back from the
                  // service.
                  service.setComposerExecution(execution);

                  final boolean hasAdditionalPackage = StringUtil.isNotEmpty(settings.getAdditionalPackage());
                  if (finalSuccess) {
                    // Install, require and Git init run strictly in sequence; a failure or a
                    // missing composer.json in one step stops the steps after it.
                    runInstall(project, () -> {
                      // A recursive asynchronous refresh lets the IDE see the files Composer just
                      // wrote.
                      VfsUtil.markDirtyAndRefresh(true, true, true, baseDir);
                      if (hasAdditionalPackage) {
                        runRequire(project, settings.getAdditionalPackage(), () -> {
                          VfsUtil.markDirtyAndRefresh(true, true, true, baseDir);
                          if (settings.isInitGit()) {
                            initGit(baseDir, project);
                          }
                        });
                      }
                      else if (settings.isInitGit()) {
                        initGit(baseDir, project);
                      }
                    });
                  }
                  // Runs even when the command failed, so the project never keeps the exclusion or
                  // the leftover directory once its contents were copied.
                  includeDir(tempFilePath, module);
                  try {
                    // A failed delete reuses the copy error message and is also logged.
                    EelFileUtils.deleteRecursively(tempFilePath);
                  }
                  catch (IOException deleteException) {
                    showComposerProjectGeneratorCopyErrorNotification();
                    LOG.warn("Failed to delete new temporary composer directory: " + tempFilePath);
                  }
                });
              }
            }
            catch (IOException e) {
              showComposerProjectGeneratorCopyErrorNotification();
              LOG.warn(e);
            }
          }

          return success;
        }

        private void showComposerProjectGeneratorCopyErrorNotification() {
          showErrorNotification(project, PhpBundle.message(
            "framework.composer.project.generator.failed.to.copy.temp.directory.0.content.to.project.root", tempFilePath.getFileName().toString()));
        }

        // Each top-level child is copied with merging into the base directory under the same name;
        // returns true when at least one child was copied, and an IOException propagates to the
        // catch in the hook.
        private boolean copyTempDirectoryContents() throws IOException {
          boolean copied = false;
          try (Stream<Path> paths = Files.list(tempFilePath)) {
            // The cast lets a for-each walk the stream, which try-with-resources closes because
            // Files.list keeps the directory open.
            for (Path child : ((Iterable<Path>)paths::iterator)) {
              PhpNioMigrationUtilWrapperKt.copyFileOrDirectoryMerging(child, baseDirPath.resolve(child.getFileName()));
              copied = true;
            }
          }
          return copied;
        }

        @Override
        protected @Nullable ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> getExecutorGenerator() {
          return null;
        }
      };

    // Starts create-project; everything after the copy happens inside handleAfterCommandExecution.
    executor.execute();
  }

  /**
   * Does nothing when the root is null or when getInstance returns no initializer; otherwise the
   * repository is created in a cancellable background task.
   */
  private static void initGit(@Nullable final VirtualFile rootDir, final @NotNull Project project) {
    final GitRepositoryInitializer gitRepositoryInitializer = GitRepositoryInitializer.getInstance();
    if (rootDir != null && gitRepositoryInitializer != null) {
      Task.Backgroundable task = new Task.Backgroundable(project, PhpBundle.message("progress.title.initializing.git.repository"), true,
                                                         PerformInBackgroundOption.ALWAYS_BACKGROUND) {
        @Override
        public void run(@NotNull ProgressIndicator indicator) {
          gitRepositoryInitializer.initRepository(project, rootDir, true);
        }
      };
      task.queue();
    }
  }

  /**
   * Runs the Composer command in a cancellable background task; the success callback is handed to
   * the shared application executor, so it runs off the UI thread and may queue further tasks.
   */
  private static void runComposerAction(@NotNull Project project, final @NotNull ComposerCommandExecutor commandExecutor, final @Nullable Runnable onSuccess) {
    Task.Backgroundable task = new Task.Backgroundable(project, commandExecutor.getTitle(), true, PerformInBackgroundOption.ALWAYS_BACKGROUND) {
      @Override
      public void run(@NotNull ProgressIndicator indicator) {
        commandExecutor.doRun(indicator);
      }

      @Override
      public void onSuccess() {
        // A null callback ends the chain after this command.
        if (onSuccess != null) {
          AppExecutorUtil.getAppExecutorService().execute(onSuccess);
        }
      }
    };
    task.queue();
  }

  /**
   * Looks composer.json up afresh each time; when it is missing the user is notified and the
   * callback never runs, so later steps such as Git init are skipped.
   */
  private static void runRequire(@NotNull Project project, @NotNull final String packageName, final @Nullable Runnable onSuccess) {
    VirtualFile configFile = findConfigFile(project);
    if (configFile == null) {
      showErrorNotification(project, PhpBundle.message("framework.composer.project.generator.notification.content.failed.to.find.composer.json"));
      return;
    }

    final ComposerDataService service = ComposerDataService.getInstance(project);
    ComposerCommandExecutor commandExecutor =
      ComposerRequirePackageAction.createExecutor(project, packageName, service.getComposerExecution(),
                                                  configFile, "--no-interaction", null, true);
    runComposerAction(project, commandExecutor, onSuccess);
  }

  /**
   * Same as runRequire but for install, which is always the first step after a successful
   * create-project.
   */
  private static void runInstall(@NotNull Project project, final @Nullable Runnable onSuccess) {
    VirtualFile configFile = findConfigFile(project);
    if (configFile == null) {
      showErrorNotification(project, PhpBundle.message("framework.composer.project.generator.notification.content.failed.to.find.composer.json"));
      return;
    }

    ComposerDataService service = ComposerDataService.getInstance(project);
    ComposerCommandExecutor commandExecutor =
      ComposerInstallAction.createExecutor(project, service.getComposerExecution(), configFile, "--no-interaction", null, true);
    runComposerAction(project, commandExecutor, onSuccess);
  }

  /**
   * Returns composer.json at the top level of the guessed project directory, or null when either
   * the directory or the file is missing.
   */
  private static @Nullable VirtualFile findConfigFile(@NotNull Project project) {
    VirtualFile projectDir = ProjectUtil.guessProjectDir(project);
    if (projectDir == null) {
      return null;
    }

    // A synchronous, non-recursive refresh makes a composer.json that was just copied in visible
    // to findChild.
    VfsUtil.markDirtyAndRefresh(false, false, false, projectDir);
    return projectDir.findChild("composer.json");
  }

  /**
   * Only the top level of the base directory is searched, for a regular file named composer.json;
   * its path is stored with forward slashes, for example C:\work\app\composer.json becomes
   * C:/work/app/composer.json.
   */
  private static void setUpComposerConfigPath(final ComposerDataService service, final Path baseDirPath) {
    try (Stream<Path> paths = Files.list(baseDirPath)) {
      final Optional<Path> composerJson =
        paths.filter(path -> Files.isRegularFile(path) && "composer.json".equals(path.getFileName().toString())).findFirst();
      if (composerJson.isPresent()) {
        String composerJsonPath = FileUtil.toSystemIndependentName(composerJson.get().toString());
        service.setConfigPathAndLibraryUpdateStatus(composerJsonPath, true);
      }
    }
    catch (IOException ignored) {
      // A listing failure is only logged, leaving the service without a config path.
      LOG.warn("Failed to list files in Composer project directory: " + baseDirPath);
    }
  }

  /**
   * Adds the path as an excluded folder of the first content entry whose root contains it or
   * equals it, since the last argument of isAncestor is false.
   */
  private static void excludeDir(Path nioPath, Module module) {
    final ModifiableRootModel model = ModuleRootManager.getInstance(module).getModifiableModel();
    final ContentEntry[] contentEntries = model.getContentEntries();

    String path = FileUtil.toSystemIndependentName(nioPath.toString());
    String url = VfsUtilCore.pathToUrl(path);
    boolean processed = false;
    for (ContentEntry entry : contentEntries) {
      String rootPath = VfsUtilCore.urlToPath(entry.getUrl());
      if (FileUtil.isAncestor(rootPath, path, false)) {
        entry.addExcludeFolder(url);
        processed = true;
        break;
      }
    }
    // A modifiable model must be either committed or disposed; it is committed inside a write
    // action only when an entry changed.
    if (processed) {
      ApplicationManager.getApplication().runWriteAction((Runnable)() -> model.commit());
    }
    else {
      model.dispose();
    }
  }

  /**
   * Reverses excludeDir, but only looks at the first content entry; when the directory, an entry
   * or a matching exclusion is missing, nothing changes.
   */
  private static void includeDir(Path nioPath, Module module) {
    // Refreshing first makes the directory Composer created visible to the virtual file system
    // before it is compared with the exclusions.
    final VirtualFile dir = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(nioPath);
    if (dir == null) return;

    final ModifiableRootModel modifiableModel = ModuleRootManager.getInstance(module).getModifiableModel();
    final ContentEntry[] entries = modifiableModel.getContentEntries();
    if (entries.length == 0) {
      modifiableModel.dispose();
      return;
    }

    ExcludeFolder excludeFolder = null;
    final String path = dir.getPath();
    for (ExcludeFolder folder : entries[0].getExcludeFolders()) {
      if (dir.equals(folder.getFile()) || FileUtil.pathsEqual(path, folder.getUrl())) {
        excludeFolder = folder;
        break;
      }
    }

    if (excludeFolder == null) {
      modifiableModel.dispose();
      return;
    }

    // Removal and commit happen only after a match, and every path without one disposes the model
    // instead.
    entries[0].removeExcludeFolder(excludeFolder);
    ApplicationManager.getApplication().runWriteAction((Runnable)() -> modifiableModel.commit());
  }

  @Override
  public @NotNull ProjectGeneratorPeer<ComposerProjectSettings> createPeer() {
    return new ComposerProjectPeer();
  }

  /**
   * Shared error path with the same group and title as the download failure notice, so all
   * generator errors look alike to the user.
   */
  private static void showErrorNotification(Project project, @NlsContexts.NotificationContent String content) {
    Notification errorNotification = new Notification(ComposerUtils.getComposerGroupDisplayId(),
                                                      PhpBundle.message("framework.composer.project.generation.error.title"),
                                                      content,
                                                      NotificationType.ERROR);
    Notifications.Bus.notify(errorNotification, project);
  }

  @Override
  public @NonNls @Nullable String getHelpId() {
    return "create.composer.project.dialog";
  }
}
