/*
 * Supplies new-class data without a dialog, holding the class name, namespace, file name and
 * template kind given to the constructor or replaced later through setData. The constructor asks
 * the directory provider for directories suited to the namespace, takes the first, and walks up
 * from the context directory to the nearest directory containing it. That directory becomes the
 * base directory, and the rest of the suggested path is kept so getFilePath can put it in front of
 * the file name; when no directory qualifies, the context directory is the base and the file name
 * stands alone.
 */
package com.jetbrains.php.actions;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDirectory;
import com.intellij.util.PathUtil;
import com.jetbrains.php.actions.newClassDataProvider.ClassCreationType;
import com.jetbrains.php.roots.PhpDirectoryProvider;

import java.io.File;
import java.util.List;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpNewClassMockDataProvider implements PhpNewClassDataProvider {

  private String myClassName;
  private String myNamespaceName;
  private String myFileName;
  private ClassCreationType myKindOfTemplate;
  private String myFullPathToDir;
  private PsiDirectory myExistingDirectory;

  public PhpNewClassMockDataProvider(@NotNull Project project,
                                     @Nullable String className,
                                     @NotNull String namespaceName,
                                     @NotNull ClassCreationType kindOfTemplate,
                                     @Nullable String fileName,
                                     @NotNull PhpDirectoryProvider provider,
                                     @NotNull PsiDirectory contextDir) {
    // Empty means the file is placed directly in the base directory.
    myFullPathToDir = "";
    myClassName = className;
    myNamespaceName = namespaceName;
    myKindOfTemplate = kindOfTemplate;
    myFileName = fileName;
    myExistingDirectory = contextDir;

    // Expects the provider to return at least one suggestion; only the first is used.
    final List<String> suggestDirs = provider.suggestDirectories(project, namespaceName, contextDir.getVirtualFile(), namespaceName);
    final String suggestedDir = PathUtil.toSystemIndependentName(suggestDirs.get(0));
    PsiDirectory closestExistingParent = findExistingParent(contextDir, suggestedDir);
    if (closestExistingParent != null) {
      final String fullPath = closestExistingParent.getVirtualFile().getPath();
      // For base "/p/src" and suggestion "/p/src/App/Model", the stored relative path is
      // "App/Model", which may name directories not yet created.
      myFullPathToDir = FileUtil.toCanonicalPath(FileUtil.getRelativePath(fullPath, suggestedDir, '/'));
      myExistingDirectory = closestExistingParent;
    }
  }

  @NotNull
  public static PhpNewClassMockDataProvider getMockProvider(@NotNull Project project,
                                                            @NotNull ClassCreationType kindOfTemplate,
                                                            @NotNull String namespaceName,
                                                            @Nullable String className,
                                                            @Nullable String fileName,
                                                            @NotNull PsiDirectory contextDir,
                                                            @NotNull PhpDirectoryProvider provider) {
    // Only reorders the arguments for the constructor.
    return new PhpNewClassMockDataProvider(project, className, namespaceName, kindOfTemplate, fileName, provider, contextDir);
  }

  @Nullable
  private static PsiDirectory findExistingParent(@Nullable PsiDirectory dir, @NotNull String path) {
    // Non-strict check, so a directory whose path equals the suggestion counts; the walk ends with
    // null once it passes the root.
    while (dir != null && !FileUtil.isAncestor(dir.getVirtualFile().getPath(), path, false)) {
      dir = dir.getParent();
    }
    return dir;
  }

  @Override
  public String getClassName() {
    return myClassName;
  }

  @Override
  public String getNamespaceName() {
    return myNamespaceName;
  }

  @Override
  @NotNull
  public String getFileName() {
    return myFileName;
  }

  /**
   * Replaces the four values only; the base directory and relative path chosen in the constructor
   * stay as they were.
   */
  @Override
  public void setData(String className, ClassCreationType kindOfTemplate, String fileName, String namespaceName) {
    myClassName = className;
    myNamespaceName = namespaceName;
    myKindOfTemplate = kindOfTemplate;
    myFileName = fileName;
  }

  @NotNull
  @Override
  public String getTemplateName() {
    return myKindOfTemplate.getTemplateName();
  }

  @Override
  @NotNull
  public String getFilePath() {
    // ".php" is always appended: with relative path "App/Model" and name "User" the result is
    // "App/Model/User.php", with the platform's separator.
    final String fileName = getFileName() + ".php";
    if (StringUtil.isEmpty(myFullPathToDir)) {
      return fileName;
    }

    final String dirPath = PathUtil.toSystemDependentName(myFullPathToDir);
    return dirPath + File.separator + fileName;
  }

  @NotNull
  @Override
  public PsiDirectory getBaseDirectory() {
    return myExistingDirectory;
  }

  @NotNull
  @Override
  public Properties getProperties(@NotNull PsiDirectory directory) {
    return new Properties();
  }
}
