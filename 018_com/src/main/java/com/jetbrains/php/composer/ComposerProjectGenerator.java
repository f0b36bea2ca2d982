/*
 * Creates a PHP project by running Composer's create-project command from the IDE's project
 * wizard. generateProject resolves a composer executable, either a downloaded phar or a path the
 * user entered, and reserves a temporary directory under the project root. It excludes that
 * directory from the module and hands a customised ComposerCommandExecutor a create-project
 * command aimed at it. When the command finishes, a callback copies the produced files into the
 * root, lifts the exclusion, deletes the temporary directory and records the composer path for the
 * project.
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
    // Marks this generator as the primary one only when the IDE is PhpStorm.
    return PlatformUtils.isPhpStorm();
  }

  @NonNls
  @Nullable
  @Override
  public String getHelpId() {
    return "create.composer.project.dialog";
  }

  @Override
  public void generateProject(@NotNull final Project project, @NotNull final VirtualFile baseDir,
                              @NotNull final ComposerProjectSettings settings, @NotNull final Module module) {
    // create-project writes into a directory inside baseDir named from the prefix composer that
    // does not exist yet, not straight into the root; its content is copied over afterwards.
    final File baseDirFile = new File(baseDir.getPath());
    final File tempFile = FileUtil.findSequentNonexistentFile(baseDirFile, "composer", "");
    tempFile.delete();

    final String composerPath;
    if (settings.isDownload()) {
      // The phar is fetched into baseDir; a null result aborts before any exclusion is added, so
      // nothing needs undoing.
      VirtualFile file = ComposerUtils.downloadPhar(project, null, baseDir.getPath());
      if (file == null) {
        showErrorNotification(project, null, PhpBundle.message("framework.composer.failed.to.download.composer.phar"));
        LOG.warn("Cannot download composer.phar file");
        return;
      }
      composerPath = file.getPath();
    } else {
      // Otherwise the path is used as entered; it is not checked here.
      composerPath = settings.getExistingComposerPath();
    }
    // The temporary directory is excluded from the module before the command fills it;
    // afterCreation lifts the exclusion again.
    excludeDir(tempFile, module);
    // The anonymous executor overrides only the command, texts and failure reporting; running the
    // command is left to the base class.
    final ComposerCommandExecutor executor = new ComposerCommandExecutor(project, settings.getPackage(), settings.getVersion(),
                                                                         baseDir, composerPath) {
      @Override
      protected void provideFeedback(boolean success, String output, ComposerPackage aPackage, String version) {
        // do not do anything
      }

      @Override
      protected void showFailureOutput(final String outputToReport, final boolean cancelledByUser, final String message, final Project project) {
        // Clicking the notification's link builds and shows a popup with the command output and
        // message.
        NotificationListener listener = new NotificationListener() {
          @Override
          public void hyperlinkUpdate(@NotNull Notification notification, @NotNull HyperlinkEvent event) {
            JBPopup popup = ComposerCommandExecutor.createPopupToShow(outputToReport, message, project);
            popup.showCenteredInCurrentWindow(project);
          }
        };
        // The text differs between a user cancellation and a failure.
        showErrorNotification(project, listener, cancelledByUser
                                                 ? PhpBundle.message("framework.composer.command.create.project.was.cancelled.check.its.output")
                                                 : PhpBundle.message("framework.composer.failed.to.run.create.project.command.more"));
      }

      @Override
      protected String[] getCommand(Project project, ComposerPackage composerPackage, String version, String composerPath) {
        // The create-project target is the temporary directory's absolute path, not baseDir.
        return ComposerUtils.getCreateProjectCommand(project, composerPackage, version, composerPath, tempFile.getAbsolutePath());
      }

      @Override
      protected String getProgressTitle() {
        return PhpBundle.message("framework.composer.create.project.progress.title");
      }

      @Override
      protected String getActionName() {
        return PhpBundle.message("framework.composer.create.project.from");
      }
    };
    final Runnable afterCreation = new Runnable() {
      @Override
      public void run() {
        // Files are copied only when create-project left a non-empty directory; otherwise the copy
        // is skipped but the cleanup below still runs. The isDirectory check comes first because
        // list() returns null for anything that is not a directory.
        if (tempFile.isDirectory() && tempFile.list().length != 0) {
          try {
            FileUtil.copyDir(tempFile, baseDirFile);
          }
          catch (IOException e) {
            // A copy failure is reported and logged, and cleanup continues anyway.
            showErrorNotification(project, null, PhpBundle
              .message("framework.composer.project.generator.failed.to.copy.temp.directory.0.content.to.project.root", tempFile.getName()));
            LOG.warn(e);
          }
        }
        //noinspection SSBasedInspection
        includeDir(tempFile, module);
        FileUtil.delete(tempFile);
        //noinspection SSBasedInspection
        ComposerDataService service = ComposerDataService.getInstance(project);
        // Stores whichever composer path was used, downloaded or existing, in the project's
        // Composer data service.
        service.setPath(composerPath);
      }
    };
    // Starts the command with afterCreation as its completion callback.
    executor.execute(afterCreation);
  }

  /**
   * Adds file as an exclude folder of the module's first content entry and commits the root model
   * inside a write action, which root model changes require.
   */
  private static void excludeDir(File file, final Module module) {
    final ModifiableRootModel model = ModuleRootManager.getInstance(module).getModifiableModel();
    ContentEntry[] entries = model.getContentEntries();
    if (entries.length == 0) {
      // A modifiable model that is not committed is disposed; with no content entry there is
      // nowhere to add the exclusion.
      model.dispose();
      return;
    }

    final ContentEntry entry = entries[0];
    // The path is turned into a system-independent file URL before it is registered as an exclude
    // folder.
    entry.addExcludeFolder(VfsUtilCore.pathToUrl(FileUtil.toSystemIndependentName(file.getPath())));
    ApplicationManager.getApplication().runWriteAction(new Runnable() {
      @Override
      public void run() {
        model.commit();
      }
    });
  }

  /**
   * Reverses excludeDir by finding the exclude folder whose file equals the directory and removing
   * it; every early exit disposes the model instead of committing it.
   */
  private static void includeDir(File file, final Module module) {
    // Refreshing makes a directory created outside the IDE visible; null means it does not exist,
    // and nothing is changed.
    VirtualFile dir = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(file);
    if (dir == null) {
      return;
    }
    final ModifiableRootModel model = ModuleRootManager.getInstance(module).getModifiableModel();
    ContentEntry[] entries = model.getContentEntries();
    if (entries.length == 0) {
      model.dispose();
      return;
    }
    final ContentEntry entry = entries[0];
    ExcludeFolder toRemove = null;
    for (ExcludeFolder folder : entry.getExcludeFolders()) {
      if (dir.equals(folder.getFile())) {
        toRemove = folder;
        break;
      }
    }

    if (toRemove == null) {
      model.dispose();
      return;
    }

    entry.removeExcludeFolder(toRemove);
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
   * Posts an error notification in the Composer group; listener may be null for messages without a
   * link.
   */
  private static void showErrorNotification(Project project, NotificationListener listener, String content) {
    Notification errorNotification = new Notification(ComposerUtils.COMPOSER_GROUP_DISPLAY_ID,
                                                      PhpBundle.message("framework.composer.project.generation.error.title"),
                                                      content,
                                                      NotificationType.ERROR, listener);
    Notifications.Bus.notify(errorNotification, project);
  }
}
