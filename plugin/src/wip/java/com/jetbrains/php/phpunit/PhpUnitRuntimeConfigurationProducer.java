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

/** This class implements run configuration creation from context. */
public class PhpUnitRuntimeConfigurationProducer extends RunConfigurationProducer<PhpUnitLocalRunConfiguration> {
  public PhpUnitRuntimeConfigurationProducer() {
    super(PhpUnitLocalRunConfigurationType.getInstance());
  }

  /**
   * Fills the configuration from the innermost test element at the caret. The scope is Class,
   * Directory, Method or XML depending on the element's type.
   */
  @Override
  protected boolean setupConfigurationFromContext(PhpUnitLocalRunConfiguration configuration, ConfigurationContext context,
                                                  Ref<PsiElement> sourceElement) {
    final Location location = context.getLocation();
    // Only PSI-backed locations give an element to resolve.
    if (!(location instanceof PsiLocation)) {
      return false;
    }

    final PsiElement originalElement = location.getPsiElement();
    PsiElement element = findTestElement(originalElement);
    if (element == null) {
      return false;
    }

    VirtualFile virtualFile = PsiUtilCore.getVirtualFile(element);
    if (virtualFile == null) {
      return false;
    }

    final PhpUnitLocalRunConfiguration.Settings settings = configuration.getSettings();
    final PhpUnitTestRunnerSettings testRunnerSettings = settings.getTestRunnerSettings();
    if (element instanceof PhpClass) {
      testRunnerSettings.setScope(PhpUnitTestRunnerSettings.Scope.Class);
      testRunnerSettings.setFilePath(virtualFile.getPresentableUrl());
      testRunnerSettings.setClassName(((PhpClass)element).getPresentableFQN());
    } else if (element instanceof PsiDirectory) {
      testRunnerSettings.setScope(PhpUnitTestRunnerSettings.Scope.Directory);
      testRunnerSettings.setDirectoryPath(virtualFile.getPresentableUrl());
    } else if (element instanceof Method) {
      PhpClass phpClass = ((Method)element).getContainingClass();
      if (phpClass != null) {
        // An abstract class cannot run by itself, so the concrete test class and its file take its
        // place. The same swap is made in isConfigurationFromContext, so the two methods agree.
        if (phpClass.isAbstract()) {
          phpClass = PhpUnitUtil.getRealTestClass(phpClass);
          assert phpClass != null;
          virtualFile = phpClass.getContainingFile().getVirtualFile();
        }
        assert virtualFile != null;
        testRunnerSettings.setScope(PhpUnitTestRunnerSettings.Scope.Method);
        testRunnerSettings.setFilePath(virtualFile.getPresentableUrl());
        testRunnerSettings.setMethodName(((Method)element).getName());
        testRunnerSettings.setClassName(phpClass.getPresentableFQN());
      }
    } else if (element instanceof PsiFile) {
      final PsiFile psiFile = (PsiFile)element;
      if (PhpUnitUtil.isPhpUnitConfigurationFile(psiFile)) {
        testRunnerSettings.setScope(PhpUnitTestRunnerSettings.Scope.XML);
        // For the XML scope the plain path is stored. The other scopes store the presentable URL.
        testRunnerSettings.setConfigurationFilePath(virtualFile.getPath());
        testRunnerSettings.setUseAlternativeConfigurationFile(true);
      }
    } else {
      return false;
    }

    sourceElement.set(element);
    configuration.setName(configuration.suggestedName());
    return true;
  }

  /**
   * Must accept exactly what setupConfigurationFromContext produces, so the IDE reuses an existing
   * configuration instead of making a duplicate.
   */
  @Override
  public boolean isConfigurationFromContext(PhpUnitLocalRunConfiguration configuration, ConfigurationContext context) {
    final Location location = context.getLocation();
    if (location == null) {
      return false;
    }
    PsiElement psiElement = findTestElement(location.getPsiElement());
    if (psiElement instanceof PsiDirectory) {
      final String directoryPath = ((PsiDirectory)psiElement).getVirtualFile().getPath();
      final PhpUnitLocalRunConfiguration.Settings settings = configuration.getSettings();
      final PhpUnitTestRunnerSettings testRunnerSettings = settings.getTestRunnerSettings();
      final String path = testRunnerSettings.getDirectoryPath();
      // Stored paths may use platform separators, so they are made system-independent before being
      // compared with the VFS path.
      return testRunnerSettings.getScope() == PhpUnitTestRunnerSettings.Scope.Directory && path != null &&
             FileUtil.comparePaths(directoryPath, FileUtil.toSystemIndependentName(path)) == 0;
    }
    if (psiElement instanceof PsiFile) {
      PsiFile psiFile = (PsiFile) psiElement;
      if (PhpUnitUtil.isPhpUnitConfigurationFile(psiFile)) {
        final VirtualFile virtualFile = psiFile.getVirtualFile();
        if (virtualFile != null) {
          final String xmlFilePath = virtualFile.getPath();
          final PhpUnitLocalRunConfiguration.Settings settings = configuration.getSettings();
          final PhpUnitTestRunnerSettings testRunnerSettings = settings.getTestRunnerSettings();
          final String configFileName = testRunnerSettings.getConfigurationFilePath();
          return testRunnerSettings.getScope() == PhpUnitTestRunnerSettings.Scope.XML && configFileName != null &&
                 FileUtil.comparePaths(xmlFilePath, FileUtil.toSystemIndependentName(configFileName)) == 0;
        }
      }
    } else if (psiElement instanceof Method) {
      final Method method = (Method)psiElement;
      PhpClass phpClass = method.getContainingClass();
      if (phpClass == null) return false;
      if (phpClass.isAbstract()) {
        phpClass = PhpUnitUtil.getRealTestClass(phpClass);
      }
      final PsiFile psiFile = phpClass == null ? null : phpClass.getContainingFile();
      if (psiFile == null) return false;
      final VirtualFile virtualFile = psiFile.getVirtualFile();
      if (virtualFile == null) return false;
      final String filePath = virtualFile.getPath();
      final String classFQN = phpClass.getFQN();
      if (classFQN == null) return false;
      final String methodName = method.getName();
      final PhpUnitTestRunnerSettings testRunnerSettings = configuration.getSettings().getTestRunnerSettings();
      // A Method-scope configuration matches only when the file, class and method all match.
      // Class-scope configurations never match a method.
      if (testRunnerSettings.getScope() == PhpUnitTestRunnerSettings.Scope.Method) {
        String className = testRunnerSettings.getClassName();
        return PhpRunUtil.isFilePathEquals(filePath, testRunnerSettings.getFilePath()) && className != null &&
               PhpLangUtil.equalsClassNames(classFQN, PhpLangUtil.toFQN(className)) &&
               PhpLangUtil.equalsMethodNames(methodName, testRunnerSettings.getMethodName());
      }
    } else if (psiElement instanceof PhpClass) {
      final PhpClass phpClass = (PhpClass)psiElement;
      final PsiFile psiFile = phpClass.getContainingFile();
      if (psiFile == null) return false;
      VirtualFile virtualFile = psiFile.getVirtualFile();
      if (virtualFile == null) return false;
      final String filePath = virtualFile.getPath();
      final String classFQN = phpClass.getFQN();
      if (classFQN == null) return false;
      final PhpUnitTestRunnerSettings testRunnerSettings = configuration.getSettings().getTestRunnerSettings();
      if (testRunnerSettings.getScope() == PhpUnitTestRunnerSettings.Scope.Class) {
        String className = testRunnerSettings.getClassName();
        return PhpRunUtil.isFilePathEquals(filePath, testRunnerSettings.getFilePath()) && className != null &&
               PhpLangUtil.equalsClassNames(classFQN, PhpLangUtil.toFQN(className));
      }
    }
    return false;
  }

  /**
   * Returns the test method, test class, PHPUnit XML configuration, or a directory with PHP files.
   * For a PHP file it returns PhpUnitUtil.findTestClass, which may be null.
   */
  @Nullable
  public static PsiElement findTestElement(@Nullable PsiElement element) {
    // Indexes are unavailable in dumb mode, and the test checks below need them, so nothing is
    // resolved then.
    if (element == null || DumbService.getInstance(element.getProject()).isDumb()) {
      return null;
    }

    if (element instanceof PsiDirectory) {
      return checkDirectoryContainsPhpFiles(((PsiDirectory) element).getVirtualFile(),
                                            element.getProject()) ? element : null;
    }

    // The lookups go from innermost to outermost, so a caret inside a test method picks the method
    // over its class. "Non-strict" means the element itself counts as a parent.
    Method method = PsiTreeUtil.getNonStrictParentOfType(element, Method.class);
    if (method != null && PhpUnitUtil.isTestMethod(method)) {
      return method;
    }

    PhpClass testClass = PsiTreeUtil.getNonStrictParentOfType(element, PhpClass.class);
    if (testClass != null && PhpUnitUtil.isTestClass(testClass)) {
      return testClass;
    }

    PsiFile phpFile = PsiTreeUtil.getNonStrictParentOfType(element, PsiFile.class);
    if (phpFile instanceof PhpFile) {
      return PhpUnitUtil.findTestClass((PhpFile) phpFile);
    }
    if (phpFile instanceof XmlFile && PhpUnitUtil.isPhpUnitConfigurationFile(phpFile)) {
      return phpFile;
    }
    return null;
  }

  /**
   * A directory outside every module always counts as having no PHP files.
   */
  public static boolean checkDirectoryContainsPhpFiles(VirtualFile dir, Project project) {
    final Module module = ProjectRootManager.getInstance(project).getFileIndex().getModuleForFile(dir);
    if (module != null) {
      // Searches recursively under dir, limited to the module's content and its dependencies.
      final GlobalSearchScope moduleScope = module.getModuleContentWithDependenciesScope()
        .intersectWith(GlobalSearchScopesCore.directoryScope(project, dir, true));

      return FileTypeIndex.getFiles(PhpFileType.INSTANCE, moduleScope).size() > 0;
    }
    return false;
  }
}
