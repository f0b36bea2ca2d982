/*
 * Builds and recognises Behat run configurations from an editor or project-view context.
 * findTestElement maps the element under the caret to the narrowest runnable target: a directory
 * holding Gherkin files, a runnable scenario, or a feature. setupConfigurationFromContext writes
 * that target into the runner settings as Directory, File or Method scope, with the scenario name
 * standing in as the method name. isConfigurationFromContext resolves the context the same way and
 * compares scope, path and, for scenarios, the name. checkDirectoryContainsGherkinFiles decides
 * directory eligibility through the file type index.
 */
package com.jetbrains.php.behat.run;

import com.intellij.execution.Location;
import com.intellij.execution.PsiLocation;
import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.execution.actions.LazyRunConfigurationProducer;
import com.intellij.execution.configurations.ConfigurationFactory;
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

public final class BehatRuntimeConfigurationProducer extends LazyRunConfigurationProducer<BehatRunConfiguration> {


  /**
   * The factory is the singleton instance of BehatRunConfigurationType.
   */
  public @NotNull ConfigurationFactory getConfigurationFactory() {
    return BehatRunConfigurationType.getInstance();
  }

  @Override
  protected boolean setupConfigurationFromContext(@NotNull final BehatRunConfiguration configuration,
                                                  @NotNull final ConfigurationContext context,
                                                  @NotNull Ref<PsiElement> sourceElement) {
    Location location = context.getLocation();
    // A null or non-PSI location fails the instanceof check, so no configuration is produced.
    if (!(location instanceof PsiLocation)) {
      return false;
    }
    PsiElement originalElement = location.getPsiElement();
    PsiElement element = findTestElement(originalElement);
    if (element == null) {
      return false;
    }

    // For a feature or scenario this is the containing file's virtual file. Elements with no
    // backing file are rejected.
    VirtualFile virtualFile = PsiUtilCore.getVirtualFile(element);
    if (virtualFile == null) {
      return false;
    }

    PhpTestRunConfigurationSettings settings = configuration.getSettings();
    PhpTestRunnerSettings testRunnerSettings = settings.getRunnerSettings();
    // Features run the whole file by its presentable path, and directories run every feature below
    // them.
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
    configuration.setName(configuration.suggestedName());
    return true;
  }

  @Override
  public boolean isConfigurationFromContext(@NotNull BehatRunConfiguration configuration, @NotNull ConfigurationContext context) {
    Location location = context.getLocation();
    // Without a location nothing can be matched.
    if (location == null) {
      return false;
    }
    // Resolving through the same findTestElement lets a configuration be recognised from the same
    // kind of context that created it.
    PsiElement psiElement = findTestElement(location.getPsiElement());
    if (psiElement instanceof PsiDirectory) {
      // The stored path may use platform separators from getPresentableUrl, so it is normalised
      // first. For example, a stored "C:\proj\features" then compares equal to "C:/proj/features".
      String directoryPath = ((PsiDirectory)psiElement).getVirtualFile().getPath();
      PhpTestRunConfigurationSettings settings = configuration.getSettings();
      PhpTestRunnerSettings testRunnerSettings = settings.getRunnerSettings();

      String path = testRunnerSettings.getDirectoryPath();
      return testRunnerSettings.getScope() == PhpTestRunnerSettings.Scope.Directory &&
             path != null &&
             FileUtil.comparePaths(directoryPath, FileUtil.toSystemIndependentName(path)) == 0;
    }
    else if (psiElement instanceof GherkinFeature) {
      // A feature matches only File-scope configurations, so a scenario configuration for the same
      // file is not treated as the feature's.
      PsiFile psiFile = psiElement.getContainingFile();
      VirtualFile virtualFile = psiFile.getVirtualFile();
      // A feature in a file with no virtual file falls through to false.
      if (virtualFile != null) {
        String path = virtualFile.getPath();
        PhpTestRunConfigurationSettings settings = configuration.getSettings();
        PhpTestRunnerSettings testRunnerSettings = settings.getRunnerSettings();

        String filePath = testRunnerSettings.getFilePath();
        return testRunnerSettings.getScope() == PhpTestRunnerSettings.Scope.File &&
               filePath != null &&
               FileUtil.comparePaths(path, FileUtil.toSystemIndependentName(filePath)) == 0;
      }
    }
    else if (psiElement instanceof GherkinStepsHolder) {
      PsiFile psiFile = psiElement.getContainingFile();
      VirtualFile virtualFile = psiFile.getVirtualFile();
      if (virtualFile != null) {
        String path = virtualFile.getPath();
        PhpTestRunConfigurationSettings settings = configuration.getSettings();
        PhpTestRunnerSettings testRunnerSettings = settings.getRunnerSettings();

        String filePath = testRunnerSettings.getFilePath();
        // The scenario name must also match, and StringUtil.equals treats two null names as equal.
        String scenarioName = BehatUtil.getScenarioName(((GherkinStepsHolder)psiElement));
        return testRunnerSettings.getScope() == PhpTestRunnerSettings.Scope.Method &&
               filePath != null &&
               FileUtil.comparePaths(path, FileUtil.toSystemIndependentName(filePath)) == 0 && StringUtil.equals(scenarioName, testRunnerSettings.getMethodName());
      }
    }
    return false;
  }

  @Nullable
  public static PsiElement findTestElement(@Nullable PsiElement element) {
    // A null input yields null.
    if (element == null) return null;
    if (element instanceof PsiDirectory) {
      // A directory without Gherkin files yields null instead of searching its ancestors.
      return checkDirectoryContainsGherkinFiles(element.getProject(), ((PsiDirectory)element).getVirtualFile()) ? element : null;
    }

    GherkinStepsHolder stepsHolder = PsiTreeUtil.getParentOfType(element, GherkinStepsHolder.class);
    // A steps holder that BehatUtil rejects as runnable falls through to its enclosing feature.
    if (stepsHolder != null && BehatUtil.isRunnableStepHolder(stepsHolder)) return stepsHolder;

    GherkinFeature feature = PsiTreeUtil.getParentOfType(element, GherkinFeature.class);
    if (feature != null) return feature;

    // This handles a caret outside any feature, such as file-level whitespace. It returns the
    // file's first feature child, or null if there is none.
    PsiFile file = element.getContainingFile();
    if (file != null && file.isValid() && file instanceof GherkinFile) {
      return PsiTreeUtil.getChildOfType(file, GherkinFeature.class);
    }
    return null;
  }
  
  public static boolean checkDirectoryContainsGherkinFiles(@NotNull Project project, @NotNull final VirtualFile directory) {
    // A directory outside every module never qualifies.
    final Module module = ProjectRootManager.getInstance(project).getFileIndex().getModuleForFile(directory);
    if (module != null) {
      // The scope covers the directory and its subdirectories, limited to the module's content and
      // dependencies. A Gherkin file anywhere in that intersection qualifies the directory.
      final GlobalSearchScope scope = module.getModuleContentWithDependenciesScope().intersectWith(GlobalSearchScopesCore.directoryScope(project, directory, true));
      return !FileTypeIndex.getFiles(GherkinFileType.INSTANCE, scope).isEmpty();
    }
    return false;
  }
  
}
