/*
 * Turns the place where a run action is invoked into PHPUnit run-configuration settings, and
 * recognises an existing configuration that already targets that place. The place can be a
 * directory holding PHP files, a test class, a test method or a PHPUnit XML configuration file.
 * Both setupConfigurationFromContext and isConfigurationFromContext first resolve the context
 * element through findTestElement, then branch on its kind. They write or compare the same test
 * runner fields: scope, file path, class name, method name, directory path, configuration file
 * path and runner options. A method location with a data set is stored as a class-scope run plus a
 * filter option, and the matcher rebuilds that same string to compare.
 */
package com.jetbrains.php.phpunit;

import com.intellij.execution.Location;
import com.intellij.execution.PsiLocation;
import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.execution.actions.RunConfigurationProducer;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.DumbService;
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
import com.intellij.psi.xml.XmlFile;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.run.PhpRunUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnitRuntimeConfigurationProducer extends RunConfigurationProducer<PhpUnitLocalRunConfiguration> {
  public PhpUnitRuntimeConfigurationProducer() {
    // Passing the PHPUnit local type ties this producer to configurations of that type.
    super(PhpUnitLocalRunConfigurationType.getInstance());
  }

  @SuppressWarnings("RedundantIfStatement")
  @Override
  protected boolean setupConfigurationFromContext(PhpUnitLocalRunConfiguration configuration,
                                                  ConfigurationContext context,
                                                  Ref<PsiElement> sourceElement) {
    // Only PSI-backed locations carry an element to resolve; any other location produces no
    // configuration.
    Location location = context.getLocation();
    if (!(location instanceof PsiLocation)) {
      return false;
    }

    PsiElement originalElement = location.getPsiElement();
    // findTestElement narrows the clicked element to a test method, test class, PHP-containing
    // directory or PHPUnit XML file; null, which it also returns in dumb mode, means nothing
    // runnable.
    PsiElement element = findTestElement(originalElement);
    if (element == null) {
      return false;
    }

    // The element's virtual file supplies the stored path, so an element with no backing file is
    // rejected.
    VirtualFile virtualFile = PsiUtilCore.getVirtualFile(element);
    if (virtualFile == null) {
      return false;
    }

    final PhpUnitRunConfigurationSettings settings = configuration.getSettings();
    final PhpUnitTestRunnerSettings testRunnerSettings = settings.getTestRunnerSettings();
    // Class scope stores both the file's presentable URL and the class's presentable FQN.
    if (element instanceof PhpClass) {
      testRunnerSettings.setScope(PhpUnitTestRunnerSettings.Scope.Class);
      testRunnerSettings.setFilePath(virtualFile.getPresentableUrl());
      testRunnerSettings.setClassName(((PhpClass)element).getPresentableFQN());
    }
    else if (element instanceof PsiDirectory) {
      testRunnerSettings.setScope(PhpUnitTestRunnerSettings.Scope.Directory);
      testRunnerSettings.setDirectoryPath(virtualFile.getPresentableUrl());
    }
    else if (element instanceof Method) {
      PhpClass containingClass = ((Method)element).getContainingClass();
      if (containingClass != null) {
        // test method declared in an abstract class: run it through the concrete test class
        if (containingClass.isAbstract()) {
          // When no concrete class is found, no configuration is made; otherwise the file path
          // switches to the concrete class's file so the class that gets run is not abstract.
          containingClass = PhpUnitUtil.getRealTestClass(containingClass);
          if (containingClass == null) {
            return false;
          }
          virtualFile = containingClass.getContainingFile().getVirtualFile();
        }

        assert virtualFile != null;       // methods always located inside of classes

        testRunnerSettings.setScope(PhpUnitTestRunnerSettings.Scope.Method);
        testRunnerSettings.setFilePath(virtualFile.getPresentableUrl());

        String methodName = ((Method)element).getName();
        testRunnerSettings.setMethodName(methodName);
        testRunnerSettings.setClassName(containingClass.getPresentableFQN());

        // A data set narrows the run to one data-provider row: scope goes back to Class and the
        // method is selected by a filter option, e.g. method testSum with data set #2 gives
        // --filter "testSum with data set (#2)$".
        String dataSet = getDataSet(location);
        if (dataSet != null) {
          testRunnerSettings.setScope(PhpUnitTestRunnerSettings.Scope.Class);
          testRunnerSettings.setTestRunnerOptions(createDataSetFilterOption(methodName, dataSet));
        }
      }
    }
    else if (element instanceof PsiFile) {
      final PsiFile psiFile = (PsiFile)element;
      // Only a PHPUnit configuration XML file gets settings here; it is stored by its
      // system-independent getPath and flagged as the alternative configuration file.
      if (PhpUnitUtil.isPhpUnitConfigurationFile(psiFile)) {
        testRunnerSettings.setScope(PhpUnitTestRunnerSettings.Scope.XML);
        testRunnerSettings.setConfigurationFilePath(virtualFile.getPath());
        testRunnerSettings.setUseAlternativeConfigurationFile(true);
      }
    }
    else {
      return false;
    }

    // Reporting the resolved element lets the platform link the new configuration to it; the name
    // is set only after the settings are filled in.
    sourceElement.set(element);
    configuration.setName(configuration.suggestedName());
    return true;
  }

  @NotNull
  private static String createDataSetFilterOption(@NotNull final String methodName, @NotNull final String dataSet) {
    final String formattedDataSet;
    if (StringUtil.startsWith(dataSet, "#")) {
      formattedDataSet = "(" + dataSet + ")";
    }
    else {
      formattedDataSet = StringUtil.escapeQuotes(StringUtil.escapeCharCharacters(dataSet));
    }
    //noinspection UnnecessaryLocalVariable
    final String filterOption = "--filter \"" + methodName + " with data set " + formattedDataSet + "$\"";
    return filterOption;
  }

  @SuppressWarnings("RedundantIfStatement")
  @Override
  public boolean isConfigurationFromContext(PhpUnitLocalRunConfiguration configuration, ConfigurationContext context) {
    Location location = context.getLocation();
    if (location == null) {
      return false;
    }

    final PsiElement psiElement = findTestElement(location.getPsiElement());

    if (psiElement instanceof PsiDirectory) {
      // The stored path is converted to system-independent form before comparing, because setup
      // stores the presentable URL, which can use platform separators.
      final String directoryPath = ((PsiDirectory)psiElement).getVirtualFile().getPath();
      final PhpUnitRunConfigurationSettings settings = configuration.getSettings();
      final PhpUnitTestRunnerSettings testRunnerSettings = settings.getTestRunnerSettings();
      final String path = testRunnerSettings.getDirectoryPath();
      return testRunnerSettings.getScope() == PhpUnitTestRunnerSettings.Scope.Directory &&
             path != null &&
             FileUtil.comparePaths(directoryPath, FileUtil.toSystemIndependentName(path)) == 0;
    }
    else if (psiElement instanceof PsiFile) {
      final PsiFile psiFile = (PsiFile)psiElement;
      if (PhpUnitUtil.isPhpUnitConfigurationFile(psiFile)) {
        final VirtualFile virtualFile = psiFile.getVirtualFile();
        if (virtualFile == null) {
          return false;
        }
        final String xmlFilePath = virtualFile.getPath();
        final PhpUnitRunConfigurationSettings settings = configuration.getSettings();
        final PhpUnitTestRunnerSettings testRunnerSettings = settings.getTestRunnerSettings();
        final String configFileName = testRunnerSettings.getConfigurationFilePath();
        return testRunnerSettings.getScope() == PhpUnitTestRunnerSettings.Scope.XML &&
               configFileName != null &&
               FileUtil.comparePaths(xmlFilePath, FileUtil.toSystemIndependentName(configFileName)) == 0;
      }
    }
    else if (psiElement instanceof Method) {
      final Method method = (Method)psiElement;
      PhpClass containingClass = method.getContainingClass();
      if (containingClass == null) {
        return false;
      }
      // Resolved as in setup, so a method of an abstract class matches the configuration made for
      // its concrete class; no concrete class ends in false at the null file check.
      if (containingClass.isAbstract()) {
        containingClass = PhpUnitUtil.getRealTestClass(containingClass);
      }
      final PsiFile containingFile = containingClass == null ? null : containingClass.getContainingFile();
      if (containingFile == null) {
        return false;
      }
      VirtualFile virtualFile = containingFile.getVirtualFile();
      if (virtualFile == null) {
        return false;
      }
      String filePath = virtualFile.getPath();
      String classFQN = containingClass.getFQN();
      String methodName = method.getName();
      final PhpUnitRunConfigurationSettings settings = configuration.getSettings();
      final PhpUnitTestRunnerSettings testRunnerSettings = settings.getTestRunnerSettings();
      final String dataSet = getDataSet(location);
      // A method-scope configuration matches only a location without a data set, with the stored
      // class name normalised by toFQN before comparing.
      if (testRunnerSettings.getScope() == PhpUnitTestRunnerSettings.Scope.Method) {
        String className = testRunnerSettings.getClassName();
        return dataSet == null &&
               PhpRunUtil.isFilePathEquals(filePath, testRunnerSettings.getFilePath()) &&
               className != null &&
               PhpLangUtil.equalsClassNames(classFQN, PhpLangUtil.toFQN(className)) &&
               PhpLangUtil.equalsMethodNames(methodName, testRunnerSettings.getMethodName());
      }
      else if (testRunnerSettings.getScope() == PhpUnitTestRunnerSettings.Scope.Class && dataSet != null) {
        return StringUtil.equals(testRunnerSettings.getTestRunnerOptions(), createDataSetFilterOption(methodName, dataSet));
      }
    }
    else if (psiElement instanceof PhpClass) {
      final PhpClass phpClass = (PhpClass)psiElement;
      final PsiFile containingFile = phpClass.getContainingFile();
      if (containingFile == null) {
        return false;
      }
      final VirtualFile virtualFile = containingFile.getVirtualFile();
      if (virtualFile == null) {
        return false;
      }
      final String filePath = virtualFile.getPath();
      final String classFQN = phpClass.getFQN();

      final PhpUnitRunConfigurationSettings settings = configuration.getSettings();
      final PhpUnitTestRunnerSettings testRunnerSettings = settings.getTestRunnerSettings();
      // Only a class-scope configuration matches a class, so method or data-set configurations in
      // the same file do not.
      if (testRunnerSettings.getScope() == PhpUnitTestRunnerSettings.Scope.Class) {
        String className = testRunnerSettings.getClassName();
        return PhpRunUtil.isFilePathEquals(filePath, testRunnerSettings.getFilePath()) &&
               className != null &&
               PhpLangUtil.equalsClassNames(classFQN, PhpLangUtil.toFQN(className));
      }
    }
    return false;
  }

  @Nullable
  private static String getDataSet(@NotNull Location location) {
    return location instanceof PhpPsiLocationWithDataSet ? ((PhpPsiLocationWithDataSet)location).getDataSet() : null;
  }

  @Nullable
  public static PsiElement findTestElement(@Nullable PsiElement element) {
    if (element == null) {
      return null;
    }

    if (DumbService.getInstance(element.getProject()).isDumb()) {
      return null;
    }
    else if (element instanceof PsiDirectory) {
      return checkDirectoryContainsPhpFiles(((PsiDirectory)element).getVirtualFile(), element.getProject()) ? element : null;
    }

    final Method method = PsiTreeUtil.getNonStrictParentOfType(element, Method.class);
    if (method != null && PhpUnitUtil.isTestMethod(method)) {
      return method;
    }

    final PhpClass aClass = PsiTreeUtil.getNonStrictParentOfType(element, PhpClass.class);
    if (aClass != null && PhpUnitUtil.isTestClass(aClass)) {
      return aClass;
    }
    final PsiFile psiFile = PsiTreeUtil.getNonStrictParentOfType(element, PsiFile.class);

    // For a PHP file with the caret outside any test class, the file's test class from
    // findTestClass is used, which may be null.
    if (psiFile instanceof PhpFile) {
      return PhpUnitUtil.findTestClass((PhpFile)psiFile);
    }
    else if (psiFile instanceof XmlFile && PhpUnitUtil.isPhpUnitConfigurationFile(psiFile)) {
      return psiFile;
    }

    return null;
  }

  /**
   * True when the directory, searched recursively and limited to its module's content and
   * dependencies, holds at least one PHP-typed file; a directory in no module gives false.
   */
  public static boolean checkDirectoryContainsPhpFiles(VirtualFile file, Project project) {
    final Module module = ProjectRootManager.getInstance(project).getFileIndex().getModuleForFile(file);
    if (module != null) {
      final GlobalSearchScope searchScope = module.getModuleContentWithDependenciesScope()
        .intersectWith(GlobalSearchScopesCore.directoryScope(project, file, true));
      return FileTypeIndex.getFiles(PhpFileType.INSTANCE, searchScope).size() > 0;
    }

    return false;
  }
}
