/*
 * Creates a new project by running Composer create-project for the chosen package and version.
 * generateProject picks the execution data, downloading composer.phar into the base directory when
 * the settings ask for it. It then runs Composer into a fresh temporary subdirectory, which is
 * excluded from the module beforehand, and copies the result into the base directory when the run
 * finishes. Afterwards, through invokeLater, it removes the exclusion, deletes the temporary
 * directory, points the Composer service at the root composer.json and stores the execution data.
 */
package com.jetbrains.php.composer;

import com.intellij.execution.ExecutionException;
import com.intellij.ide.util.projectWizard.WebProjectTemplate;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ExcludeFolder;
import com.intellij.openapi.roots.ModifiableRootModel;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.util.ThrowableNotNullFunction;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.platform.ProjectGeneratorPeer;
import com.intellij.util.PlatformUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.actions.ComposerCommandExecutor;
import com.jetbrains.php.composer.actions.ComposerOptionsManager;
import com.jetbrains.php.composer.actions.log.ComposerLogMessageBuilder;
import com.jetbrains.php.composer.statistics.ComposerActionStatistics;

import icons.PhpIcons;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerProjectGenerator extends WebProjectTemplate<ComposerProjectSettings> {
  private static final Logger LOG = Logger.getInstance(ComposerProjectGenerator.class);

  @Nls
  @NotNull
  @Override
  public String getName() {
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
  public boolean isPrimaryGenerator() {
    // This template is marked primary only when running in PhpStorm.
    return PlatformUtils.isPhpStorm();
  }

  @Override
  public void generateProject(@NotNull final Project project, @NotNull final VirtualFile baseDir,
                              @NotNull final ComposerProjectSettings settings, @NotNull final Module module) {
    final File baseDirFile = new File(baseDir.getPath());

    // Picks a name based on "composer" that does not yet exist under the base directory; only the
    // path is kept, and the delete keeps nothing at that path before Composer creates it.
    final File tempFile = FileUtil.findSequentNonexistentFile(baseDirFile, "composer", "");
    //noinspection ResultOfMethodCallIgnored
    tempFile.delete();

    final ComposerDataService.ExecutionData executionData;
    // If the download fails, an error notification is shown and generation stops before the module
    // is touched. If it succeeds, the user's executable choice, executable path and interpreter
    // are kept, but the downloaded phar path is put in their place.
    if (settings.isDownload()) {
      final VirtualFile downloadedPhar = ComposerUtils.downloadPhar(project, null, baseDir.getPath());
      if (downloadedPhar == null) {
        final Notification notification = new Notification(ComposerUtils.COMPOSER_GROUP_DISPLAY_ID,
                                  PhpBundle.message("framework.composer.project.generation.error.title"),
                                  PhpBundle.message("framework.composer.failed.to.download.composer.phar"),
                                  NotificationType.ERROR, null);
        Notifications.Bus.notify(notification, project);
        LOG.warn("Cannot download composer.phar file");
        return;
      }
      final ComposerDataService.ExecutionData data = settings.getExecutionData();
      executionData = ComposerDataService.constructExecutionData(data.useExecutable(), data.executablePath, data.interpreterId, downloadedPhar.getPath());
    }
    else {
      executionData = settings.getExecutionData();
    }
    // Excluding the temporary directory before the run keeps its contents out of the module;
    // includeDir undoes this in onFinish.
    excludeDir(tempFile, module);
    // The command prefix is computed only when the executor asks for it.
    final ComposerRunningData runningData = () -> executionData.getComposerCommandBeginning(null);
    final ComposerActionStatistics statistics =
      ComposerActionStatistics.create("create-project", "ComposerProjectGenerator", ComposerOptionsManager.Command.CREATE_PROJECT, settings.getOptions());

    ComposerOptionsManager.setCommandLineOptions(null, ComposerOptionsManager.Command.CREATE_PROJECT, null, settings.getOptions());
    final ComposerPackagedVersionedCommandExecutor executor =
      new ComposerPackagedVersionedCommandExecutor(project, settings.getPackage().getName(), settings.getVersion(), baseDir.getPath(),
                                                   settings.getOptions(), runningData, statistics, true) {
      @NotNull
      @Override
      protected List<String> getBasicCommand() {
        // Targets the temporary directory's absolute path instead of baseDir, so Composer writes
        // into a fresh folder that onFinish copies over.
        return ComposerUtils.getCreateProjectCommand(settings.getPackage(), myVersion, myRunningData, tempFile.getAbsolutePath());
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
      protected String getProgressTitle() {
        return PhpBundle.message("framework.composer.create.project.progress.title");
      }

      @Override
      protected String getActionName() {
        return PhpBundle.message("framework.composer.create.project.from");
      }

      @Override
      protected void onFinish(boolean success) {
        if (tempFile.isDirectory()) {
          final String[] files = tempFile.list();
          if (files != null && files.length != 0) {
            try {
              FileUtil.copyDir(tempFile, baseDirFile);
            }
            catch (IOException e) {
              showErrorNotification(project, PhpBundle.message(
                "framework.composer.project.generator.failed.to.copy.temp.directory.0.content.to.project.root", tempFile.getName()));
              LOG.warn(e);
            }
          }
        }
        // Module changes and service updates are deferred with invokeLater; includeDir runs before
        // the delete so it can still find the directory.
        ApplicationManager.getApplication().invokeLater(() -> {
          includeDir(tempFile, module);
          FileUtil.delete(tempFile);

          final ComposerDataService instance = ComposerDataService.getInstance(project);
          setUpComposerConfigPath(instance, baseDirFile);
          instance.setExecutionData(executionData);
        });
      }

      @Override
      @Nullable
      protected ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> getExecutorGenerator() {
        return null;
      }
    };
    executor.execute();
  }

  /**
   * Looks only at direct children of the base directory for a regular file named exactly
   * composer.json. The first match sets the config path with library updates enabled. If there is
   * no match or the directory cannot be listed, the service is left unchanged.
   */
  private static void setUpComposerConfigPath(ComposerDataService instance, final File baseDirFile) {
    final File[] baseDirContent = baseDirFile.listFiles();
    if (baseDirContent != null) {
      for (File child : baseDirContent) {
        if (child.isFile()) {
          final String name = child.getName();
          if ("composer.json".equals(name)) {
            final String composerJsonPath = FileUtil.toSystemIndependentName(child.getPath());
            instance.setConfigPathAndLibraryUpdateStatus(composerJsonPath, true);
            return;
          }
        }
      }
    }
  }

  /**
   * Adds the exclusion to the first content entry whose root contains the file, for example root
   * /home/p and file /home/p/composer1. It commits in a write action only if an entry matched;
   * otherwise it disposes the modifiable model.
   */
  private static void excludeDir(final File file, final Module module) {
    final ModifiableRootModel model = ModuleRootManager.getInstance(module).getModifiableModel();
    final ContentEntry[] contentEntries = model.getContentEntries();
    final String path = file.getPath();
    final String filePath = VfsUtilCore.urlToPath(path);
    boolean shouldCommit = false;
    for (ContentEntry contentEntry : contentEntries) {
      final String url = contentEntry.getUrl();
      final String basePath = VfsUtilCore.urlToPath(url);
      if (FileUtil.isAncestor(basePath, filePath, false)) {
        contentEntry.addExcludeFolder(VfsUtilCore.pathToUrl(FileUtil.toSystemIndependentName(path)));
        shouldCommit = true;
        break;
      }
    }
    if (shouldCommit) {
      ApplicationManager.getApplication().runWriteAction(() -> model.commit());
    } else {
      model.dispose();
    }
  }

  /**
   * Refreshes the file system so a directory created by the external process is visible. Only the
   * first content entry is searched, matching either the same virtual file or an equal path. When
   * there is no entry or no matching exclusion, the model is disposed without committing.
   */
  private static void includeDir(final File file, final Module module) {
    final VirtualFile dir = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(file);
    if (dir == null) {
      return;
    }

    final ModifiableRootModel model = ModuleRootManager.getInstance(module).getModifiableModel();
    final ContentEntry[] contentEntries = model.getContentEntries();
    if (contentEntries.length == 0) {
      model.dispose();
      return;
    }
    ExcludeFolder folderToRemove = null;
    final String path = dir.getPath();
    for (ExcludeFolder ex : contentEntries[0].getExcludeFolders()) {
      if (dir.equals(ex.getFile()) || FileUtil.pathsEqual(path, VfsUtilCore.urlToPath(ex.getUrl()))) {
        folderToRemove = ex;
        break;
      }
    }
    if (folderToRemove == null) {
      model.dispose();
      return;
    }
    contentEntries[0].removeExcludeFolder(folderToRemove);
    ApplicationManager.getApplication().runWriteAction(() -> model.commit());
  }

  @NotNull
  @Override
  public ProjectGeneratorPeer<ComposerProjectSettings> createPeer() {
    return new ComposerProjectPeer();
  }

  /**
   * Uses the same group and error title as the download-failure notification in generateProject.
   */
  private static void showErrorNotification(Project project, String text) {
    final Notification notification = new Notification(ComposerUtils.COMPOSER_GROUP_DISPLAY_ID,
                                                        PhpBundle.message("framework.composer.project.generation.error.title"),
                                                        text,
                                                        NotificationType.ERROR);
    Notifications.Bus.notify(notification, project);
  }

  @NonNls
  @Nullable
  @Override
  public String getHelpId() {
    return "create.composer.project.dialog";
  }
}
