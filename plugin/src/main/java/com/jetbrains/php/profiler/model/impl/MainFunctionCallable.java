/*
 * Callable for a script file's top-level code. It is keyed and identified by its file path,
 * displayed by file name, and resolves to the whole PSI file rather than to an element inside it.
 */
package com.jetbrains.php.profiler.model.impl;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.ui.SimpleColoredComponent;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.util.PathUtil;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.profiler.ProfilerUtil;
import com.jetbrains.php.profiler.model.ProfilerFileLocator;

import org.jetbrains.annotations.NotNull;

public class MainFunctionCallable extends CallableImpl {

  @NotNull private final String myFilePath;

  public MainFunctionCallable(@NotNull String filePath) {
    // The position records only the file path, with line -1, because the callable covers the file
    // as a whole.
    super(ProfilerSourcePositionData.createSourcePosition(filePath, -1));
    myFilePath = filePath;
  }

  @Override
  public void computePresentation(@NotNull SimpleColoredComponent coloredComponent) {
    // Only the last path segment is shown; for example, /var/www/index.php shows as index.php.
    String fileName = PathUtil.getFileName(myFilePath);
    coloredComponent.append(fileName, SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES);
    coloredComponent.setIcon(PhpIcons.INCLUDE);
  }

  @NotNull
  @Override
  public String getSearchKey() {
    return myFilePath;
  }

  @Override
  public String getId() {
    // The "#M#" prefix keeps these ids apart from ids built in other forms, such as the
    // "->"-joined method ids.
    return "#M#" + myFilePath;
  }

  @Override
  public PsiElement findElement(@NotNull Project project, @NotNull ProfilerFileLocator profilerFileLocator) {
  return ProfilerUtil.findPsiFile(project, profilerFileLocator.getLocalFile(myFilePath));
  }
}
