/*
 * Creates a project from a Composer package. It gets composer.phar, either by downloading it into
 * the project folder or from the path in the settings, and runs create-project into a temporary
 * subfolder of the project root. When the command finishes, the subfolder's contents are copied to
 * the root. The subfolder is excluded from the module's first content entry before the run, then
 * included again and deleted in a later UI task. After that, the project's ComposerDataService
 * gets the phar path, the composer.json found in the root, and the PHP path. Errors show as
 * notifications, and for a failed command the notification link opens a popup with the command
 * output.
 */
package com.jetbrains.php.composer;

import com.intellij.icons.AllIcons;
import com.intellij.ide.util.projectWizard.WebProjectTemplate;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationListener;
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
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.platform.WebProjectGenerator;
import com.intellij.util.PlatformUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.addDependency.ComposerPackage;

import java.io.File;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.event.HyperlinkEvent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerProjectGenerator extends WebProjectTemplate<ComposerProjectSettings> {
  private static final Logger LOG = Logger.getInstance("#" + ComposerProjectGenerator.class.getName());

  @NotNull
  @Nls
  public String getName() {
    return PhpBundle.message("framework.composer.project.generator.name");
  }

  public String getDescription() {
    return PhpBundle.message("framework.composer.project.generator.description");
  }

  public Icon getIcon() {
    return AllIcons.Welcome.OpenProject;
  }

  /**
   * Primary generator only when running in PhpStorm.
   */
  public boolean isPrimaryGenerator() {
    return PlatformUtils.isPhpStorm();
  }

  @Override
  public void generateProject(@NotNull final Project project,
                              @NotNull final VirtualFile baseDir,
                              @NotNull final ComposerProjectSettings settings,
                              @NotNull final Module module) {
    final File baseDirFile = new File(baseDir.getPath());
    // Picks a path in the project root whose name starts with "composer" and does not exist yet.
    final File tempFile = FileUtil.findSequentNonexistentFile(baseDirFile, "composer", "");

    // Makes sure nothing is at the chosen path, so the command creates the folder itself.
    tempFile.delete();

    String pharPath;
    // If the download fails, it reports the error and returns before anything is excluded or run.
    if (settings.isDownload()) {
      VirtualFile file = ComposerUtils.downloadPhar(project, null, baseDir.getPath());
      if (file == null) {
        showErrorNotification(project, null, PhpBundle.message("framework.composer.failed.to.download.composer.phar"));
        LOG.warn("Cannot download composer.phar file");
        return;
      }
      pharPath = file.getPath();
    }
    else {
      pharPath = settings.getExistingComposerPath();
    }
    // Excluded before the command runs. The exclusion is removed again by includeDir in onFinish.
    excludeDir(tempFile, module);

    // A final copy, so the anonymous executor can pass the path to the data service later.
    final String finalPharPath = pharPath;
    ComposerCommandExecutor executor = new ComposerCommandExecutor(project, settings.getPackage(), settings.getVersion(), baseDir, pharPath) {

      // Left empty: success and failure are handled in onFinish and showFailureOutput.
      @Override
      protected void provideFeedback(boolean successful,
                                     String output,
                                     ComposerPackage composerPackage,
                                     String packageVersion) {

      }

      @Override
      protected void showFailureOutput(final String outputToReport, final boolean cancelled, final String message, final Project project) {
        final NotificationListener notificationListener = new NotificationListener() {
          @Override
          public void hyperlinkUpdate(@NotNull Notification notification, @NotNull HyperlinkEvent event) {
            JBPopup popup = ComposerCommandExecutor.createPopupToShow(outputToReport, message, project);
            popup.showCenteredInCurrentWindow(project);
          }
        };

        // The message depends on whether the run was cancelled. The listener turns the
        // notification's link into a popup with the full output.
        showErrorNotification(project, notificationListener, cancelled
                                                             ? PhpBundle.message(
          "framework.composer.command.create.project.was.cancelled.check.its.output")
                                                             : PhpBundle.message(
          "framework.composer.failed.to.run.create.project.command.more"));
      }

      @Override
      protected String[] getCommand(Project project, ComposerPackage composerPackage, String version, String pharPath) {
        // The target directory is the temporary folder, not baseDir, so the package never writes
        // straight into the root.
        return ComposerUtils.getCreateProjectCommand(composerPackage, version, pharPath, tempFile.getAbsolutePath(),
                                                     settings.getPhpPath(),
                                                     settings.getOptions());
      }

      protected String getProgressTitle() {
        return PhpBundle.message("framework.composer.create.project.progress.title");
      }

      protected String getActionName() {
        return PhpBundle.message("framework.composer.create.project.from");
      }

      @Override
      protected void onFinish(boolean success) {
        // Runs whether or not the command succeeded, but copies only when it left a non-empty
        // directory. A copy failure is reported, and the cleanup below still runs.
        if (tempFile.isDirectory() && tempFile.list().length != 0) {
          try {
            FileUtil.copyDir(tempFile, baseDirFile);
          }
          catch (IOException e) {
            showErrorNotification(project, null, PhpBundle
              .message("framework.composer.project.generator.failed.to.copy.temp.directory.0.content.to.project.root", tempFile.getName()));
            LOG.warn(e);
          }
        }
        // The order matters here. includeDir finds the folder through a file-system refresh and
        // returns early if it is gone, so it must run before the delete. The config path is looked
        // up only after the copy, so a composer.json from the package is already in the root.
        ApplicationManager.getApplication().invokeLater(new Runnable() {
          public void run() {
            includeDir(tempFile, module);
            FileUtil.delete(tempFile);

            ComposerDataService dataService = ComposerDataService.getInstance(project);
            dataService.setPath(finalPharPath);
            setUpComposerConfigPath(dataService, baseDirFile);
            dataService.setPhpPath(settings.getPhpPath());
          }
        });
      }
    };
    executor.execute();
  }

  /**
   * Checks only the top level of baseDir and stops at the first regular file named composer.json,
   * which turns library updates on. If there is no match, or listFiles returns null, the service
   * is left unchanged.
   */
  private static void setUpComposerConfigPath(ComposerDataService dataService, File baseDir) {
    File[] files = baseDir.listFiles();
    if (files == null) return;
    for (File file : files) {
      if (file.isFile() && "composer.json".equals(file.getName())) {
        final String configPath = FileUtil.toSystemIndependentName(file.getPath());
        dataService.setConfigPathAndLibraryUpdateStatus(configPath, true);
        return;
      }
    }
  }

  /**
   * Without content entries, the modifiable model is disposed and nothing changes. Otherwise only
   * the first entry gets the exclusion, and the commit runs inside a write action.
   */
  private static void excludeDir(File tempDir, Module module) {
    final ModifiableRootModel model = ModuleRootManager.getInstance(module).getModifiableModel();
    final ContentEntry[] entries = model.getContentEntries();
    if (entries.length == 0) {
      model.dispose();
      return;
    }
    entries[0].addExcludeFolder(VfsUtilCore.pathToUrl(FileUtil.toSystemIndependentName(tempDir.getPath())));

    ApplicationManager.getApplication().runWriteAction(new Runnable() {
      public void run() {
        model.commit();
      }
    });
  }

  private static void includeDir(File tempDir, Module module) {
    final VirtualFile folder = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(tempDir);
    if (folder == null) return;

    final ModifiableRootModel model = ModuleRootManager.getInstance(module).getModifiableModel();
    final ContentEntry[] entries = model.getContentEntries();
    if (entries.length == 0) {
      model.dispose();
      return;
    }
    ExcludeFolder[] excluded = entries[0].getExcludeFolders();
    ExcludeFolder toRemove = null;
    String path = folder.getPath();
    for (ExcludeFolder folder1 : excluded) {
      // Matches either by virtual file or by comparing the entry's URL converted to a path, which
      // still matches when getFile returns no file. With no match, the model is disposed and not
      // committed.
      if (folder.equals(folder1.getFile()) || FileUtil.pathsEqual(path, VfsUtilCore.urlToPath(folder1.getUrl()))) {
        toRemove = folder1;
        break;
      }
    }
    if (toRemove == null) {
      model.dispose();
      return;
    }
    entries[0].removeExcludeFolder(toRemove);
    ApplicationManager.getApplication().runWriteAction(new Runnable() {
      public void run() {
        model.commit();
      }
    });
  }

  @NotNull
  public WebProjectGenerator.GeneratorPeer<ComposerProjectSettings> createPeer() {
    return new ComposerProjectPeer();
  }

  /**
   * An error notification in the Composer group. The listener may be null, and then the message
   * has no link action.
   */
  private static void showErrorNotification(Project project, NotificationListener notificationListener, String message) {
    Notification notification =
      new Notification(ComposerUtils.COMPOSER_GROUP_DISPLAY_ID, PhpBundle.message("framework.composer.project.generation.error.title"),
                       message, NotificationType.ERROR, notificationListener);
    Notifications.Bus.notify(notification, project);
  }

  @Nullable
  @NonNls
  public String getHelpId() {
    return "create.composer.project.dialog";
  }
}
