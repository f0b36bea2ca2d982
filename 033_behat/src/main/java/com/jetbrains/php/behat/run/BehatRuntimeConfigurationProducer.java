/*
 * Turns an editor or project-view selection into a Behat run configuration, and recognizes an
 * existing configuration as belonging to the same selection. Both setupConfigurationFromContext
 * and isConfigurationFromContext first reduce the selected PSI element through findTestElement to
 * a directory, a runnable scenario or a feature. Setup writes the matching scope, path and, for
 * scenarios, the scenario name into the runner settings, and the check compares those same fields
 * back. A directory qualifies only when checkDirectoryContainsGherkinFiles finds Gherkin files
 * under it within its module's scope.
 */
package com.jetbrains.php.behat.run;

import com.intellij.execution.Location;
import com.intellij.execution.PsiLocation;
import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.execution.actions.RunConfigurationProducer;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.FileTypeIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScopesCore;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.jetbrains.php.behat.BehatUtil;
import com.jetbrains.php.testFramework.run.PhpTestRunConfigurationSettings;
import com.jetbrains.php.testFramework.run.PhpTestRunnerSettings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.cucumber.psi.GherkinFeature;
import org.jetbrains.plugins.cucumber.psi.GherkinFile;
import org.jetbrains.plugins.cucumber.psi.GherkinFileType;
import org.jetbrains.plugins.cucumber.psi.GherkinStepsHolder;

public class BehatRuntimeConfigurationProducer extends RunConfigurationProducer<BehatRunConfiguration> {
  public BehatRuntimeConfigurationProducer() {
    super(BehatRunConfigurationType.getInstance());
  }

  /**
   * Returns false, leaving sourceElement unset, when the context is not a PSI location, has no
   * test element, or the element has no virtual file. For a scenario it also stores the name from
   * BehatUtil.getScenarioName, which isConfigurationFromContext later compares.
   */
  @Override
  protected boolean setupConfigurationFromContext(BehatRunConfiguration configuration,
                                                  ConfigurationContext context,
                                                  Ref<PsiElement> sourceElement) {
    final Location location = context.getLocation();
    if (!(location instanceof PsiLocation)) {
      return false;
    }
    PsiElement originalElement = location.getPsiElement();
    final PsiElement element = findTestElement(originalElement);
    if (element == null) {
      return false;
    }
    final VirtualFile virtualFile = PsiUtilCore.getVirtualFile(element);
    if (virtualFile == null) {
      return false;
    }
    final PhpTestRunConfigurationSettings settings = configuration.getSettings();
    PhpTestRunnerSettings testRunnerSettings = settings.getRunnerSettings();
    if (element instanceof GherkinFeature) {
      testRunnerSettings.setScope(PhpTestRunnerSettings.Scope.File);
      testRunnerSettings.setFilePath(virtualFile.getPresentableUrl());
    }
    else if (element instanceof PsiDirectory) {
      testRunnerSettings.setScope(PhpTestRunnerSettings.Scope.Directory);
      testRunnerSettings.setDirectoryPath(virtualFile.getPresentableUrl());
    }
    else if (element instanceof GherkinStepsHolder) {
      testRunnerSettings.setFilePath(virtualFile.getPresentableUrl());
      testRunnerSettings.setScope(PhpTestRunnerSettings.Scope.Method);
      testRunnerSettings.setFilePath(virtualFile.getPresentableUrl());
      testRunnerSettings.setMethodName(BehatUtil.getScenarioName((GherkinStepsHolder)element));
    }
    else {
      return false;
    }
    // Points the framework at the reduced element, such as the enclosing scenario or feature,
    // rather than the leaf the user clicked.
    sourceElement.set(element);

    configuration.setName(configuration.suggestedName());
    return true;
  }

  /**
   * A match needs the same scope and the same path, and for scenarios also an equal name. Setup
   * stored getPresentableUrl, which may use system separators, while getPath uses '/'. So the
   * stored path is normalized first: "C:\proj\features" becomes "C:/proj/features" and compares
   * equal. The method returns false when the feature's file has no virtual file.
   */
  @Override
  public boolean isConfigurationFromContext(BehatRunConfiguration configuration, ConfigurationContext context) {
    final Location location = context.getLocation();
    if (location == null) {
      return false;
    }
    final PsiElement psiElement = findTestElement(location.getPsiElement());
    if (psiElement instanceof PsiDirectory) {
      final String directoryPath = ((PsiDirectory)psiElement).getVirtualFile().getPath();
      final PhpTestRunConfigurationSettings settings = configuration.getSettings();
      final PhpTestRunnerSettings testRunnerSettings = settings.getRunnerSettings();
      final String path = testRunnerSettings.getDirectoryPath();
      return testRunnerSettings.getScope() == PhpTestRunnerSettings.Scope.Directory &&
             path != null &&
             FileUtil.comparePaths(directoryPath, FileUtil.toSystemIndependentName(path)) == 0;
    }
    else if (psiElement instanceof GherkinFeature) {
      PsiFile psiFile = psiElement.getContainingFile();
      final VirtualFile virtualFile = psiFile.getVirtualFile();
      if (virtualFile != null) {
        String path = virtualFile.getPath();
        final PhpTestRunConfigurationSettings settings = configuration.getSettings();
        final PhpTestRunnerSettings testRunnerSettings = settings.getRunnerSettings();
        String filePath = testRunnerSettings.getFilePath();
        return testRunnerSettings.getScope() == PhpTestRunnerSettings.Scope.File &&
               filePath != null &&
               FileUtil.comparePaths(path, FileUtil.toSystemIndependentName(filePath)) == 0;
      }
    }
    else if (psiElement instanceof GherkinStepsHolder) {
      PsiFile psiFile = psiElement.getContainingFile();
      final VirtualFile virtualFile = psiFile.getVirtualFile();
      if (virtualFile != null) {
        String path = virtualFile.getPath();
        final PhpTestRunConfigurationSettings settings = configuration.getSettings();
        final PhpTestRunnerSettings testRunnerSettings = settings.getRunnerSettings();
        final String filePath = testRunnerSettings.getFilePath();
        String scenarioName = BehatUtil.getScenarioName((GherkinStepsHolder)psiElement);
        return testRunnerSettings.getScope() == PhpTestRunnerSettings.Scope.Method &&
               filePath != null &&
               FileUtil.comparePaths(path, FileUtil.toSystemIndependentName(filePath)) == 0 &&
               StringUtil.equals(scenarioName, testRunnerSettings.getMethodName());
      }
    }
    return false;
  }

  /**
   * Checks in priority order. A directory counts only if it holds Gherkin files. Next comes the
   * nearest enclosing runnable steps holder, where the non-strict lookup lets the element itself
   * count. Then the enclosing feature, then the first feature of a Gherkin file when the caret
   * sits outside any feature. A steps holder that BehatUtil.isRunnableStepHolder rejects falls
   * through to its feature. Null input returns null.
   */
  @Nullable
  public static PsiElement findTestElement(@Nullable PsiElement element) {
    if (element == null) {
      return null;
    }
    final boolean directory = element instanceof PsiDirectory;
    if (directory) {
      return checkDirectoryContainsGherkinFiles(element.getProject(), ((PsiDirectory) element).getVirtualFile()) ? element : null;
    }

    final GherkinStepsHolder stepsHolder = PsiTreeUtil.getNonStrictParentOfType(element, GherkinStepsHolder.class);
    if (stepsHolder != null && BehatUtil.isRunnableStepHolder(stepsHolder)) {
      return stepsHolder;
    }

    final GherkinFeature gherkinFeature = PsiTreeUtil.getNonStrictParentOfType(element, GherkinFeature.class);
    if (gherkinFeature != null) {
      return gherkinFeature;
    }

    final PsiFile file = element.getContainingFile();
    if (file != null && file.isValid() && file instanceof GherkinFile) {
      return PsiTreeUtil.getChildOfType(file, GherkinFeature.class);
    }

    return null;
  }

  /**
   * A directory outside every module yields false. Otherwise the search scope is the module
   * content with dependencies intersected with the directory and its subdirectories, and a single
   * indexed Gherkin file there is enough for true.
   */
  public static boolean checkDirectoryContainsGherkinFiles(@NotNull Project project, @NotNull VirtualFile directory) {
    final Module module = ProjectRootManager.getInstance(project).getFileIndex().getModuleForFile(directory);
    if (module != null) {
      final GlobalSearchScope scope = module.getModuleContentWithDependenciesScope().intersectWith(
        GlobalSearchScopesCore.directoryScope(project, directory, true)
      );
      return FileTypeIndex.getFiles(GherkinFileType.INSTANCE, scope).size() > 0;
    }
    return false;
  }
}
