package com.jetbrains.php.phpunit;

import com.intellij.execution.lineMarker.ExecutorAction;
import com.intellij.execution.lineMarker.RunLineMarkerContributor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.commandLine.PhpCommandLinePathProcessor;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpUnitTestRunLineMarkerProvider extends RunLineMarkerContributor {
  @Override
  public @Nullable RunLineMarkerContributor.Info getInfo(final @NotNull PsiElement leaf) {
    if (PhpPsiUtil.isOfType(leaf, PhpTokenTypes.IDENTIFIER)) {
      PhpNamedElement element = ObjectUtils.tryCast(leaf.getParent(), PhpNamedElement.class);
      // The identity check makes the marker appear only on the element's own name token, not on
      // other identifiers inside it.
      if (element != null && element.getNameIdentifier() == leaf) {
        if (element instanceof PhpClass && PhpUnitUtil.isRunnableTestClass((PhpClass)element)) {
          return getInfo(getLocationHint((PhpClass)element), leaf.getProject(), true);
        }
        else if (element instanceof Method && PhpUnitUtil.isTestMethod((Method)element)) {
          PhpClass phpClass = ((Method)element).getContainingClass();
          if (phpClass != null) {
            return getInfo(getLocationHint(phpClass, (Method)element), leaf.getProject(), false);
          }
        }
      }
    }
    // This is reached when the leaf is not a test class or method name; a data provider entry
    // yields a marker for that single data set.
    PhpMethodLocation dataSet = PhpUnitRuntimeConfigurationProducer.getDataSetFromDataProvider(leaf);
    if (dataSet != null) {
      final Method dataProvider = dataSet.getPsiElement();
      return getInfo(getLocationHint(dataSet.getContainingClass(), dataProvider, dataSet.getDataSet()), dataProvider.getProject(), false);
    }
    return null;
  }

  private static  @NotNull RunLineMarkerContributor.Info getInfo(String url, Project project, boolean isClass) {
    // isClass is passed to the icon lookup so that class and method results are distinguished for
    // the same URL scheme.
    return new RunLineMarkerContributor.Info(getTestStateIcon(url, project, isClass), ExecutorAction.getActions(), RUN_TEST_TOOLTIP_PROVIDER);
  }

  private static @NotNull String getLocationHint(@NotNull PhpClass phpClass) {
    return getLocationHint(phpClass.getContainingFile()) + "::" + phpClass.getFQN();
  }

  private static @NotNull String getLocationHint(@NotNull PsiFile psiFile) {
    return "php_qn://" + getFilePathDeploymentAware(psiFile.getContainingFile());
  }

  public static @NotNull String getFilePathDeploymentAware(@NotNull PsiFile psiFile) {
    String localPath = psiFile.getVirtualFile().getPath();
    PhpCommandLinePathProcessor remoteMapper = createPathMapper(psiFile.getProject());
    // If the mapper cannot handle the path, the local path is used unchanged, so the hint is
    // always produced.
    return remoteMapper.canProcess(localPath) ? remoteMapper.process(localPath) : localPath;
  }

  public static @NotNull PhpCommandLinePathProcessor createPathMapper(@NotNull Project project) {
    PhpInterpreter interpreter = PhpProjectConfigurationFacade.getInstance(project).getInterpreter();
    // With no interpreter or a local one, no mapping is needed; for a remote interpreter whose
    // mapper is not yet cached, getOrSchedule returns null and the local mapper is used for now.
    if (interpreter != null && interpreter.isRemote()) {
      PhpCommandLinePathProcessor mapper = PhpDeploymentPathMapperCache.getInstance(project).getOrSchedule(interpreter);
      return mapper != null ? mapper :  PhpCommandLinePathProcessor.LOCAL;
    }
    return PhpCommandLinePathProcessor.LOCAL;
  }

  static @NotNull String getLocationHint(@NotNull PhpClass containingClass, @NotNull Method method) {
    return getLocationHint(containingClass) + "::" + method.getName();
  }

  static @NotNull String getLocationHint(@NotNull PhpClass containingClass, @NotNull Method method, String datasetName) {
    return getLocationHint(containingClass) + "::" + method.getName() + " with data set " + datasetName;
  }
}
