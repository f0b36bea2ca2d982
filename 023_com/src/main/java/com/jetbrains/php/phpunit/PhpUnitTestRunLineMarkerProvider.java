package com.jetbrains.php.phpunit;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.lineMarker.ExecutorAction;
import com.intellij.execution.lineMarker.RunLineMarkerContributor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.commandLine.PhpCommandLinePathProcessor;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides gutter marks for run tests.
 */
public class PhpUnitTestRunLineMarkerProvider extends RunLineMarkerContributor {

  @Nullable
  @Override
  public Info getInfo(@NotNull final PsiElement leaf) {
    // Only an identifier leaf that is its parent's own name identifier qualifies, so each
    // declaration gets one marker and other identifiers get none.
    if (PhpPsiUtil.isOfType(leaf, PhpTokenTypes.IDENTIFIER)) {
      PhpNamedElement element = ObjectUtils.tryCast(leaf.getParent(), PhpNamedElement.class);
      if (element != null && element.getNameIdentifier() == leaf) {
        if (element instanceof PhpClass && PhpUnitUtil.isTestClass((PhpClass)element)) {
          return getInfo(getLocationHint((PhpClass)element), leaf.getProject(), true);
        }
        else if (element instanceof Method && PhpUnitUtil.isTestMethod((Method)element)) {
          PhpClass containingClass = ((Method)element).getContainingClass();
          // A test method outside any class gets no marker.
          if (containingClass != null) {
            return getInfo(getLocationHint(containingClass, (Method)element), leaf.getProject(), false);
          }
        }
      }
    }
    return null;
  }

  @NotNull
  private static Info getInfo(String url, Project project, boolean isClass) {
    // isClass is passed to the icon lookup so class and method markers are handled separately.
    return new Info(getTestStateIcon(url, project, isClass), ExecutorAction.getActions(1),
                    RUN_TEST_TOOLTIP_PROVIDER);
  }

  @NotNull
  private static String getLocationHint(@NotNull PhpClass phpClass) {
    return "php_qn://" + getFilePathDeploymentAware(phpClass) + "::" + phpClass.getFQN();
  }

  @NotNull
  private static String getFilePathDeploymentAware(@NotNull PhpClass phpClass) {
    String localPath = phpClass.getContainingFile().getVirtualFile().getPath();
    PhpCommandLinePathProcessor remoteMapper = createPathMapper(phpClass.getProject());
    // Paths the mapper cannot handle stay local.
    return remoteMapper.canProcess(localPath) ? remoteMapper.process(localPath) : localPath;
  }

  @NotNull
  private static PhpCommandLinePathProcessor createPathMapper(@NotNull Project project) {
    final PhpInterpreter interpreter = PhpProjectConfigurationFacade.getInstance(project).getInterpreter();
    // Remote data exists only for a configured remote interpreter; with none, or a local one, the
    // identical mapper is used.
    final PhpSdkAdditionalData data = interpreter != null && interpreter.isRemote() ? interpreter.getPhpSdkAdditionalData() : null;
    final PhpRemoteInterpreterManager manager = PhpRemoteInterpreterManager.getInstance();
    try {
      return manager != null && data != null ? manager.createPathMapper(project, data) : PhpCommandLinePathProcessor.IDENTICAL;
    }
    catch (ExecutionException e) {
      return PhpCommandLinePathProcessor.IDENTICAL;
    }
  }

  @NotNull
  private static String getLocationHint(@NotNull PhpClass containingClass, @NotNull Method method) {
    return getLocationHint(containingClass) + "::" + method.getName();
  }
}
