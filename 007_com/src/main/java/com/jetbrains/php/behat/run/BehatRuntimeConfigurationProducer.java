/*
 * Builds Behat run configurations from the element at a location, and tells whether an existing
 * configuration already matches that element. findTestElement reduces any element to one of three
 * runnable targets: a directory holding Gherkin files, a scenario-like steps holder, or a feature.
 * setupConfigurationFromContext writes the target's scope, path and scenario name into the runner
 * settings. isConfigurationFromContext resolves the element the same way and compares those stored
 * values against it.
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

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.cucumber.psi.GherkinFeature;
import org.jetbrains.plugins.cucumber.psi.GherkinFile;
import org.jetbrains.plugins.cucumber.psi.GherkinFileType;
import org.jetbrains.plugins.cucumber.psi.GherkinScenario;
import org.jetbrains.plugins.cucumber.psi.GherkinStepsHolder;

public class BehatRuntimeConfigurationProducer extends RunConfigurationProducer<BehatRunConfiguration> {

  public BehatRuntimeConfigurationProducer() {
    super(BehatRunConfigurationType.getInstance());
  }

  @Override
  protected boolean setupConfigurationFromContext(BehatRunConfiguration configuration, ConfigurationContext context, Ref<PsiElement> sourceElement) {
    // Only PSI-backed locations can be resolved to a test element, so any other location kind is
    // rejected here.
    final Location location = context.getLocation();
    if (!(location instanceof PsiLocation)) {
      return false;
    }

    PsiElement psiElement = location.getPsiElement();
    // Reassigns the clicked element to the enclosing runnable target, so a caret on a step line
    // becomes its scenario.
    psiElement = findTestElement(psiElement);
    if (psiElement == null) {
      return false;
    }

    // Elements with no backing virtual file, such as purely in-memory PSI, have no path to run, so
    // they produce no configuration.
    final VirtualFile file = PsiUtilCore.getVirtualFile(psiElement);
    if (file == null) {
      return false;
    }

    BehatRunConfiguration.Settings settings = configuration.getSettings();
    final BehatRunnerSettings runnerSettings = settings.getRunnerSettings();
    // Each target kind maps to one scope: a feature runs its whole file, a directory runs every
    // feature below it, and a steps holder runs one scenario of its file.
    if (psiElement instanceof GherkinFeature) {
      runnerSettings.setScope(BehatRunnerSettings.Scope.File);
      runnerSettings.setFilePath(file.getPresentableUrl());
    } else if (psiElement instanceof PsiDirectory) {
      runnerSettings.setScope(BehatRunnerSettings.Scope.Directory);
      runnerSettings.setDirectoryPath(file.getPresentableUrl());
    } else if (psiElement instanceof GherkinStepsHolder) {
      runnerSettings.setFilePath(file.getPresentableUrl());
      runnerSettings.setScope(BehatRunnerSettings.Scope.Scenario);
      runnerSettings.setFilePath(file.getPresentableUrl());
      // The scenario name is stored with the file path; both are compared again in
      // isConfigurationFromContext to recognise this configuration later.
      String scenarioName = BehatUtil.getScenarioName((GherkinStepsHolder)psiElement);
      runnerSettings.setScenarioName(scenarioName);
    } else {
      return false;
    }

    // Records which element the configuration was built from.
    sourceElement.set(psiElement);
    configuration.setName(configuration.suggestedName());
    return true;
  }

  @Override
  public boolean isConfigurationFromContext(BehatRunConfiguration configuration, ConfigurationContext context) {
    final Location location = context.getLocation();
    if (location == null) {
      return false;
    }

    // Resolving with the same findTestElement keeps matching consistent with how configurations
    // are created.
    final PsiElement testElement = findTestElement(location.getPsiElement());
    if (testElement instanceof PsiDirectory) {
      final String dirPath = ((PsiDirectory)testElement).getVirtualFile().getPath();
      BehatRunConfiguration.Settings settings = configuration.getSettings();
      final BehatRunnerSettings runnerSettings = settings.getRunnerSettings();
      final String directoryPath = runnerSettings.getDirectoryPath();
      // The stored path came from a presentable URL and may use platform separators, so it is made
      // system-independent before comparing with getPath; for example a stored C:\proj\features
      // becomes C:/proj/features, and comparePaths returns 0 when they match.
      return runnerSettings.getScope() == BehatRunnerSettings.Scope.Directory &&
             directoryPath != null && FileUtil.comparePaths(dirPath, FileUtil.toSystemIndependentName(directoryPath)) == 0;
    }
    else if (testElement instanceof GherkinFeature) {
      final PsiFile psiFile = testElement.getContainingFile();
      final VirtualFile virtualFile = psiFile.getVirtualFile();
      // A feature in a file with no virtual file cannot match, and control falls through to the
      // final false.
      if (virtualFile != null) {
        final String filePath = virtualFile.getPath();
        BehatRunConfiguration.Settings settings = configuration.getSettings();
        final BehatRunnerSettings runnerSettings = settings.getRunnerSettings();
        final String actualFilePath = runnerSettings.getFilePath();
        return runnerSettings.getScope() == BehatRunnerSettings.Scope.File &&
               actualFilePath != null && FileUtil.comparePaths(filePath, FileUtil.toSystemIndependentName(actualFilePath)) == 0;
      }
    }
    else if (testElement instanceof GherkinStepsHolder) {
      final PsiFile psiFile = testElement.getContainingFile();
      final VirtualFile virtualFile = psiFile.getVirtualFile();
      if (virtualFile != null) {
        final String filePath = virtualFile.getPath();
        BehatRunConfiguration.Settings settings = configuration.getSettings();
        final BehatRunnerSettings runnerSettings = settings.getRunnerSettings();
        final String actualFilePath = runnerSettings.getFilePath();
        final String scenarioName = BehatUtil.getScenarioName((GherkinStepsHolder)testElement);
        // A scenario matches only on Scenario scope, the same file path and an equal name;
        // StringUtil.equals also treats two null names as equal.
        return runnerSettings.getScope() == BehatRunnerSettings.Scope.Scenario &&
               actualFilePath != null && FileUtil.comparePaths(filePath, FileUtil.toSystemIndependentName(actualFilePath)) == 0 &&
               StringUtil.equals(scenarioName, runnerSettings.getScenarioName());
      }
    }

    // Reached for unresolvable elements, unrelated element kinds, or files without a virtual file.
    return false;
  }

  /**
   * Tries targets in order: a directory qualifies only if it contains Gherkin files; otherwise the
   * nearest enclosing steps holder (the element itself included) wins unless it is a Background;
   * then the nearest enclosing feature; finally, anywhere else in a Gherkin file, the file's first
   * feature child.
   */
  @Nullable
  public static PsiElement findTestElement(@Nullable PsiElement element) {
    if (element == null) {
      return null;
    }

    if (element instanceof PsiDirectory) {
      return checkDirectoryContainsGherkinFiles(element.getProject(), ((PsiDirectory)element).getVirtualFile()) ? element : null;
    }

    GherkinStepsHolder test = PsiTreeUtil.getNonStrictParentOfType(element, GherkinStepsHolder.class);
    // A caret inside a Background skips it and falls through to the enclosing feature, so the
    // whole file is chosen instead.
    if (test != null && isRunnableStepHolder(test)) return test;

    GherkinFeature gherkinFeature = PsiTreeUtil.getNonStrictParentOfType(element, GherkinFeature.class);
    if (gherkinFeature != null) return gherkinFeature;

    PsiFile file = element.getContainingFile();
    // Returns null when the file has no feature child.
    if (file != null && file.isValid() && file instanceof GherkinFile) {
      return PsiTreeUtil.getChildOfType(file, GherkinFeature.class);
    }
    return null;
  }

  private static boolean isRunnableStepHolder(@NotNull GherkinStepsHolder holder) {
    // A Background only prefixes the other scenarios of its feature, so it is not offered as a
    // target on its own; every other steps holder is.
    return !(holder instanceof GherkinScenario && ((GherkinScenario)holder).isBackground());
  }

  public static boolean checkDirectoryContainsGherkinFiles(@NotNull Project project, @NotNull VirtualFile directory) {
    // A directory outside every module yields no module and therefore false.
    Module module = ProjectRootManager.getInstance(project).getFileIndex().getModuleForFile(directory);
    // Searches the module's content and dependencies, limited to the directory and all its
    // subdirectories, for at least one Gherkin file.
    return module != null &&
           FileTypeIndex.getFiles(GherkinFileType.INSTANCE, module.getModuleContentWithDependenciesScope().
                                  intersectWith(GlobalSearchScopesCore.directoryScope(project, directory, true))).size() > 0;
  }
}
