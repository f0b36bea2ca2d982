/*
 * A profiled PHP class method as a call-graph node. Its presentation shows the namespace prefix,
 * the class, "->" and the method name. findElement maps the recorded source position to a local
 * file and returns the Method enclosing the element on that line. Unlike FunctionCallable there is
 * no fallback lookup by name, so a method without a source position resolves to null.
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
import com.jetbrains.php.lang.PhpCodeGenerationUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.profiler.ProfilerUtil;
import com.jetbrains.php.profiler.model.ProfilerFileLocator;
import com.jetbrains.php.profiler.model.ProfilerSourcePosition;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MethodCallable extends CallableImpl {
  @NotNull
  private final String myMethodName;
  @NotNull
  private final String myClassName;
  @NotNull
  private final String[] myNamespace;

  public MethodCallable(@NotNull String methodName, @NotNull String className, @NotNull String[] namespace, @Nullable ProfilerSourcePosition sourcePosition) {
    super(sourcePosition);
    myMethodName = methodName;
    myClassName = className;
    myNamespace = namespace;
  }

  @Override
  public void computePresentation(@NotNull SimpleColoredComponent coloredComponent) {
    coloredComponent.append(PhpCodeGenerationUtil.generateNamespaceNamePrefix(myNamespace), SimpleTextAttributes.GRAY_ATTRIBUTES);
    // Class in regular style, then "->" and the method in bold, giving for example Foo->bar after
    // the gray prefix.
    coloredComponent.append(myClassName, SimpleTextAttributes.REGULAR_ATTRIBUTES);
    coloredComponent.append("->", SimpleTextAttributes.REGULAR_ATTRIBUTES);
    coloredComponent.append(myMethodName, SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES);
    coloredComponent.setIcon(PhpIcons.METHOD);
  }

  @NotNull
  @Override
  public String getSearchKey() {
    // Method name only, so methods named alike in different classes share a key.
    return myMethodName;
  }

  @Override
  public PsiElement findElement(@NotNull Project project, @NotNull ProfilerFileLocator profilerFileLocator) {
    ProfilerSourcePosition sourcePosition = getSourcePosition();
    if (sourcePosition != null) {
      VirtualFile localFile = profilerFileLocator.getLocalFile(sourcePosition.getFilePath());
      PsiFile psiFile = ProfilerUtil.findPsiFile(project, localFile);
      if (psiFile != null) {
        PsiElement elementAt = ProfilerUtil.findElementAtLine(psiFile, sourcePosition.getLineNumber());
        if (elementAt != null) {
          // false lets the element itself match; null when the line lies outside any method.
          return PsiTreeUtil.getParentOfType(elementAt, Method.class, false);
        }
      }
    }
    return null;
  }
}
