/*
 * Creates a new project by running Composer create-project into a temporary folder inside the base
 * directory, then copying the result to the project root. generateProject first downloads or picks
 * a composer executable and excludes the temp folder from the module. It then starts a
 * ComposerCommandExecutor whose overrides build the command and turn failures into error
 * notifications. When the executor finishes, it copies the files and then, on the UI thread,
 * re-includes and deletes the temp folder and stores the Composer, composer.json and PHP paths in
 * ComposerDataService. tempFile, baseDirFile and settings are captured and shared by all these
 * callbacks.
 */
package com.jetbrains.php.composer;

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

import javax.swing.event.HyperlinkEvent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerProjectGenerator extends WebProjectTemplate<ComposerProjectSettings> {
  private static final Logger LOG = Logger.getInstance("#" + ComposerProjectGenerator.class.getName());

  @Nls
  @NotNull
  @Override
  public String getName() {
    return PhpBundle.message("framework.composer.project.generator.name");
  }

  public String getDescription() {
    return PhpBundle.message("framework.composer.project.generator.description");
  }

  public boolean isPrimaryGenerator() {
    return PlatformUtils.isPhpStorm();
  }

  public void generateProject(@NotNull final Project project,
                              @NotNull VirtualFile baseDir,
                              @NotNull final ComposerProjectSettings settings,
                              final @NotNull Module module) {
    final File baseDirFile = new File(baseDir.getPath());
    // Picks a path in baseDir, with a name starting with "composer", that does not exist yet, so
    // create-project never writes into an existing folder.
    final File tempFile = FileUtil.findSequentNonexistentFile(baseDirFile, "composer", "");
    // Only the path is needed; deleting it leaves the location empty for the command to create.
    tempFile.delete();

    String composerPath;
    if (settings.isDownload()) {
      VirtualFile composerFile = ComposerUtils.downloadPhar(project, null, baseDir.getPath());
      // A failed download stops generation here, before anything has been excluded, so there is
      // nothing to undo.
      if (composerFile == null) {
        showErrorNotification(project, null, PhpBundle.message("framework.composer.failed.to.download.composer.phar"));
        LOG.warn("Cannot download composer.phar file");
        return;
      }
      composerPath = composerFile.getPath();
    } else {
      composerPath = settings.getExistingComposerPath();
    }

    // The temp folder is kept out of the module's content while create-project fills it;
    // includeDir reverses this in onFinish.
    excludeDir(tempFile, module);

    // composerPath is assigned in two branches and so is not effectively final; this copy can be
    // captured by the anonymous executor and the later Runnable.
    final String finalComposerPath = composerPath;

    ComposerCommandExecutor executor = new ComposerCommandExecutor(project,
                                                                   settings.getPackage(),
                                                                   settings.getVersion(),
                                                                   baseDir,
                                                                   finalComposerPath) {

      // Left empty, so no per-package feedback is shown for project creation.
      @Override
      protected void provideFeedback(boolean success,
                                     String exceptionMessage,
                                     ComposerPackage composerPackage,
                                     String packageVersion) {
      }

      @Override
      protected void showFailureOutput(String outputToReport,
                                       boolean cancelledByUser,
                                       String commandToRerun,
                                       final Project project) {
        // Clicking the notification's link opens a popup with the failed output and the command to
        // rerun.
        NotificationListener linkListener = new NotificationListener() {
          @Override
          public void hyperlinkUpdate(@NotNull Notification notification, @NotNull HyperlinkEvent event) {
            JBPopup popup = createPopupToShow(outputToReport, commandToRerun, project);
            popup.showCenteredInCurrentWindow(project);
          }
        };

        showErrorNotification(project, linkListener,
                              cancelledByUser
                              ? PhpBundle.message("framework.composer.command.create.project.was.cancelled.check.its.output")
                              : PhpBundle.message("framework.composer.failed.to.run.create.project.command.more"));
      }

      @Override
      protected String[] getCommand(Project project, ComposerPackage composerPackage, String packageVersion, String composerPath) {
        // The target directory is the temp folder, not baseDir, and the PHP path and extra options
        // come from the wizard settings.
        return ComposerUtils.getCreateProjectCommand(composerPackage, packageVersion, composerPath, tempFile.getAbsolutePath(),
                                                     settings.getPhpPath(), settings.getOptions());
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
        // Runs whether or not the command succeeded: any non-empty temp directory is copied, so a
        // cancelled run that wrote some files still has them copied. isDirectory is checked first,
        // so list() is not called on a path that is not a directory.
        if (tempFile.isDirectory() && tempFile.list().length != 0) {
          try {
            FileUtil.copyDir(tempFile, baseDirFile);
          } catch (IOException e) {
            // A copy failure is reported and logged, but the cleanup below still runs.
            showErrorNotification(project, null, PhpBundle
              .message("framework.composer.project.generator.failed.to.copy.temp.directory.0.content.to.project.root", tempFile.getName()));
            LOG.warn(e);
          }
        }

        // Changing the module model and the service is queued with invokeLater to run later on the
        // UI thread, after the command has finished.
        ApplicationManager.getApplication().invokeLater(new Runnable() {
          @Override
          public void run() {
            // Must come before the delete, because includeDir finds the folder through
            // refreshAndFindFileByIoFile and returns early if it no longer exists.
            includeDir(tempFile, module);
            FileUtil.delete(tempFile);
            final ComposerDataService service = ComposerDataService.getInstance(project);
            service.setPath(finalComposerPath);
            // Looks in baseDirFile, where the copied project files now are.
            setUpComposerConfigPath(service, baseDirFile);
            service.setPhpPath(settings.getPhpPath());
          }
        });
      }
    };

    executor.execute();
  }

  /**
   * Scans only the top level of baseDir for a regular file named composer.json and stores its
   * path, in system-independent form, with the library update flag set to true. It stops at the
   * first match. When there is no match, or listFiles returns null, the stored config path is left
   * unchanged.
   */
  private static void setUpComposerConfigPath(final ComposerDataService service, final File baseDir) {
    @Nullable final File[] files = baseDir.listFiles();
    if (files == null) return;
    for (File file : files) {
      if (file.isFile() && "composer.json".equals(file.getName())) {
        String configPath = FileUtil.toSystemIndependentName(file.getPath());
        service.setConfigPathAndLibraryUpdateStatus(configPath, true);
        return;
      }
    }
  }

  /**
   * Marks the folder as excluded in the module's first content entry and commits inside a write
   * action. With no content entries, the modifiable model is disposed without committing, so it is
   * never left open.
   */
  private static void excludeDir(File file, Module module) {
    final ModifiableRootModel model = ModuleRootManager.getInstance(module).getModifiableModel();
    final ContentEntry[] contentEntries = model.getContentEntries();
    if (contentEntries.length == 0) {
      model.dispose();
      return;
    }

    contentEntries[0].addExcludeFolder(VfsUtilCore.pathToUrl(FileUtil.toSystemIndependentName(file.getPath())));
    ApplicationManager.getApplication().runWriteAction(new Runnable() {
      @Override
      public void run() {
        model.commit();
      }
    });
  }

  /**
   * Undoes excludeDir. It returns before obtaining a model if the folder is not in the VFS, and
   * disposes the model if there is no content entry or no matching exclude folder.
   */
  private static void includeDir(File file, Module module) {
    final VirtualFile vFile = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(file);
    if (vFile == null) return;

    final ModifiableRootModel model = ModuleRootManager.getInstance(module).getModifiableModel();
    final ContentEntry[] contentEntries = model.getContentEntries();
    if (contentEntries.length == 0) {
      model.dispose();
      return;
    }

    ExcludeFolder excludeFolder = null;
    final String path = vFile.getPath();
    for (ExcludeFolder folder : contentEntries[0].getExcludeFolders()) {
      // Matches by file or by path, since an exclude folder's file may not resolve.
      if (vFile.equals(folder.getFile()) || FileUtil.pathsEqual(path, VfsUtilCore.urlToPath(folder.getUrl()))) {
        excludeFolder = folder;
        break;
      }
    }
    if (excludeFolder == null) {
      model.dispose();
      return;
    }

    // The exclusion is removed only from the first content entry, the same entry excludeDir added
    // it to.
    contentEntries[0].removeExcludeFolder(excludeFolder);
    ApplicationManager.getApplication().runWriteAction(new Runnable() {
      @Override
      public void run() {
        model.commit();
      }
    });
  }

  @NotNull
  @Override
  public WebProjectGenerator.GeneratorPeer<ComposerProjectSettings> createPeer() {
    return new ComposerProjectPeer();
  }

  /**
   * Posts an error notification in the Composer group under a fixed title; linkListener may be
   * null, which passes no link handler.
   */
  private static void showErrorNotification(Project project, NotificationListener linkListener, String message) {
    Notification notification = new Notification(ComposerUtils.COMPOSER_GROUP_DISPLAY_ID,
                                                 PhpBundle.message("framework.composer.project.generation.error.title"),
                                                 message, NotificationType.ERROR, linkListener);
    Notifications.Bus.notify(notification, project);
  }

  @Nullable
  @Override
  public @NonNls String getHelpId() {
    return "create.composer.project.dialog";
  }
}
