/*
 * Creates PhpSpec run configurations from the element under the caret or selected in the project
 * view, and recognizes existing ones for the same element. findTestElement maps the context
 * element to a test directory, a spec method or a spec class. setupConfigurationFromContext writes
 * the matching scope and path into the runner settings, and isConfigurationFromContext checks the
 * same scope, path and method name. For example, a caret inside a spec method yields Method scope
 * with that file and method name, while selecting the spec file yields File scope.
 */
package com.jetbrains.php.phpspec.run;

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
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.phpspec.PhpSpecSettingsManager;
import com.jetbrains.php.phpspec.PhpSpecUtil;
import com.jetbrains.php.testFramework.run.PhpTestRunnerSettings;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@ApiStatus.Internal
public final class PhpSpecRunConfigurationProducer extends LazyRunConfigurationProducer<PhpSpecRunConfiguration> {
  @Override
  public @NotNull ConfigurationFactory getConfigurationFactory() {
    // Configurations are always created from the first factory of the PhpSpec configuration type.
    return PhpSpecRunConfigurationType.getInstance().getConfigurationFactories()[0];
  }

  @Override
  protected boolean setupConfigurationFromContext(@NotNull PhpSpecRunConfiguration configuration,
                                                  @NotNull ConfigurationContext context,
                                                  @NotNull Ref<PsiElement> sourceElement) {
    // While PhpSpec support is disabled for the project, no configuration is produced from any
    // context.
    if (!PhpSpecSettingsManager.getInstance(configuration.getProject()).isEnabled()) {
      return false;
    }

    Location location = context.getLocation();
    // Only PSI-backed locations carry an element that findTestElement can examine.
    if (!(location instanceof PsiLocation)) {
      return false;
    }
    PsiElement originalElement = location.getPsiElement();
    PsiElement element = findTestElement(originalElement);
    if (element == null) {
      return false;
    }

    // A test element without a backing file has no path to store, so no configuration is made.
    VirtualFile virtualFile = PsiUtilCore.getVirtualFile(element);
    if (virtualFile == null) {
      return false;
    }

    PhpTestRunnerSettings runSettings = configuration.getSettings().getRunnerSettings();
    // The element kind chosen by findTestElement picks the scope: a directory gives Directory
    // scope, a spec class gives File scope, and a spec method gives Method scope.
    if (element instanceof PsiDirectory) {
      runSettings.setScope(PhpTestRunnerSettings.Scope.Directory);
      runSettings.setDirectoryPath(virtualFile.getPresentableUrl());
    }
    else if (element instanceof PhpClass) {
      runSettings.setScope(PhpTestRunnerSettings.Scope.File);
      runSettings.setFilePath(virtualFile.getPresentableUrl());
    }
    else if (element instanceof Method) {
      runSettings.setScope(PhpTestRunnerSettings.Scope.Method);
      // Method scope stores the file path as well as the method name, so the runner knows which
      // file declares the method.
      runSettings.setMethodName(((Method)element).getName());
      runSettings.setFilePath(virtualFile.getPresentableUrl());
    }
    else {
      return false;
    }

    // The chosen element is reported back to the platform, and the name is suggested only after
    // the runner settings have been filled in.
    sourceElement.set(element);
    configuration.setName(configuration.suggestedName());

    return true;
  }

  @Override
  public boolean isConfigurationFromContext(@NotNull PhpSpecRunConfiguration configuration,
                                            @NotNull ConfigurationContext context) {
    Location location = context.getLocation();
    if (location == null) {
      return false;
    }
    PsiElement element = findTestElement(location.getPsiElement());
    if (element instanceof PsiDirectory) {
      // Stored paths are presentable URLs, so they are converted to system-independent form before
      // being compared with the element's virtual file path.
      String directoryPath = ((PsiDirectory)element).getVirtualFile().getPath();
      PhpTestRunnerSettings runSettings = configuration.getSettings().getRunnerSettings();
      String path = runSettings.getDirectoryPath();
      return runSettings.getScope() == PhpTestRunnerSettings.Scope.Directory &&
             path != null &&
             FileUtil.comparePaths(directoryPath, FileUtil.toSystemIndependentName(path)) == 0;
    }
    else if (element instanceof PhpClass) {
      PsiFile psiFile = element.getContainingFile();
      VirtualFile virtualFile = psiFile.getVirtualFile();
      if (virtualFile != null) {
        String path = virtualFile.getPath();
        PhpTestRunnerSettings runSettings = configuration.getSettings().getRunnerSettings();
        String filePath = runSettings.getFilePath();
        return runSettings.getScope() == PhpTestRunnerSettings.Scope.File &&
               filePath != null &&
               FileUtil.comparePaths(path, FileUtil.toSystemIndependentName(filePath)) == 0;
      }
    }
    else if (element instanceof Method) {
      PsiFile psiFile = element.getContainingFile();
      VirtualFile virtualFile = psiFile.getVirtualFile();
      if (virtualFile != null) {
        String path = virtualFile.getPath();
        PhpTestRunnerSettings runSettings = configuration.getSettings().getRunnerSettings();
        String filePath = runSettings.getFilePath();
        String methodName = ((Method)element).getName();
        // A method configuration matches only when scope, file path and method name all agree.
        return runSettings.getScope() == PhpTestRunnerSettings.Scope.Method &&
               filePath != null &&
               FileUtil.comparePaths(path, FileUtil.toSystemIndependentName(filePath)) == 0 &&
               StringUtil.equals(methodName, runSettings.getMethodName());
      }
    }

    // Other element kinds, and classes or methods whose file has no virtual file, never match.
    return false;
  }

  /**
   * Returns a directory only when it holds PHP files in its module's scope. Otherwise the
   * element's file must be a PHP file containing a class whose FQN PhpSpecUtil accepts as a spec
   * class, and the first such class is used. If the element lies inside a method that is a spec
   * test method, that method is returned; otherwise the spec class is returned. A null element, a
   * non-PHP file or a file without a spec class gives null.
   */
  public static @Nullable PsiElement findTestElement(@Nullable PsiElement element) {
    if (element == null) {
      return null;
    }
    if (element instanceof PsiDirectory) {
      return isValidDirectory((PsiDirectory)element) ? element : null;
    }
    PsiFile file = element.getContainingFile();
    if (file instanceof PhpFile) {
      PhpClass clazz = ContainerUtil.find(PhpPsiUtil.findAllClasses((PhpFile)file),
                                          c -> PhpSpecUtil.isSpecTestClass(file.getProject(), c.getFQN()));
      if (clazz != null) {
        // When the element is the file itself, the whole spec class is the target, so no enclosing
        // method is looked up.
        if (!(element instanceof PsiFile)) {
          PsiElement method = getValidMethod(element);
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
   * A directory is valid only if it belongs to a module and at least one PHP file lies in it or
   * its subdirectories within the module's content-with-dependencies scope; a directory outside
   * every module is rejected.
   */
  public static boolean isValidDirectory(@NotNull PsiDirectory file) {
    Project project = file.getProject();
    VirtualFile directory = file.getVirtualFile();
    Module module = ProjectRootManager.getInstance(project).getFileIndex().getModuleForFile(directory);
    if (module != null) {
      GlobalSearchScope scope = module.getModuleContentWithDependenciesScope()
        .intersectWith(GlobalSearchScopesCore.directoryScope(project, directory, true));
      return !FileTypeIndex.getFiles(PhpFileType.INSTANCE, scope).isEmpty();
    }
    return false;
  }

  /**
   * Finds the enclosing Method and keeps it only if PhpSpecUtil accepts it as a spec test method;
   * otherwise returns null.
   */
  public static @Nullable PsiElement getValidMethod(@NotNull PsiElement element) {
    Method method = PhpPsiUtil.getParentOfClass(element, Method.class);
    return method != null && PhpSpecUtil.isSpecTestMethod(method) ? method : null;
  }
}
