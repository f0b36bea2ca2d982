/*
 * Represents a profiled PHP function by its name and namespace segments. It paints the namespace
 * prefix in gray, then the name in bold with a function icon. It uses the bare name as both search
 * key and toString, and resolves itself to a PSI Function.
 */
package com.jetbrains.php.profiler.model.impl;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.ui.SimpleColoredComponent;
import com.intellij.ui.SimpleTextAttributes;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpCodeGenerationUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.profiler.ProfilerUtil;
import com.jetbrains.php.profiler.model.ProfilerFileLocator;
import com.jetbrains.php.profiler.model.ProfilerSourcePosition;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FunctionCallable extends CallableImpl {
  @NotNull
  private final String myFunctionName;
  @NotNull
  private final String[] myNamespace;

  public FunctionCallable(@NotNull String functionName,
                          @NotNull String[] namespace,
                          @Nullable ProfilerSourcePosition sourcePosition) {
    super(sourcePosition);
    myFunctionName = functionName;
    myNamespace = namespace;
  }

  @Override
  public void computePresentation(@NotNull SimpleColoredComponent coloredComponent) {
    coloredComponent.append(PhpCodeGenerationUtil.generateNamespaceNamePrefix(myNamespace), SimpleTextAttributes.GRAY_ATTRIBUTES);
    coloredComponent.append(myFunctionName, SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES);
    coloredComponent.setIcon(PhpIcons.FUNCTION);
  }

  @NotNull
  @Override
  public String getSearchKey() {
    return myFunctionName;
  }

  /**
   * With a source position, the locator maps its path to a local file, the element at the recorded
   * line is found, and the nearest enclosing Function is returned. Without a position, functions
   * are fetched from PhpIndex by the bare name alone, ignoring the namespace. If a position exists
   * but any step fails, the result is null and the index is not tried.
   */
  @Override
  public PsiElement findElement(@NotNull Project project, @NotNull ProfilerFileLocator locator) {
    final ProfilerSourcePosition sourcePosition = getSourcePosition();
    if (sourcePosition != null) {
      VirtualFile file = locator.getLocalFile(sourcePosition.getFilePath());
      final PsiFile psiFile = ProfilerUtil.findPsiFile(project, file);
      if (psiFile != null) {
        final PsiElement psiElement =
          ProfilerUtil.findElementAtLine(psiFile, sourcePosition.getLineNumber());
        if (psiElement != null) {
          // Passing false lets the element at the line itself be returned when it already is a
          // Function.
          return PsiTreeUtil.getParentOfType(psiElement, Function.class, false);
        }
      }
    }
    else {
      Collection<Function> functions = PhpIndex.getInstance(project).getFunctionsByName(myFunctionName);
      if (functions.size() > 0) {
        // When several functions share the name, the first one the index yields is returned.
        return functions.iterator().next();
      }
    }

    return null;
  }

  @Override
  public String toString() {
    return getSearchKey();
  }
}
