/*
 * Builds a new project by running Composer's create-project into a not-yet-existing directory
 * named from "composer" inside the base directory, then copying the result into the project root.
 * generateProject chooses a phar, either downloaded or already on disk, and excludes the temporary
 * directory from the module's first content entry so the IDE ignores it while Composer writes. It
 * then starts a ComposerCommandExecutor whose overrides build the command, report failures and, in
 * onFinish, copy the output. Afterwards, on the event thread, the directory is re-included and
 * deleted, and the phar, composer.json and PHP paths are stored in ComposerDataService.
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

  @Override
  public String getDescription() {
    return PhpBundle.message("framework.composer.project.generator.description");
  }

  @Override
  public boolean isPrimaryGenerator() {
    // This generator is offered as a primary one only when the IDE is PhpStorm.
    return PlatformUtils.isPhpStorm();
  }

  @Override
  public void generateProject(@NotNull final Project project, @NotNull final VirtualFile baseDir, @NotNull final ComposerProjectSettings settings,
                                 @NotNull final Module module) {
    final File baseDirFile = new File(baseDir.getPath());
    // The helper returns a path under the base directory that does not exist yet, such as composer
    // or composer1; the delete makes sure nothing occupies it before Composer creates it.
    final File tempFile = FileUtil.findSequentNonexistentFile(baseDirFile, "composer", "");
    tempFile.delete();

    String composerPath;
    if (settings.isDownload()) {
      final VirtualFile tempPhar = ComposerUtils.downloadPhar(project, null, baseDir.getPath());
      // A null result means the download failed, so generation stops before any folder is excluded
      // or any command runs.
      if (tempPhar == null) {
        showErrorNotification(project, null, PhpBundle.message("framework.composer.failed.to.download.composer.phar"));
        LOG.warn("Cannot download composer.phar file");
        return;
      }
      composerPath = tempPhar.getPath();
    }
    else {
      composerPath = settings.getExistingComposerPath();
    }
    // The exclusion has to be registered before execute, because the directory is filled while the
    // command runs.
    excludeDir(tempFile, module);

    ComposerCommandExecutor executor = new ComposerCommandExecutor(project, settings.getPackage(), settings.getVersion(), baseDir, composerPath) {
      // Success feedback is deliberately empty; all completion work happens in onFinish.
      @Override
      protected void provideFeedback(boolean success, String outputToReport, ComposerPackage actualPackage, String version) {
      }

      @Override
      protected void showFailureOutput(final String outputToReport, boolean cancelledByUser, final String message, final Project project) {
        NotificationListener listener = new NotificationListener() {
          @Override
          public void hyperlinkUpdate(@NotNull Notification notification, @NotNull HyperlinkEvent event) {
            JBPopup popup = ComposerCommandExecutor.createPopupToShow(outputToReport, message, project);
            popup.showCenteredInCurrentWindow(project);
          }
        };
        // The message differs for a user cancellation, and the notification link opens a popup
        // with the captured Composer output.
        showErrorNotification(project, listener, cancelledByUser
                                                 ? PhpBundle.message("framework.composer.command.create.project.was.cancelled.check.its.output")
                                                 : PhpBundle.message("framework.composer.failed.to.run.create.project.command.more"));
      }

      @Override
      protected String[] getCommand(Project project, ComposerPackage vendorProject, String version, String pharPath) {
        // The command targets the temporary directory rather than baseDir, because baseDir may
        // already hold files, the downloaded phar for one.
        return ComposerUtils.getCreateProjectCommand(vendorProject, version, pharPath, tempFile.getAbsolutePath(), settings.getPhpPath(), settings.getOptions());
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
        // Copying happens only when Composer left a non-empty directory; a copy failure is
        // reported, but the cleanup below still runs.
        if (tempFile.isDirectory() && tempFile.list().length != 0) {
          try {
            FileUtil.copyDir(tempFile, baseDirFile);
          }
          catch (IOException e) {
            showErrorNotification(project, null, PhpBundle.message("framework.composer.project.generator.failed.to.copy.temp.directory.0.content.to.project.root", tempFile.getName()));
            LOG.warn(e);
          }
        }
        // This runs whether or not the command succeeded, so the temporary directory is always
        // cleaned up and the chosen phar and PHP paths are always recorded.
        ApplicationManager.getApplication().invokeLater(new Runnable() {
          @Override
          public void run() {
            // Re-including must precede deletion: includeDir resolves the directory through the
            // file system and returns early if it is already gone, which would leave a stale
            // exclude entry.
            includeDir(tempFile, module);
            FileUtil.delete(tempFile);
            ComposerDataService service = ComposerDataService.getInstance(project);
            service.setPath(composerPath);
            setUpComposerConfigPath(service, baseDirFile);
            service.setPhpPath(settings.getPhpPath());
          }
        });
      }
    };
    executor.execute();
  }

  /**
   * Only the top level of the base directory is scanned, and the first regular file named
   * composer.json wins; library updating is switched on with it. A null listing, for example when
   * the path is not a directory, leaves the service unchanged.
   */
  private static void setUpComposerConfigPath(ComposerDataService service, File baseDirFile) {
    File[] files = baseDirFile.listFiles();
    if (files == null) return;

    for (File file : files) {
      if (file.isFile() && "composer.json".equals(file.getName())) {
        String composerJsonPath = FileUtil.toSystemIndependentName(file.getPath());
        service.setConfigPathAndLibraryUpdateStatus(composerJsonPath, true);
        return;
      }
    }
  }

  /**
   * Only the first content entry receives the exclusion; with no entries the modifiable model is
   * disposed so it is released without changes.
   */
  private static void excludeDir(File tempFile, Module module) {
    final ModifiableRootModel model = ModuleRootManager.getInstance(module).getModifiableModel();
    final ContentEntry[] entries = model.getContentEntries();
    if (entries.length == 0) {
      model.dispose();
      return;
    }
    entries[0].addExcludeFolder(VfsUtilCore.pathToUrl(FileUtil.toSystemIndependentName(tempFile.getPath())));
    // The root model change is committed inside a write action, as the platform requires for
    // project model edits.
    ApplicationManager.getApplication().runWriteAction(new Runnable() {
      @Override
      public void run() {
        model.commit();
      }
    });
  }

  private static void includeDir(File tempFile, Module module) {
    // The refresh makes the file system aware of the directory Composer created before it is
    // compared with the exclude folders.
    final VirtualFile file = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(tempFile);
    if (file == null) return;
    final ModifiableRootModel model = ModuleRootManager.getInstance(module).getModifiableModel();
    final ContentEntry[] entries = model.getContentEntries();
    if (entries.length == 0) {
      model.dispose();
      return;
    }

    ExcludeFolder targetFolder = null;
    final String fileUrl = file.getUrl();
    for (ExcludeFolder folder: entries[0].getExcludeFolders()) {
      // An exclude folder may match either by its resolved file or by its URL text, since the
      // folder was registered by URL before the directory existed.
      if (file.equals(folder.getFile()) || FileUtil.pathsEqual(fileUrl, folder.getUrl())) {
         targetFolder = folder;
        break;
      }
    }
    // With no matching exclude folder, the model is disposed unchanged.
    if (targetFolder == null) {
      model.dispose();
      return;
    }
    entries[0].removeExcludeFolder(targetFolder);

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
   * The listener may be null, in which case the notification carries no hyperlink handling.
   */
  private static void showErrorNotification(Project project, NotificationListener listener, String message) {
    Notification notification =
      new Notification(ComposerUtils.COMPOSER_GROUP_DISPLAY_ID, PhpBundle.message("framework.composer.project.generation.error.title"), message, NotificationType.ERROR, listener);
    Notifications.Bus.notify(notification, project);
  }

  @NonNls
  @Nullable
  @Override
  public String getHelpId() {
    return "create.composer.project.dialog";
  }
}
