/*
 * Turns an editor or project-view selection into a PHPUnit run configuration, and recognizes when
 * an existing configuration already matches that selection. Both directions start from
 * findTestElement, which narrows the selected PSI element to one of four targets: a test method, a
 * test class, a directory holding PHP files, or a PHPUnit XML configuration file.
 * setupConfigurationFromContext writes the matching scope and paths into the configuration's test
 * runner settings. isConfigurationFromContext compares the same target against what those settings
 * hold. While indexes are being built (dumb mode) findTestElement yields null, so neither method
 * creates or matches anything.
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

import org.jetbrains.annotations.Nullable;

public class PhpUnitRuntimeConfigurationProducer extends RunConfigurationProducer<PhpUnitLocalRunConfiguration> {
  public PhpUnitRuntimeConfigurationProducer() {
    super(PhpUnitLocalRunConfigurationType.getInstance());
  }

  @Override
  protected boolean setupConfigurationFromContext(PhpUnitLocalRunConfiguration configuration, ConfigurationContext context,
                                                  Ref<PsiElement> sourceElement) {
    Location location = context.getLocation();
    if (!(location instanceof PsiLocation)) return false;

    PsiElement originalElement = location.getPsiElement();
    // The method check runs before the class check, so a caret inside a test method yields that
    // Method rather than its enclosing class.
    PsiElement element = findTestElement(originalElement);
    if (element == null) return false;

    VirtualFile virtualFile = PsiUtilCore.getVirtualFile(element);
    if (virtualFile == null) return false;

    final PhpUnitRunConfigurationSettings settings = configuration.getSettings();
    PhpUnitTestRunnerSettings testRunnerSettings = settings.getTestRunnerSettings();
    // Each branch sets a scope plus only the fields that scope uses; fields belonging to other
    // scopes keep whatever the configuration already held.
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
        // An abstract class cannot be run on its own, so the method is run through the concrete
        // class that getRealTestClass returns, and the file path switches to that class's file. If
        // no such class is found, no configuration is produced.
        if (containingClass.isAbstract()) {
          containingClass = PhpUnitUtil.getRealTestClass(containingClass);
          if (containingClass == null) return false;
          virtualFile = containingClass.getContainingFile().getVirtualFile();
        }
        assert virtualFile != null;
        testRunnerSettings.setScope(PhpUnitTestRunnerSettings.Scope.Method);
        testRunnerSettings.setFilePath(virtualFile.getPresentableUrl());
        testRunnerSettings.setMethodName(((Method)element).getName());
        testRunnerSettings.setClassName(containingClass.getPresentableFQN());
      }
    }
    else if (element instanceof PsiFile) {
      PsiFile psiFile = (PsiFile) element;
      if (PhpUnitUtil.isPhpUnitConfigurationFile(psiFile)) {
        testRunnerSettings.setScope(PhpUnitTestRunnerSettings.Scope.XML);
        // This branch stores getPath instead of the presentable URL; isConfigurationFromContext
        // compares it after normalizing with toSystemIndependentName.
        testRunnerSettings.setConfigurationFilePath(virtualFile.getPath());
        // Flagging the file as the alternative configuration file makes the run use this XML
        // rather than a default one.
        testRunnerSettings.setUseAlternativeConfigurationFile(true);
      }
    } else {
      return false;
    }

    // sourceElement tells the platform which element the configuration came from; suggestedName is
    // computed from the settings filled in above, so it must come after them.
    sourceElement.set(element);
    configuration.setName(configuration.suggestedName());

    return true;
  }

  @Override
  public boolean isConfigurationFromContext(PhpUnitLocalRunConfiguration configuration, ConfigurationContext context) {
    Location location = context.getLocation();
    if (location == null) {
      return false;
    }

    // Calling findTestElement again ensures matching uses the same target that setup would pick
    // for this context.
    PsiElement psiElement = findTestElement(location.getPsiElement());
    if (psiElement instanceof PsiDirectory) {
      // The stored directory came from getPresentableUrl, which can carry platform separators, so
      // it is normalized before comparing with the VirtualFile path.
      String directoryPath = ((PsiDirectory)psiElement).getVirtualFile().getPath();
      final PhpUnitRunConfigurationSettings settings = configuration.getSettings();
      PhpUnitTestRunnerSettings testRunnerSettings = settings.getTestRunnerSettings();
      String path = testRunnerSettings.getDirectoryPath();
      return testRunnerSettings.getScope() == PhpUnitTestRunnerSettings.Scope.Directory &&
             path != null &&
             FileUtil.comparePaths(directoryPath, FileUtil.toSystemIndependentName(path)) == 0;
    } else if (psiElement instanceof PsiFile) {
      PsiFile psiFile = (PsiFile) psiElement;
      if (PhpUnitUtil.isPhpUnitConfigurationFile(psiFile)) {
        VirtualFile virtualFile = psiFile.getVirtualFile();
        if (virtualFile != null) {
          String xmlFilePath = virtualFile.getPath();
          final PhpUnitRunConfigurationSettings settings = configuration.getSettings();
          PhpUnitTestRunnerSettings testRunnerSettings = settings.getTestRunnerSettings();
          String configFileName = testRunnerSettings.getConfigurationFilePath();
          return testRunnerSettings.getScope() == PhpUnitTestRunnerSettings.Scope.XML &&
                 configFileName != null &&
                 FileUtil.comparePaths(xmlFilePath, FileUtil.toSystemIndependentName(configFileName)) == 0;
        }
      }
    } else if (psiElement instanceof Method) {
      Method method = (Method)psiElement;
      PhpClass containingClass = method.getContainingClass();
      if (containingClass == null) return false;
      // This mirrors setup: a method of an abstract class is matched against the concrete class,
      // so a configuration created for an inherited method is found again.
      if (containingClass.isAbstract()) {
        containingClass = PhpUnitUtil.getRealTestClass(containingClass);
      }

      // getRealTestClass may return null; a method with no concrete class never matches.
      PsiFile containingFile = containingClass == null ? null:containingClass.getContainingFile();
      if (containingFile == null) return false;
      VirtualFile virtualFile = containingFile.getVirtualFile();
      if (virtualFile == null) return false;

      String filePath = virtualFile.getPath();
      String classFQN = containingClass.getFQN();
      if (classFQN == null) return false;

      String methodName = method.getName();

      PhpUnitTestRunnerSettings testRunnerSettings = configuration.getSettings().getTestRunnerSettings();
      // Only a Method-scope configuration can match a method; any other scope falls through to the
      // final false. The stored class name is passed through toFQN before being compared with
      // getFQN's result.
      if (testRunnerSettings.getScope() == PhpUnitTestRunnerSettings.Scope.Method) {
        final String className = testRunnerSettings.getClassName();
        return PhpRunUtil.isFilePathEquals(filePath, testRunnerSettings.getFilePath()) && className != null &&
               PhpLangUtil.equalsClassNames(classFQN, PhpLangUtil.toFQN(className)) &&
               PhpLangUtil.equalsMethodNames(methodName, testRunnerSettings.getMethodName());
      }
    } else if (psiElement instanceof PhpClass) {
      PhpClass phpClass = (PhpClass) psiElement;

      PsiFile containingFile = phpClass.getContainingFile();
      if (containingFile == null) return false;
      VirtualFile virtualFile = containingFile.getVirtualFile();
      if (virtualFile == null) return false;

      String filePath = virtualFile.getPath();
      String classFQN = phpClass.getFQN();
      if (classFQN == null) return false;

      PhpUnitTestRunnerSettings testRunnerSettings = configuration.getSettings().getTestRunnerSettings();
      // Only a Class-scope configuration can match a class, with the same file-path and normalized
      // class-name comparison as the method case.
      if (testRunnerSettings.getScope() == PhpUnitTestRunnerSettings.Scope.Class) {
        final String className = testRunnerSettings.getClassName();
        return PhpRunUtil.isFilePathEquals(filePath, testRunnerSettings.getFilePath()) && className != null &&
               PhpLangUtil.equalsClassNames(classFQN, PhpLangUtil.toFQN(className));
      }
    }

    return false;
  }


  @Nullable
  public static PsiElement findTestElement(@Nullable PsiElement element) {
    // In dumb mode, index-based lookups such as the test checks below are unavailable, so no
    // target is reported.
    if (element == null || DumbService.getInstance(element.getProject()).isDumb()) {
      return null;
    }

    // A directory qualifies only if its module's scope holds at least one PHP file below it.
    if (element instanceof PsiDirectory) {
      return checkDirectoryContainsPhpFiles(((PsiDirectory)element).getVirtualFile(), element.getProject()) ? element : null;
    }

    // Non-strict parent lookup counts the element itself. Checking method, then class, then file
    // picks the narrowest runnable target.
    Method method = PsiTreeUtil.getNonStrictParentOfType(element, Method.class);
    if (method != null && PhpUnitUtil.isTestMethod(method)) {
      return method;
    }

    PhpClass aClass = PsiTreeUtil.getNonStrictParentOfType(element, PhpClass.class);
    if (aClass != null && PhpUnitUtil.isTestClass(aClass)) {
      return aClass;
    }

    PsiFile psiFile = PsiTreeUtil.getNonStrictParentOfType(element, PsiFile.class);
    if (psiFile instanceof PhpFile) {
      // For a PHP file whose caret is outside any test class, the file's own test class is looked
      // up; that lookup may also return null.
      return PhpUnitUtil.findTestClass((PhpFile) psiFile);
    } else if (psiFile instanceof XmlFile) {
      if (PhpUnitUtil.isPhpUnitConfigurationFile(psiFile)) {
        return psiFile;
      }
    }
    return null;
  }

  public static boolean checkDirectoryContainsPhpFiles(VirtualFile directory, Project project) {
    // A directory that belongs to no module is never treated as runnable.
    Module module = ProjectRootManager.getInstance(project).getFileIndex().getModuleForFile(directory);
    if (null != module) {
      // The search area is the module content with dependencies, intersected with the directory
      // and its subdirectories. Any single PHP file found in the file type index is enough.
      GlobalSearchScope scope = module.getModuleContentWithDependenciesScope().intersectWith(GlobalSearchScopesCore.directoryScope(project, directory, true));
      return FileTypeIndex.getFiles(PhpFileType.INSTANCE, scope).size() > 0;
    }
    return  false;
  }
}
