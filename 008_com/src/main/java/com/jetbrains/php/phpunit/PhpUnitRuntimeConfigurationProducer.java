/*
 * Turns the PSI element at the user's location into a PHPUnit run configuration, and recognizes
 * existing configurations that already target that location. findTestElement picks the most
 * specific target, in this order: a directory holding PHP files, a test method, a test class, or a
 * PHPUnit XML configuration file. setupConfigurationFromContext writes the scope, paths and names
 * for that target into the test runner settings. isConfigurationFromContext compares those same
 * settings against the target, so the IDE can reuse a matching configuration. Both methods replace
 * an abstract class with the class from PhpUnitUtil.getRealTestClass, so what one stores the other
 * can match.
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
  /**
   * Binds this producer to the shared PhpUnitLocalRunConfigurationType instance.
   */
  public PhpUnitRuntimeConfigurationProducer() {
    super(PhpUnitLocalRunConfigurationType.getInstance());
  }

  /**
   * Fills the given configuration from the context and returns true when it does; sourceElement
   * receives the element the configuration was built for. Only PSI-backed locations are accepted,
   * and findTestElement returns null in dumb mode, so no configuration is offered then.
   */
  @Override
  protected boolean setupConfigurationFromContext(PhpUnitLocalRunConfiguration configuration,
                                                  ConfigurationContext context,
                                                  Ref<PsiElement> sourceElement) {
    final Location location = context.getLocation();

    if (!(location instanceof PsiLocation)) {
      return false;
    }
    final PsiElement originalElement = location.getPsiElement();
    // findTestElement walks up from the clicked element. For example, the caret in a test method's
    // body yields the Method, while the caret in a non-test method of a test class yields the
    // class.
    final PsiElement element = findTestElement(originalElement);
    if (element == null) {
      return false;
    }

    // An element with no virtual file cannot be addressed by path, so no configuration is produced
    // for it.
    VirtualFile virtualFile = PsiUtilCore.getVirtualFile(element);
    if (virtualFile == null) {
      return false;
    }

    PhpUnitRunConfigurationSettings settings = configuration.getSettings();
    PhpUnitTestRunnerSettings testRunnerSettings = settings.getTestRunnerSettings();

    if (element instanceof PhpClass) {
      testRunnerSettings.setScope(PhpUnitTestRunnerSettings.Scope.Class);
      // Class scope needs both the file and the class name; the presentable FQN stored here is
      // passed through PhpLangUtil.toFQN again when isConfigurationFromContext matches it.
      testRunnerSettings.setFilePath(virtualFile.getPresentableUrl());
      testRunnerSettings.setClassName(((PhpClass)element).getPresentableFQN());
    } else if (element instanceof PsiDirectory) {
      testRunnerSettings.setScope(PhpUnitTestRunnerSettings.Scope.Directory);
      // The stored directory path is normalized with toSystemIndependentName before
      // isConfigurationFromContext compares it with a VirtualFile path.
      testRunnerSettings.setDirectoryPath(virtualFile.getPresentableUrl());
    } else if (element instanceof Method) {
      PhpClass containingClass = ((Method)element).getContainingClass();
      if (containingClass != null) {
        if (containingClass.isAbstract()) {
          containingClass = PhpUnitUtil.getRealTestClass(containingClass);
          // Relies on getRealTestClass finding a concrete subclass. A method of a class that has
          // none produces no configuration.
          if (containingClass == null) {
            return false;
          }
          // The file path must point at the concrete subclass's file, because the class name
          // written below is the concrete class, not the abstract one that declares the method.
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
      // Only XML files recognized as PHPUnit configuration get XML scope; the raw VirtualFile path
      // is stored, and the alternative-configuration flag is switched on with it.
      if (PhpUnitUtil.isPhpUnitConfigurationFile(psiFile)) {
        testRunnerSettings.setScope(PhpUnitTestRunnerSettings.Scope.XML);
        testRunnerSettings.setConfigurationFilePath(virtualFile.getPath());
        testRunnerSettings.setUseAlternativeConfigurationFile(true);
      }
    }
    else {
      return false;
    }

    // The chosen test element is reported as the source instead of the clicked element, and the
    // name is set last, after every setting is in place.
    sourceElement.set(element);
    configuration.setName(configuration.suggestedName());
    return true;
  }

  /**
   * Tells whether an existing configuration already targets the test element at this location.
   * Each branch checks the stored scope and then the target's identity, and any mismatch returns
   * false.
   */
  @Override
  public boolean isConfigurationFromContext(PhpUnitLocalRunConfiguration configuration, ConfigurationContext context) {
    final Location location = context.getLocation();

    if (location == null) {
      return false;
    }
    PsiElement element = findTestElement(location.getPsiElement());
    // The configuration matches only with Directory scope and a stored path equal to this
    // directory; comparePaths returning 0 means equal.
    if (element instanceof PsiDirectory) {
      String directoryPath = ((PsiDirectory) element).getVirtualFile().getPath();
      PhpUnitRunConfigurationSettings settings = configuration.getSettings();
      PhpUnitTestRunnerSettings testRunnerSettings = settings.getTestRunnerSettings();
      final String path = testRunnerSettings.getDirectoryPath();
      return testRunnerSettings.getScope() == PhpUnitTestRunnerSettings.Scope.Directory
             && path != null
             && FileUtil.comparePaths(directoryPath, FileUtil.toSystemIndependentName(path)) == 0;

    } else if (element instanceof PsiFile) {
      PsiFile psiFile = (PsiFile) element;
      if (PhpUnitUtil.isPhpUnitConfigurationFile(psiFile)) {
        VirtualFile virtualFile = psiFile.getVirtualFile();
        if (virtualFile != null) {
          String xmlFilePath = virtualFile.getPath();
          PhpUnitRunConfigurationSettings settings = configuration.getSettings();
          PhpUnitTestRunnerSettings testRunnerSettings = settings.getTestRunnerSettings();
          String configFileName = testRunnerSettings.getConfigurationFilePath();
          return testRunnerSettings.getScope() == PhpUnitTestRunnerSettings.Scope.XML
                 && configFileName != null
                 && FileUtil.comparePaths(xmlFilePath, FileUtil.toSystemIndependentName(configFileName)) == 0;
        }
      }
    }
    else if (element instanceof Method) {
      Method method = (Method)element;
      PhpClass containingClass = method.getContainingClass();
      if (containingClass == null) {
        return false;
      }
      // Mirrors setupConfigurationFromContext, so a configuration created from a method of an
      // abstract class matches the concrete class it was stored with. If no concrete class exists,
      // containingFile stays null and no match is reported.
      if (containingClass.isAbstract()) {
        containingClass = PhpUnitUtil.getRealTestClass(containingClass);
      }
      PsiFile containingFile = containingClass == null ? null : containingClass.getContainingFile();

      if (containingFile == null) {
        return false;
      }
      VirtualFile virtualFile = containingFile.getVirtualFile();
      if (virtualFile == null) {
        return false;
      }
      final String filePath = virtualFile.getPath();
      final String classFQN = containingClass.getFQN();
      if (classFQN == null) {
        return false;
      }
      final String methodName = method.getName();
      PhpUnitRunConfigurationSettings settings = configuration.getSettings();
      PhpUnitTestRunnerSettings testRunnerSettings = settings.getTestRunnerSettings();

      // Only method-scoped configurations can match. The file path is compared through
      // PhpRunUtil.isFilePathEquals, and the stored presentable class name is converted with toFQN
      // before it is compared with getFQN.
      if (testRunnerSettings.getScope() == PhpUnitTestRunnerSettings.Scope.Method) {
        final String className = testRunnerSettings.getClassName();
        return PhpRunUtil.isFilePathEquals(filePath, testRunnerSettings.getFilePath())
          && className != null
          && PhpLangUtil.equalsClassNames(classFQN, PhpLangUtil.toFQN(className))
          && PhpLangUtil.equalsMethodNames(methodName, testRunnerSettings.getMethodName())
        ;
      }
    }
    else if (element instanceof PhpClass) {
      PhpClass phpClass = (PhpClass)element;
      PsiFile containingFile = phpClass.getContainingFile();
      if (containingFile == null) {
        return false;
      }
      VirtualFile virtualFile = containingFile.getVirtualFile();
      if (virtualFile == null) {
        return false;
      }
      final String filePath = virtualFile.getPath();
      final String classFQN = phpClass.getFQN();
      if (classFQN == null) {
        return false;
      }
      PhpUnitRunConfigurationSettings settings = configuration.getSettings();
      PhpUnitTestRunnerSettings testRunnerSettings = settings.getTestRunnerSettings();

      // Same rule for class scope: the file and the class must both match, and the method name is
      // not consulted.
      if (testRunnerSettings.getScope() == PhpUnitTestRunnerSettings.Scope.Class) {
        final String className = testRunnerSettings.getClassName();
        return PhpRunUtil.isFilePathEquals(filePath, testRunnerSettings.getFilePath())
               && className != null
               && PhpLangUtil.equalsClassNames(classFQN, PhpLangUtil.toFQN(className)) ;
      }
    }
    // Reached for elements of other kinds, for XML files that are not PHPUnit configurations, and
    // for a Method whose configuration is not method-scoped.
    return false;
  }

  /**
   * @return {@link Method}, {@link PhpClass}, {@link PsiDirectory},
   * or a PHPUnit configuration {@link XmlFile}
   */
  @Nullable
  public static PsiElement findTestElement(@Nullable PsiElement startElement) {
    if (startElement == null) {
      return null;
    }
    // While indexes are being built, no lookup is attempted and null is returned, which makes both
    // producer methods decline.
    if (DumbService.getInstance(startElement.getProject()).isDumb()) {
      return null;
    }

    // Directories are handled first because they have no method or class parents; one without any
    // PHP file below it yields null.
    if (startElement instanceof PsiDirectory) {
      PsiDirectory directory = (PsiDirectory) startElement;
      final VirtualFile file = directory.getVirtualFile();
      return checkDirectoryContainsPhpFiles(file, startElement.getProject()) ? startElement : null;
    }
    else {
      // Non-strict lookups include startElement itself, so a Method or PhpClass passed in directly
      // is returned when it qualifies. A test method wins over its class, and a test class wins
      // over its file.
      Method method = PsiTreeUtil.getNonStrictParentOfType(startElement, Method.class);
      if (method != null && PhpUnitUtil.isTestMethod(method)) {
        return method;
      }

      PhpClass aClass = PsiTreeUtil.getNonStrictParentOfType(startElement, PhpClass.class);
      if (aClass != null && PhpUnitUtil.isTestClass(aClass)) {
        return aClass;
      }

      final PsiFile psiFile = PsiTreeUtil.getNonStrictParentOfType(startElement, PsiFile.class);
      if (psiFile instanceof PhpFile) {
        // For a position in a PHP file outside any test class, the result comes from
        // PhpUnitUtil.findTestClass and may be null.
        return PhpUnitUtil.findTestClass((PhpFile) psiFile);
      } else if (psiFile instanceof XmlFile && PhpUnitUtil.isPhpUnitConfigurationFile(psiFile)) {
        return psiFile;
      }
      return null;
    }
  }

  /**
   * A directory counts only if it belongs to a module. The scope is that module's content plus its
   * dependencies, intersected with the directory and all its subdirectories, so one PHP file
   * anywhere beneath the directory is enough.
   */
  public static boolean checkDirectoryContainsPhpFiles(VirtualFile file, Project project) {
    final Module module = ProjectRootManager.getInstance(project).getFileIndex().getModuleForFile(file);
    if (module != null) {
      GlobalSearchScope scope = module.getModuleContentWithDependenciesScope()
        .intersectWith(GlobalSearchScopesCore.directoryScope(project, file, true));
      return FileTypeIndex.getFiles(PhpFileType.INSTANCE, scope).size() > 0;
    }
    return false;
  }
}
