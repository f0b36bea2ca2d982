/*
 * Builds Codeception run configurations from an editor context for the PHP test runner. The
 * constructor gives the base producer three strategies. One maps a file to its scope element,
 * another decides which elements count as single runnable tests, and a third names those tests.
 * Directories named as a valid suite type get a Type scope here, and every other context falls
 * through to the base class. The working directory is the parent of a suite directory, or the
 * directory holding the element's file.
 */
package com.jetbrains.php.codeception.run;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.Function;
import com.intellij.util.PathUtil;
import com.jetbrains.php.behat.BehatUtil;
import com.jetbrains.php.codeception.CodeceptionTestDescriptor;
import com.jetbrains.php.codeception.CodeceptionUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.testFramework.run.PhpTestConfigurationProducer;
import com.jetbrains.php.testFramework.run.PhpTestRunnerSettings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.cucumber.psi.GherkinFeature;
import org.jetbrains.plugins.cucumber.psi.GherkinFile;
import org.jetbrains.plugins.cucumber.psi.GherkinStepsHolder;

public class CodeceptionRunConfigurationProducer extends PhpTestConfigurationProducer<CodeceptionRunConfiguration> {
  public CodeceptionRunConfigurationProducer() {
    super(CodeceptionRunConfigurationType.getInstance(), CodeceptionRunConfiguration.VALIDATOR, FILE_TO_SCOPE, METHOD_NAMER, METHOD);
  }

  @Override
  protected boolean isEnabled(@NotNull Project project) {
    return CodeceptionUtil.isEnabled(project);
  }

  @Nullable
  @Override
  protected PsiElement setupConfiguration(@NotNull PhpTestRunnerSettings testRunnerSettings,
                                          @NotNull PsiElement element,
                                          @NotNull VirtualFile virtualFile) {
    if (element instanceof PsiDirectory) {
      // a directory whose name is a valid suite type runs that whole suite
      final String directoryName = PathUtil.getFileName(virtualFile.getPath());
      // isTypeValid signals a valid name by returning null, so only then is the suite scope
      // chosen. For example, if a directory named unit passes, the scope becomes Type with
      // selected type unit and the directory itself is returned.
      if (myValidator.isTypeValid(directoryName) == null) {
        testRunnerSettings.setScope(PhpTestRunnerSettings.Scope.Type);
        testRunnerSettings.setSelectedType(directoryName);
        return element;
      }
    }
    return super.setupConfiguration(testRunnerSettings, element, virtualFile);
  }

  @Override
  protected boolean isConfigurationFromContext(@NotNull PhpTestRunnerSettings testRunnerSettings, @NotNull PsiElement psiElement) {
    // A Type-scoped configuration matches only a directory whose name equals the selected type.
    // Any other element returns false without consulting the base class, so files and methods
    // never match a suite configuration.
    if (testRunnerSettings.getScope() == PhpTestRunnerSettings.Scope.Type) {
      if (psiElement instanceof PsiDirectory) {
        final VirtualFile virtualFile = PsiUtilCore.getVirtualFile(psiElement);
        if (virtualFile != null) {
          return StringUtil.equals(PathUtil.getFileName(virtualFile.getPath()), testRunnerSettings.getSelectedType());
        }
      }
      return false;
    }
    return super.isConfigurationFromContext(testRunnerSettings, psiElement);
  }

  @Override
  protected VirtualFile getWorkingDirectory(@NotNull PsiElement element) {
    if (element instanceof PsiDirectory) {
      // For a suite directory the working directory is its parent, so tests/unit gives tests. It
      // is null when the directory has no parent.
      final PsiDirectory testsDir = ((PsiDirectory)element).getParentDirectory();
      return testsDir != null ? testsDir.getVirtualFile() : null;
    }
    else {
      // Non-directory elements use the directory that contains their file. The result is null when
      // the element has no file or the file has no containing directory.
      final PsiFile file = element.getContainingFile();
      if (file != null) {
        final PsiDirectory directory = file.getContainingDirectory();
        return directory != null ? directory.getVirtualFile() : null;
      }
      return null;
    }
  }

  private static final Condition<PsiElement> METHOD = new Condition<PsiElement>() {
    @Override
    public boolean value(PsiElement element) {
      // && binds tighter than ||, so any Method qualifies, while a step holder must also pass
      // BehatUtil's runnable check.
      return element instanceof Method ||
             element instanceof GherkinStepsHolder && BehatUtil.isRunnableStepHolder((GherkinStepsHolder)element);
    }
  };

  private static final Function<PsiElement, String> METHOD_NAMER = new Function<PsiElement, String>() {
    @Override
    public String fun(PsiElement element) {
      // Step holders are named by their scenario name, checked before the generic PsiNamedElement
      // case. Any element that is neither yields null.
      if (element instanceof GherkinStepsHolder) {
        return ((GherkinStepsHolder)element).getScenarioName();
      }
      if (element instanceof PsiNamedElement) {
        return ((PsiNamedElement)element).getName();
      }
      return null;
    }
  };

  private static final Function<PsiFile, PsiElement> FILE_TO_SCOPE = new Function<PsiFile, PsiElement>() {
    @Override
    public PsiElement fun(PsiFile file) {
      if (file instanceof GherkinFile) {
        // For a Gherkin file the scope is its first GherkinFeature child, or null if it has none.
        return PsiTreeUtil.getChildOfType(file, GherkinFeature.class);
      }
      else if (file instanceof PhpFile) {
        final PhpClass clazz = PhpPsiUtil.findClass((PhpFile)file, new Condition<PhpClass>() {
          @Override
          public boolean value(PhpClass phpClass) {
            return CodeceptionTestDescriptor.INSTANCE.isTestClassName(phpClass.getName());
          }
        });
        // The whole PHP file becomes the scope when no class name is accepted by the test
        // descriptor. File types other than Gherkin and PHP give null.
        return clazz != null ? clazz : file;
      }
      return null;
    }
  };
}
