/*
 * Describes where a new PHP file will be created: the deepest directory on the target path that
 * already exists, the relative path below it that may not exist yet, and the file name.
 * generateConfiguration builds an instance by finding that directory and requiring it to be in
 * project content. It then computes the relative remainder and validates every path segment, and
 * checks that no file already sits at the target. Each failure raises
 * PhpFilePathValidationException with a message, and the getters later join the parts into
 * relative or absolute paths.
 */
package com.jetbrains.php.refactoring;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiManager;
import com.intellij.util.PathUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.refactoring.validation.PhpFilePathValidationException;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpFileCreationInfo {

  private final PsiDirectory myBaseDirectory;
  /**
   * Path from the base directory to the target directory, using '/' separators; null or empty
   * means the file goes directly into the base directory.
   */
  @Nullable
  private final String myRelativeTargetDirectory;
  private final String myFileName;

  protected PhpFileCreationInfo(@NotNull PsiDirectory baseDirectory, @Nullable String directory, @NotNull String fileName) {
    myBaseDirectory = baseDirectory;
    myRelativeTargetDirectory = directory;
    myFileName = fileName;
  }

  @NotNull
  public PsiDirectory getBaseDirectory() {
    return myBaseDirectory;
  }

  @NotNull
  public String getRelativePath() {
    // With directory "new/sub" and file "X.php" this yields "new/sub/X.php"; with an empty
    // directory it yields just "X.php".
    return (StringUtil.isEmpty(myRelativeTargetDirectory) ? "" : (myRelativeTargetDirectory + '/'))  + myFileName;
  }

  @NotNull
  public String getAbsolutePath() {
    // The leading slash is added only for a non-empty directory, so an empty one gives
    // "<base>/X.php" with no doubled separator.
    String relativePath = StringUtil.isEmpty(myRelativeTargetDirectory) ? "" : '/' + myRelativeTargetDirectory;
    return myBaseDirectory.getVirtualFile().getPath() + relativePath + '/' + myFileName;
  }

  /**
   * Generates configuration for new file by given parameters
   *
   * @param filePath Filesystem absolute path of the target directory
   * @param fileName Filename with extension
   */
  @NotNull
  public static PhpFileCreationInfo generateConfiguration(@NotNull Project project,
                                                          @NotNull String filePath,
                                                          @NotNull String fileName) throws
                                                                          PhpFilePathValidationException
  {
    // The target directory may not exist yet, so the walk goes up to the nearest ancestor that
    // does; null means no ancestor was found.
    PsiDirectory dir = extractDeepestExistingDirectory(project, filePath);
    if (dir == null) {
      throw new PhpFilePathValidationException(PhpBundle.message("refactoring.common.validation.target.directory.is.not.valid", filePath));
    }

    VirtualFile baseDir = dir.getVirtualFile();
    // Only the existing ancestor is checked against project content, since the missing part below
    // it is not indexed.
    boolean isInProject = ProjectRootManager.getInstance(project).getFileIndex().isInContent(baseDir);
    if (!isInProject) {
      throw new PhpFilePathValidationException(PhpBundle.message("refactoring.common.validation.target.directory.not.inside.project", baseDir.getPath()));
    }

    // For "/p/src/new/sub" with existing "/p/src" the remainder is "new/sub"; a null remainder is
    // reported as an invalid name.
    String relativeTargetDir = getRelativePath(baseDir, filePath);
    if (relativeTargetDir == null) {
      throw new PhpFilePathValidationException(PhpBundle.message("validation.file.not.valid.name", filePath));
    }

    String message = isValidFilePath(dir, relativeTargetDir, fileName);
    if (StringUtil.isNotEmpty(message)) {
      throw new PhpFilePathValidationException(message);
    }

    return new PhpFileCreationInfo(dir, relativeTargetDir, fileName);
  }

  @Nullable
  private static String getRelativePath(@NotNull VirtualFile baseDir, @NotNull String filePath) {
    String relativeDirPath = FileUtil.getRelativePath(baseDir.getPath(), filePath, '/');
    // FileUtil reports identical paths as "."; this maps that to "", so the target is the base
    // directory itself.
    return StringUtil.equals(relativeDirPath, ".") ? "" : relativeDirPath;
  }

  @Nullable
  public static String isValidFilePath(@NotNull PsiDirectory baseDirectory, @NotNull String relativeDirPath, @NotNull String fileName) {
    String dirPath = FileUtil.toSystemIndependentName(relativeDirPath);
    List<String> split = StringUtil.isEmpty(dirPath) ? ContainerUtil.newArrayList() : StringUtil.split(dirPath, "/");
    // The file name is validated as the last segment together with the directory segments.
    split.add(fileName);

    if (split.size() == 0) {
      return PhpBundle.message("validation.file.not.valid.name", relativeDirPath);
    }

    // Returns the first failure; an invalid segment anywhere in the path rejects the whole path.
    for (String path : split) {
      if (!PathUtil.isValidFileName(path)) {
        return PhpBundle.message("validation.file.not.valid.name", relativeDirPath);
      }
    }

    VirtualFile baseDirectoryFile = baseDirectory.getVirtualFile();
    String filePath = StringUtil.isEmpty(dirPath) ? fileName : (dirPath + '/' + fileName);
    // The lookup can only succeed when every directory on the path already exists, so a file with
    // this name inside such a directory is reported as already existing.
    VirtualFile fileByRelativePath = baseDirectoryFile.findFileByRelativePath(filePath);
    if (fileByRelativePath != null) {
      StringBuilder directoryPath = new StringBuilder(baseDirectoryFile.getPath());
      if (!StringUtil.isEmpty(dirPath)) {
        directoryPath.append("/").append(dirPath);
      }

      // The message shows the target directory in the platform's own separator style.
      return PhpBundle.message("validation.file.already.exists.in.dir", filePath, FileUtil.toSystemDependentName(directoryPath.toString()));
    }

    return null;
  }

  @Nullable
  private static PsiDirectory extractDeepestExistingDirectory(@NotNull Project project, @NotNull String path) {
    PsiManager manager = PsiManager.getInstance(project);
    String existingPath = path;
    PsiDirectory directory = null;

    // Strips the last path segment on each pass until a directory is found or the path becomes
    // empty; for "/p/src/new/sub" it tries "/p/src/new/sub", then "/p/src/new", then "/p/src".
    while (StringUtil.isNotEmpty(existingPath) && directory == null && existingPath.length() > 0) {
      VirtualFile file = LocalFileSystem.getInstance().findFileByPath(existingPath);

      if (file != null) {
        // A path that exists but is a file gives no directory, so the walk goes on to its parent.
        directory = manager.findDirectory(file);
      }
      if (directory == null) {
        existingPath = PathUtil.getParentPath(existingPath);
      }
    }
    return directory;
  }

  @Override
  public String toString() {
    // Prints the base directory by its path rather than the PsiDirectory object, for logs and
    // debugging.
    return "PhpFileCreationInfo{" +
           "myBaseDirectory=" + myBaseDirectory.getVirtualFile().getPath() +
           ", myRelativeTargetDirectory='" + myRelativeTargetDirectory + '\'' +
           ", myFileName='" + myFileName + '\'' +
           '}';
  }

}
