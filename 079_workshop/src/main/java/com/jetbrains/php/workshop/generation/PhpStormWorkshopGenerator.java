/*
 * Creates a PHP workshop project by downloading a branch of a GitHub repository as a zip archive,
 * unpacking it into a scratch directory and copying the unpacked top-level entries into the
 * project base directory. The branch comes from the settings object built by the peer. After
 * copying, the base directory is refreshed and the per-project workshop service is marked enabled,
 * which the usage collector later reads. Any exception ends generation, deletes the cached archive
 * and scratch directory, and reports the message in a dialog and a notification.
 */
package com.jetbrains.php.workshop.generation;

import com.intellij.ide.util.projectWizard.WebProjectTemplate;
import com.intellij.lang.javascript.boilerplate.GithubDownloadUtil;
import com.intellij.lang.javascript.boilerplate.GithubProjectGeneratorPeer;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.platform.ProjectGeneratorPeer;
import com.intellij.platform.templates.github.GeneratorException;
import com.intellij.platform.templates.github.ZipUtil;
import com.jetbrains.php.workshop.PhpStormWorkshopBundle;

import icons.PhpIcons;

import java.io.File;

import javax.swing.Icon;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpStormWorkshopGenerator extends WebProjectTemplate<PhpStormWorkshopType> {

  private static final Logger LOG = Logger.getInstance(PhpStormWorkshopGenerator.class);

  @Nls
  @NotNull
  @Override
  public String getName() {
    return PhpStormWorkshopBundle.message("workshop.project.generator");
  }

  @Nullable
  @Override
  public String getDescription() {
    return "PhpStorm examples";
  }

  @Override
  public void generateProject(@NotNull Project project, @NotNull VirtualFile baseDir, @NotNull PhpStormWorkshopType settings, @NotNull Module module) {
    // Declared outside the try so the catch block can delete whichever of the two was created
    // before the failure; null means that step was never reached.
    File zipArchiveFile = null;
    File tempDirectory = null;
    try {
      final String ghBranch = settings.getBranch();
      final String githubUserName = getGithubUserName();
      final String githubRepositoryName = getGithubRepositoryName();
      // The cache file name joins branch and repository name, so branch "master" of
      // "phpstorm-workshop" gives "workshop-masterphpstorm-workshop.zip", and each branch gets its
      // own cache entry.
      zipArchiveFile = GithubDownloadUtil.findCacheFile(githubUserName, githubRepositoryName, "workshop-" + ghBranch + githubRepositoryName + ".zip");
      String url = GithubProjectGeneratorPeer.getGithubZipballUrl(githubUserName, githubRepositoryName, ghBranch);
      // Waits for the download while showing progress under the template name; any exception it
      // throws lands in the catch block.
      GithubDownloadUtil.downloadContentToFileWithProgressSynchronously(project, GithubProjectGeneratorPeer.getGithubZipballUrl(githubUserName, githubRepositoryName, ghBranch), getName(), zipArchiveFile, githubUserName, githubRepositoryName, false);
      LOG.info("Content of " + url + " has been successfully downloaded to " + zipArchiveFile.getAbsolutePath() + ", size " + zipArchiveFile.length() + " bytes");

      File baseDirFile = VfsUtilCore.virtualToIoFile(baseDir);

      // Unpacking into a fresh temp directory rather than the base directory lets the git metadata
      // files be stripped before anything reaches the project.
      tempDirectory = FileUtil.createTempDirectory("workshop" + ghBranch, "tmp");
      ZipUtil.unzipWithProgressSynchronously(project, getName(), zipArchiveFile, tempDirectory, null, true);
      removeFiles(tempDirectory);
      final File[] children = tempDirectory.listFiles();
      // listFiles returns null when the path is not a readable directory; null or an empty listing
      // means nothing usable was unpacked, so generation fails.
      if (children == null || children.length < 1) {
        throw new GeneratorException("Boilerplates are not downloaded");
      }
      for(File child : children) {
        FileUtil.copyFileOrDir(child, new File(baseDirFile, child.getName()));
      }
      // Scratch directory is deleted here on success and in the catch block on failure.
      FileUtil.delete(tempDirectory);
      // The files were copied through java.io, so the virtual file system is refreshed,
      // asynchronously and recursively, for the IDE to see them.
      ApplicationManager.getApplication().runWriteAction(() -> {
        baseDir.refresh(true, true);
      });

      //workshop installed
      PhpStormWorkshopService.getInstance(project).setEnabled(true);
    }
    catch (Exception e) {
      Messages.showErrorDialog(project, PhpStormWorkshopBundle.message("workshop.error.creating.workshop.project.0", e.getMessage()), PhpStormWorkshopBundle.message("workshop.create.workshop.project"));
      // Deleting the archive on failure keeps a partial download out of the cache.
      if (zipArchiveFile != null) {
        FileUtil.delete(zipArchiveFile);
      }
      if (tempDirectory != null) {
        FileUtil.delete(tempDirectory);
      }
      LOG.warn(e);
      showErrorMessage(e.getMessage());
    }
  }

  /**
   * Checks only the direct children of the directory, deleting entries named exactly
   * .gitattributes or .gitignore; nested copies stay, and an unreadable directory is skipped.
   */
  private static void removeFiles(File directory) {
    File[] listFiles = directory.listFiles();
    if (listFiles == null) {
      return;
    }
    for(File child : listFiles) {
      if (child.getName().equals(".gitattributes") || child.getName().equals(".gitignore")) {
        FileUtil.delete(child);
      }
    }
  }

  private static void showErrorMessage(@NotNull final String message) {
    // The bundle's generator name serves as both the notification group id and its title.
    final String errorMessage = "Error creating PhpStorm Workshop Project. " + message;
    Notifications.Bus.notify(
      new Notification(PhpStormWorkshopBundle.message("workshop.project.generator"), PhpStormWorkshopBundle.message("workshop.project.generator"), errorMessage,
                       NotificationType.ERROR));
  }

  @NotNull
  @Override
  public ProjectGeneratorPeer<PhpStormWorkshopType> createPeer() {
    return new PhpStormWorkshopPeer();
  }

  /**
   * Repository name and owner come from overridable getters and feed both the cache file name and
   * the download URL.
   */
  @NotNull
  public String getGithubRepositoryName() {
    return "phpstorm-workshop";
  }

  @NotNull
  public String getGithubUserName() {
    return "JetBrains";
  }

  @Nullable
  @Override
  public Icon getIcon() {
    return PhpIcons.PhpProject;
  }
}
