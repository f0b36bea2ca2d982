/*
 * Builds and recognizes test run configurations from the element at a context location. Both setup
 * and matching first resolve that element through findTestElement. It uses the validator to choose
 * a directory, an enclosing test method or the containing file, and that choice then maps to a
 * Directory, Method or File scope in the runner settings. Subclasses decide when the producer is
 * enabled and which working directory paths are checked against. The strategies passed to the
 * constructor decide what counts as a method, what its name is and which element stands for a
 * file.
 */
package com.jetbrains.php.testFramework.run;

import com.intellij.execution.Location;
import com.intellij.execution.PsiLocation;
import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.execution.actions.RunConfigurationProducer;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.Function;
import com.jetbrains.php.lang.psi.PhpPsiUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpTestConfigurationProducer<C extends PhpTestRunConfiguration> extends RunConfigurationProducer<C> {
  /**
   * The four strategy fields below are shared by setup, matching and element lookup, and are
   * assigned in the constructor.
   */
  protected Condition<PsiElement> myMethodCondition;
  protected Function<PsiFile, PsiElement> myFileToScopeFunction;
  protected Function<PsiElement, String> myMethodNameProvider;
  protected PhpTestRunnerSettingsValidator myValidator;

  public PhpTestConfigurationProducer(@NotNull ConfigurationType type,
                                      @NotNull PhpTestRunnerSettingsValidator validator,
                                      @NotNull Function<PsiFile, PsiElement> fileToScope,
                                      @NotNull Function<PsiElement, String> methodNameProvider,
                                      @NotNull Condition<PsiElement> methodCondition) {
    super(type);
    myValidator = validator;
    myFileToScopeFunction = fileToScope;
    myMethodNameProvider = methodNameProvider;
    myMethodCondition = methodCondition;
  }

  protected abstract boolean isEnabled(@NotNull Project project);

  @Nullable
  protected abstract VirtualFile getWorkingDirectory(@NotNull PsiElement element);

  @Override
  protected boolean setupConfigurationFromContext(C configuration,
                                                  ConfigurationContext context,
                                                  Ref<PsiElement> sourceElement) {
    if (!isEnabled(configuration.getProject())) {
      return false;
    }
    Location location = context.getLocation();
    // Only PSI-backed locations are handled here; any other location kind yields no configuration.
    if (!(location instanceof PsiLocation)) {
      return false;
    }
    final PsiElement originalElement = location.getPsiElement();
    // A null working directory makes findTestElement return null, so no configuration is produced.
    PsiElement psiElement = findTestElement(originalElement, getWorkingDirectory(originalElement));
    if (psiElement == null) {
      return false;
    }
    final VirtualFile virtualFile = PsiUtilCore.getVirtualFile(psiElement);
    if (virtualFile == null) {
      return false;
    }

    PhpTestRunnerSettings settings = configuration.getSettings().getRunnerSettings();
    // The returned element can differ from psiElement, since a file is replaced by its scope
    // element, and it becomes the source element.
    PsiElement element = setupConfiguration(settings, psiElement, virtualFile);
    if (element == null) {
      return false;
    }
    sourceElement.set(element);
    configuration.setName(configuration.suggestedName());
    return true;
  }

  /**
   * Writes the scope and path into the settings and returns the element that represents the
   * configuration, or null when the element maps to no scope. Paths are stored as presentable
   * URLs, and isConfigurationFromContext normalizes them before comparing.
   */
  @Nullable
  protected PsiElement setupConfiguration(@NotNull PhpTestRunnerSettings testRunnerSettings,
                                          @NotNull PsiElement element,
                                          @NotNull VirtualFile virtualFile) {
    if (element instanceof PsiDirectory) {
      testRunnerSettings.setScope(PhpTestRunnerSettings.Scope.Directory);
      testRunnerSettings.setDirectoryPath(virtualFile.getPresentableUrl());
      return element;
    }
    else if (element instanceof PsiFile) {
      // If the scope function returns null, the settings are left untouched and null is returned,
      // which rejects the context.
      element = myFileToScopeFunction.fun((PsiFile)element);
      if (element != null) {
        testRunnerSettings.setScope(PhpTestRunnerSettings.Scope.File);
        testRunnerSettings.setFilePath(virtualFile.getPresentableUrl());
      }
      return element;
    }
    else if (myMethodCondition.value(element)) {
      final String method = myMethodNameProvider.fun(element);
      if (StringUtil.isNotEmpty(method)) {
        testRunnerSettings.setScope(PhpTestRunnerSettings.Scope.Method);
        testRunnerSettings.setMethodName(method);
        testRunnerSettings.setFilePath(virtualFile.getPresentableUrl());
        return element;
      }
    }
    return null;
  }

  @Override
  public boolean isConfigurationFromContext(C configuration, ConfigurationContext context) {
    // Unlike setup, any non-null location kind is accepted here.
    final Location location = context.getLocation();
    if (location == null) {
      return false;
    }
    final PsiElement originalElement = location.getPsiElement();
    PsiElement psiElement = findTestElement(originalElement, getWorkingDirectory(originalElement));
    if (psiElement == null) {
      return false;
    }
    PhpTestRunnerSettings testRunnerSettings = configuration.getSettings().getRunnerSettings();
    return isConfigurationFromContext(testRunnerSettings, psiElement);
  }

  /**
   * Matches only when the stored scope equals the element's kind and the stored path equals the
   * element's path, and for methods the stored name must match as well. Stored paths may use
   * platform separators, so they are made system-independent first; for example, a stored
   * "C:\proj\tests" compares equal to "C:/proj/tests".
   */
  protected boolean isConfigurationFromContext(@NotNull PhpTestRunnerSettings testRunnerSettings,
                                               @NotNull PsiElement psiElement) {
    if (psiElement instanceof PsiDirectory) {
      String path = ((PsiDirectory)psiElement).getVirtualFile().getPath();
      String dirPath = testRunnerSettings.getDirectoryPath();
      return testRunnerSettings.getScope() == PhpTestRunnerSettings.Scope.Directory &&
             dirPath != null && FileUtil.comparePaths(path, FileUtil.toSystemIndependentName(dirPath)) == 0;
    }
    else if (psiElement instanceof PsiFile) {
      PsiFile file = psiElement.getContainingFile();
      VirtualFile virtualFile = file.getVirtualFile();
      // A file with no virtual file falls through to false.
      if (virtualFile != null) {
        String path = virtualFile.getPath();
        String filePath = testRunnerSettings.getFilePath();
        return testRunnerSettings.getScope() == PhpTestRunnerSettings.Scope.File &&
               filePath != null && FileUtil.comparePaths(path, FileUtil.toSystemIndependentName(filePath)) == 0;
      }
    }
    else if (myMethodCondition.value(psiElement)) {
      String method = myMethodNameProvider.fun(psiElement);
      if (StringUtil.isNotEmpty(method)) {
        PsiFile file = psiElement.getContainingFile();
        VirtualFile virtualFile = file.getVirtualFile();
        if (virtualFile != null) {
          String path = virtualFile.getPath();
          String filePath = testRunnerSettings.getFilePath();
          return testRunnerSettings.getScope() == PhpTestRunnerSettings.Scope.Method &&
                 filePath != null && FileUtil.comparePaths(path, FileUtil.toSystemIndependentName(filePath)) == 0 &&
                 StringUtil.equals(method, testRunnerSettings.getMethodName());
        }
      }
    }

    return false;
  }

  /**
   * Returns the directory itself if the validator accepts it; otherwise, for a valid containing
   * file, returns the nearest enclosing valid method, or the file when no such method exists.
   * Returns null for a null element, a null working directory, or a directory or file the
   * validator rejects.
   */
  @Nullable
  public PsiElement findTestElement(@Nullable PsiElement element, @Nullable VirtualFile workingDirectory) {
    if (element == null || workingDirectory == null) {
      return null;
    }
    if (element instanceof PsiDirectory) {
      VirtualFile virtualFile = ((PsiDirectory)element).getVirtualFile();
      return myValidator.isDirectoryValid(virtualFile, workingDirectory) == null ? element : null;
    }
    else {
      PsiFile containingFile = element.getContainingFile();
      if (myValidator.isFileValid(containingFile, workingDirectory) == null) {

        // Looks upward from the element for one satisfying myMethodCondition; the result is handed
        // to the name provider without a null check.
        PsiElement method = PhpPsiUtil.getParentByCondition(element, false, myMethodCondition);
        String methodName = myMethodNameProvider.fun(method);
        // The method wins only if it has a name and the validator finds it in the file; otherwise
        // the whole file becomes the target.
        if (StringUtil.isNotEmpty(methodName) && myValidator.isMethodValid(containingFile, methodName) == null) {
          return method;
        }
        else {
          return containingFile;
        }
      }
    }
    return null;
  }
}
