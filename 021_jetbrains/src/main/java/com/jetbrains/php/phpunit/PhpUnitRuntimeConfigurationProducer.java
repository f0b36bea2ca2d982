/*
 * Builds and matches PHPUnit run configurations from whatever the user's context points at: a test
 * method, a test class, a directory holding PHP files, or a PHPUnit XML configuration file.
 * findTestElement first narrows the raw PSI element to one of these targets.
 * createConfigurationByElement then clones the template configuration and sets its scope and paths
 * for that target. findExistingByElement scans the existing configurations for one whose scope and
 * stored paths or names already match the same target. The element a configuration was last
 * created from is kept in a field and exposed through getSourceElement, so that getter only
 * reflects an earlier successful creation.
 */
package com.jetbrains.php.phpunit;

import com.intellij.execution.Location;
import com.intellij.execution.PsiLocation;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.junit.RuntimeConfigurationProducer;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.search.FileTypeIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScopes;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlFile;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.run.PhpRunUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnitRuntimeConfigurationProducer extends RuntimeConfigurationProducer implements Cloneable {

  /**
   * Set only at the end of a successful createConfigurationByElement; it is null until then and is
   * not cleared when a later call returns null.
   */
  private PsiElement mySourceElement;

  public PhpUnitRuntimeConfigurationProducer() {
    super(PhpUnitLocalRunConfigurationType.getInstance());
  }

  public PsiElement getSourceElement() {
    return mySourceElement;
  }

  public int compareTo(final Object o) {
    return -1;
  }

  @Nullable
  protected RunnerAndConfigurationSettings createConfigurationByElement(Location location, ConfigurationContext context) {
    // Only PSI-backed locations are handled; any other kind of location yields no configuration.
    if (location instanceof PsiLocation) {
      final Project project = location.getProject();
      final PsiElement originalElement = location.getPsiElement();
      final PsiElement element = findTestElement(originalElement);

      if (element == null) {
        return null;
      }

      VirtualFile virtualFile;
      // A directory carries its own virtual file, while classes, methods and other elements use
      // the file that contains them.
      if (element instanceof PsiFileSystemItem) {
        virtualFile = ((PsiFileSystemItem) element).getVirtualFile();
      } else {
        final PsiFile containingFile = element.getContainingFile();
        virtualFile = containingFile != null ? containingFile.getVirtualFile() : null;
      }

      if (virtualFile == null) {
        return null;
      }

      // The cast relies on the template coming from the PHPUnit local run configuration type
      // passed to the superclass constructor.
      final RunnerAndConfigurationSettings runSettings = cloneTemplateConfiguration(project, context);
      final PhpUnitLocalRunConfiguration configuration = (PhpUnitLocalRunConfiguration) runSettings.getConfiguration();
      final PhpUnitLocalRunConfiguration.Settings settings = configuration.getSettings();
      final PhpUnitTestRunnerSettings testRunnerSettings = settings.getTestRunnerSettings();

      // Class scope records the file path and the presentable FQN; findExistingByElement later
      // matches class-scoped entries by file path and FQN.
      if (element instanceof PhpClass) {
        // TODO detect filePath from psi (don't use virtual file)
        testRunnerSettings.setScope(PhpUnitTestRunnerSettings.Scope.Class);
        testRunnerSettings.setFilePath(virtualFile.getPresentableUrl());
        testRunnerSettings.setClassName(((PhpClass) element).getPresentableFQN());
      } else if (element instanceof PsiDirectory) {
        testRunnerSettings.setScope(PhpUnitTestRunnerSettings.Scope.Directory);
        testRunnerSettings.setDirectoryPath(virtualFile.getPresentableUrl());
      } else if (element instanceof Method) {
        final PhpClass containingClass = ((Method) element).getContainingClass();
        if (containingClass != null) {
          testRunnerSettings.setScope(PhpUnitTestRunnerSettings.Scope.Method);
          testRunnerSettings.setFilePath(virtualFile.getPresentableUrl());
          testRunnerSettings.setMethodName(((Method) element).getName());
          testRunnerSettings.setClassName(containingClass.getPresentableFQN());
        }
      } else if (element instanceof PsiFile) {
        // TODO suggest name
        PsiFile psiFile = (PsiFile) element;
        // Only a PHPUnit configuration file switches the scope to XML and turns on the alternative
        // configuration file, pointing it at this file's path.
        if (PhpUnitUtil.isPhpUnitConfigurationFile(psiFile)) {
          testRunnerSettings.setScope(PhpUnitTestRunnerSettings.Scope.XML);
          testRunnerSettings.setConfigurationFilePath(virtualFile.getPath());
          testRunnerSettings.setUseAlternativeConfigurationFile(true);
        }
      } else {
        return null;
      }

      mySourceElement = element;
      // The name is taken after the settings are filled in, from the configuration's own
      // suggestion.
      runSettings.setName(configuration.suggestedName());
      return runSettings;
    }

    return null;
  }

  @Override
  protected RunnerAndConfigurationSettings findExistingByElement(Location location,
                                                                 @NotNull RunnerAndConfigurationSettings[] existingConfigurations,
                                                                 ConfigurationContext context) {
    // The same narrowing as creation is applied, so a caret inside a test method matches a
    // method-scoped configuration rather than a class-scoped one.
    final PsiElement psiElement = findTestElement(location.getPsiElement());

    if (psiElement instanceof PsiDirectory) {
      // Stored paths are converted to system-independent form before comparison, and a
      // comparePaths result of 0 means the paths are equal. Only configurations with Directory
      // scope are candidates.
      final String directoryPath = ((PsiDirectory) psiElement).getVirtualFile().getPath();

      for (RunnerAndConfigurationSettings existingConfiguration : existingConfigurations) {
        final RunConfiguration runConfiguration = existingConfiguration.getConfiguration();
        if (runConfiguration instanceof PhpUnitLocalRunConfiguration) {
          final PhpUnitLocalRunConfiguration configuration = (PhpUnitLocalRunConfiguration) runConfiguration;
          final PhpUnitLocalRunConfiguration.Settings settings = configuration.getSettings();
          final PhpUnitTestRunnerSettings testRunnerSettings = settings.getTestRunnerSettings();
          final String path = testRunnerSettings.getDirectoryPath();

          if (testRunnerSettings.getScope() == PhpUnitTestRunnerSettings.Scope.Directory &&
            path != null && FileUtil.comparePaths(directoryPath, FileUtil.toSystemIndependentName(path)) == 0) {
            return existingConfiguration;
          }
        }
      }
    } else if (psiElement instanceof PsiFile) {
      final PsiFile psiFile = (PsiFile) psiElement;
      // A plain file that is not a PHPUnit configuration falls through to the superclass lookup.
      if (PhpUnitUtil.isPhpUnitConfigurationFile(psiFile)) {
        final VirtualFile virtualFile = psiFile.getVirtualFile();

        if (virtualFile != null) {
          final String xmlFilePath = virtualFile.getPath();
          for (RunnerAndConfigurationSettings existingConfiguration : existingConfigurations) {
            final RunConfiguration runConfiguration = existingConfiguration.getConfiguration();
            if (runConfiguration instanceof PhpUnitLocalRunConfiguration) {
              final PhpUnitLocalRunConfiguration configuration = (PhpUnitLocalRunConfiguration) runConfiguration;
              final PhpUnitLocalRunConfiguration.Settings settings = configuration.getSettings();
              final PhpUnitTestRunnerSettings testRunnerSettings = settings.getTestRunnerSettings();
              final String configFileName = testRunnerSettings.getConfigurationFilePath();

              // Matches only XML-scoped configurations whose stored configuration file path
              // normalises to this file's path.
              if (testRunnerSettings.getScope() == PhpUnitTestRunnerSettings.Scope.XML &&
                configFileName != null && FileUtil.comparePaths(xmlFilePath, FileUtil.toSystemIndependentName(configFileName)) == 0) {
                return existingConfiguration;
              }
            }
          }
        }
      }
    } else if (psiElement instanceof Method) {
      // Any missing piece (class, file, virtual file or FQN) returns null outright instead of
      // falling back to the superclass lookup.
      final Method method = (Method) psiElement;
      final PhpClass containingClass = method.getContainingClass();
      if (containingClass == null) {
        return null;
      }
      final PsiFile containingFile = containingClass.getContainingFile();
      if (containingFile == null) {
        return null;
      }
      final VirtualFile virtualFile = containingFile.getVirtualFile();
      if (virtualFile == null) {
        return null;
      }
      final String filePath = virtualFile.getPath();
      final String classFQN = containingClass.getFQN();
      if (classFQN == null) {
        return null;
      }
      final String methodName = method.getName();

      for (RunnerAndConfigurationSettings existingConfiguration : existingConfigurations) {
        final RunConfiguration configuration = existingConfiguration.getConfiguration();
        if (configuration instanceof PhpUnitLocalRunConfiguration) {
          final PhpUnitLocalRunConfiguration runConfiguration = (PhpUnitLocalRunConfiguration) configuration;
          final PhpUnitLocalRunConfiguration.Settings settings = runConfiguration.getSettings();
          final PhpUnitTestRunnerSettings testRunnerSettings = settings.getTestRunnerSettings();

          if (testRunnerSettings.getScope() == PhpUnitTestRunnerSettings.Scope.Method) {
            final String className = testRunnerSettings.getClassName();

            // All three must agree: the stored file path, the stored class name after conversion
            // to FQN form, and the method name, each compared by the helper for its kind.
            if (PhpRunUtil.isFilePathEquals(filePath, testRunnerSettings.getFilePath()) &&
              className != null && PhpLangUtil.equalsClassNames(classFQN, PhpLangUtil.toFQN(className)) &&
              PhpLangUtil.equalsMethodNames(methodName, testRunnerSettings.getMethodName())) {
              return existingConfiguration;
            }
          }
        }
      }
    } else if (psiElement instanceof PhpClass) {
      // Mirrors the method case but ignores the method name and considers only Class-scoped
      // configurations, so a Method-scoped entry for the same class is never returned here.
      final PhpClass phpClass = (PhpClass) psiElement;
      final PsiFile containingFile = phpClass.getContainingFile();
      if (containingFile == null) {
        return null;
      }
      final VirtualFile virtualFile = containingFile.getVirtualFile();
      if (virtualFile == null) {
        return null;
      }
      final String filePath = virtualFile.getPath();
      final String classFQN = phpClass.getFQN();
      if (classFQN == null) {
        return null;
      }

      for (RunnerAndConfigurationSettings existingConfiguration : existingConfigurations) {
        final RunConfiguration configuration = existingConfiguration.getConfiguration();
        if (configuration instanceof PhpUnitLocalRunConfiguration) {
          final PhpUnitLocalRunConfiguration runConfiguration = (PhpUnitLocalRunConfiguration) configuration;
          final PhpUnitLocalRunConfiguration.Settings settings = runConfiguration.getSettings();
          final PhpUnitTestRunnerSettings testRunnerSettings = settings.getTestRunnerSettings();

          if (testRunnerSettings.getScope() == PhpUnitTestRunnerSettings.Scope.Class) {
            final String className = testRunnerSettings.getClassName();

            if (PhpRunUtil.isFilePathEquals(filePath, testRunnerSettings.getFilePath()) &&
              className != null && PhpLangUtil.equalsClassNames(classFQN, PhpLangUtil.toFQN(className))) {
              return existingConfiguration;
            }
          }
        }
      }
    }

    // Any element not matched above, including a method or class with no equal configuration,
    // defers to the superclass's generic search.
    return super.findExistingByElement(location, existingConfigurations, context);
  }

  /**
   * Example: a caret inside a helper method that checkMethod rejects skips the method step, and if
   * the enclosing class passes isTestClass, that class is returned. Each step uses a non-strict
   * parent search, so the element itself counts when it is already a method, class or file. A
   * directory is never walked upward; it is returned only when it contains PHP files. A PHP file
   * yields whatever findTestClassAllowSuite finds, possibly null, and other files give null unless
   * they are PHPUnit XML configuration files.
   */
  @Nullable
  public static PsiElement findTestElement(@Nullable PsiElement element) {
    if (element == null) {
      return null;
    }

    if (element instanceof PsiDirectory) {
      return checkDirectoryContainsPhpFiles(((PsiDirectory) element).getVirtualFile(), element.getProject()) ? element : null;
    }

    Method selectedMethod = PsiTreeUtil.getNonStrictParentOfType(element, Method.class);
    if (selectedMethod != null && PhpUnitUtil.checkMethod(selectedMethod)) {
      return selectedMethod;
    }

    final PhpClass selectedClass = PsiTreeUtil.getNonStrictParentOfType(element, PhpClass.class);
    if (selectedClass != null && PhpUnitUtil.isTestClass(selectedClass, true)) {
      return selectedClass;
    }

    final PsiFile psiFile = PsiTreeUtil.getNonStrictParentOfType(element, PsiFile.class);
    if (psiFile instanceof PhpFile) {
      return PhpUnitUtil.findTestClassAllowSuite((PhpFile) psiFile);
    } else if (psiFile instanceof XmlFile && PhpUnitUtil.isPhpUnitConfigurationFile(psiFile)) {
      return psiFile;
    }

    return null;
  }

  /**
   * Counts only PHP files that lie both under this directory, recursively, and in its module's
   * content or dependencies; a directory that belongs to no module gives false.
   */
  public static boolean checkDirectoryContainsPhpFiles(VirtualFile directory, Project project) {
    final Module module = ProjectRootManager.getInstance(project).getFileIndex().getModuleForFile(directory);
    if (module != null) {
      final GlobalSearchScope scope =
        module.getModuleContentWithDependenciesScope().intersectWith(GlobalSearchScopes.directoryScope(project, directory, true));
      return FileTypeIndex.getFiles(PhpFileType.INSTANCE, scope).size() > 0;
    }

    return false;
  }
}
