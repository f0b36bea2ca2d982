/*
 * Maps an editor or project-view location to a phpspec run configuration, and tells whether an
 * existing configuration already matches a location. Both directions first pass the element
 * through findTestElement. It resolves the element to a directory holding PHP files in its module
 * scope, a spec method, or the spec class of a PHP file. setupConfigurationFromContext writes
 * scope, path and method name into the runner settings from that result.
 * isConfigurationFromContext compares those same fields against it, with separator-independent
 * path comparison. Only setup checks whether phpspec support is enabled in the project settings.
 */
package com.jetbrains.php.phpspec.run;

import com.intellij.execution.Location;
import com.intellij.execution.PsiLocation;
import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.execution.actions.RunConfigurationProducer;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.FileTypeIndex;
import com.intellij.psi.search.GlobalSearchScopesCore;
import com.intellij.psi.util.PsiUtilCore;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.phpspec.PhpSpecSettingsManager;
import com.jetbrains.php.phpspec.PhpSpecUtil;
import com.jetbrains.php.testFramework.run.PhpTestRunConfigurationSettings;
import com.jetbrains.php.testFramework.run.PhpTestRunnerSettings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpSpecRunConfigurationProducer extends RunConfigurationProducer<PhpSpecRunConfiguration> {
  public PhpSpecRunConfigurationProducer() {
    super(PhpSpecRunConfigurationType.getInstance());
  }

  @Override
  protected boolean setupConfigurationFromContext(
    PhpSpecRunConfiguration configuration,
    ConfigurationContext context,
    Ref<PsiElement> sourceElement
  ) {
    if (!PhpSpecSettingsManager.getInstance(configuration.getProject()).isEnabled()) {
      return false;
    }
    Location location = context.getLocation();
    // Only PSI-backed locations can be mapped to a test element.
    if (!(location instanceof PsiLocation)) {
      return false;
    }
    PsiElement originalElement = location.getPsiElement();
    PsiElement element = findTestElement(originalElement);
    if (element == null) {
      return false;
    }

    var virtualFile = PsiUtilCore.getVirtualFile(element);
    if (virtualFile == null) {
      return false;
    }

    var settings = (PhpTestRunConfigurationSettings)configuration.getSettings();
    var testRunnerSettings = settings.getRunnerSettings();

    // A directory gives Directory scope; a spec class gives File scope for its containing file, so
    // the whole spec file runs.
    if (element instanceof PsiDirectory) {
      testRunnerSettings.setScope(PhpTestRunnerSettings.Scope.Directory);
      testRunnerSettings.setDirectoryPath(virtualFile.getPresentableUrl());
    }
    else if (element instanceof PhpClass) {
      testRunnerSettings.setScope(PhpTestRunnerSettings.Scope.File);
      testRunnerSettings.setFilePath(virtualFile.getPresentableUrl());
    }
    else if (element instanceof Method) {
      // A caret inside spec method it_returns_total gives scope Method, method name
      // "it_returns_total" and the containing file's path.
      testRunnerSettings.setScope(PhpTestRunnerSettings.Scope.Method);
      testRunnerSettings.setMethodName(((Method)element).getName());
      testRunnerSettings.setFilePath(virtualFile.getPresentableUrl());
    }
    else {
      return false;
    }
    // The source element is the resolved directory, class or method, not the raw element under the
    // caret.
    sourceElement.set(element);
    configuration.setName(configuration.suggestedName());
    return true;
  }

  @Override
  public boolean isConfigurationFromContext(PhpSpecRunConfiguration configuration, ConfigurationContext context) {
    var location = context.getLocation();
    if (location == null) {
      return false;
    }

    // Resolving through the same findTestElement as setup means a configuration matches only
    // locations that resolve to the same kind of element and target.
    PsiElement psiElement = findTestElement(location.getPsiElement());
    if (psiElement instanceof PsiDirectory) {
      // Stored paths come from getPresentableUrl, which can use platform separators, so they are
      // converted to system-independent form before comparing with getPath.
      var directoryPath = ((PsiDirectory)psiElement).getVirtualFile().getPath();

      var testRunnerSettings = ((PhpTestRunConfigurationSettings)configuration.getSettings()).getRunnerSettings();
      var directory = testRunnerSettings.getDirectoryPath();
      return testRunnerSettings.getScope() == PhpTestRunnerSettings.Scope.Directory &&
             directory != null &&
             FileUtil.comparePaths(directoryPath, FileUtil.toSystemIndependentName(directory)) == 0;
    }
    else if (psiElement instanceof PhpClass) {
      PsiFile psiFile = psiElement.getContainingFile();
      var virtualFile = psiFile.getVirtualFile();
      // A class or method without a backing virtual file never matches and falls through to false.
      if (virtualFile != null) {
        var path = virtualFile.getPath();

        var testRunnerSettings = ((PhpTestRunConfigurationSettings)configuration.getSettings()).getRunnerSettings();
        var filePath = testRunnerSettings.getFilePath();
        return testRunnerSettings.getScope() == PhpTestRunnerSettings.Scope.File &&
               filePath != null &&
               FileUtil.comparePaths(path, FileUtil.toSystemIndependentName(filePath)) == 0;
      }
    }
    else if (psiElement instanceof Method) {
      PsiFile psiFile = psiElement.getContainingFile();
      var virtualFile = psiFile.getVirtualFile();
      if (virtualFile != null) {
        var path = virtualFile.getPath();

        var testRunnerSettings = ((PhpTestRunConfigurationSettings)configuration.getSettings()).getRunnerSettings();
        var filePath = testRunnerSettings.getFilePath();
        // A Method configuration matches only when scope, file path and name all agree, so
        // same-named methods in different files stay distinct.
        var name = ((Method)psiElement).getName();
        return testRunnerSettings.getScope() == PhpTestRunnerSettings.Scope.Method &&
               filePath != null &&
               FileUtil.comparePaths(path, FileUtil.toSystemIndependentName(filePath)) == 0 &&
               StringUtil.equals(name, testRunnerSettings.getMethodName());
      }
    }
    return false;
  }

  @Nullable
  public static PsiElement findTestElement(@Nullable PsiElement element) {
    if (element == null) {
      return null;
    }

    // Directories are returned only when they qualify as test directories; otherwise the lookup
    // yields nothing.
    if (element instanceof PsiDirectory) {
      return isValidDirectory((PsiDirectory)element) ? element : null;
    }

    var file = element.getContainingFile();
    if (file instanceof PhpFile) {
      var phpFile = (PhpFile)file;
      // The first class the project recognises as a spec class by its fully qualified name is
      // used; other classes in the file are ignored.
      var clazz = PhpPsiUtil.findAllClasses(phpFile).stream()
        .filter(c -> PhpSpecUtil.isSpecTestClass(file.getProject(), c.getFQN()))
        .findAny()
        .orElse(null);

      if (clazz != null) {
        // A whole file selected as the element maps to its spec class. Any other element maps to
        // its enclosing spec method, or to the class when it is not inside one.
        if (!(element instanceof PsiFile)) {
          var method = getValidMethod(element);
          if (method != null) {
            return method;
          }
        }

        return clazz;
      }
    }
    return null;
  }

  /**
   * A directory qualifies only if it belongs to a module. The module content-plus-dependencies
   * scope, intersected with the recursive directory scope, must also contain at least one PHP
   * file.
   */
  public static boolean isValidDirectory(@NotNull PsiDirectory file) {
    var project = file.getProject();
    var directory = file.getVirtualFile();
    var module = ProjectRootManager.getInstance(project).getFileIndex().getModuleForFile(directory);
    if (module != null) {
      var scope = module.getModuleContentWithDependenciesScope().intersectWith(
        GlobalSearchScopesCore.directoryScope(project, directory, true));
      return FileTypeIndex.getFiles(PhpFileType.INSTANCE, scope).size() > 0;
    }
    return false;
  }

  @Nullable
  public static PsiElement getValidMethod(@NotNull PsiElement element) {
    // Walks up the parents to the nearest method and keeps it only when it is a spec method.
    var method = (Method)PhpPsiUtil.getParentByCondition(element, Method.INSTANCEOF);
    return method != null && PhpSpecUtil.isSpecTestMethod(method) ? method : null;
  }
}
