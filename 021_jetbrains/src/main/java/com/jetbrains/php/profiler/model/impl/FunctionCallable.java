/*
 * A profiled PHP function as a call-graph node: it renders its namespace prefix and name, and
 * resolves back to source. findElement uses the recorded source position when there is one,
 * mapping the profiled path to a local file and climbing from the element on that line to its
 * enclosing Function. Without a position it falls back to a name lookup in the PHP index.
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

  public FunctionCallable(@NotNull String functionName, @NotNull String[] namespace, @Nullable ProfilerSourcePosition sourcePosition) {
    super(sourcePosition);
    myFunctionName = functionName;
    myNamespace = namespace;
  }

  @Override
  public void computePresentation(@NotNull SimpleColoredComponent coloredComponent) {
    // Namespace prefix in gray, then the function name in bold.
    coloredComponent.append(PhpCodeGenerationUtil.generateNamespaceNamePrefix(myNamespace), SimpleTextAttributes.GRAY_ATTRIBUTES);
    coloredComponent.append(myFunctionName, SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES);
    coloredComponent.setIcon(PhpIcons.FUNCTION);
  }

  @NotNull
  @Override
  public String getSearchKey() {
    // The bare name, without namespace, so same-named functions in different namespaces share a
    // key.
    return myFunctionName;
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
          // false lets the element itself match if it is a Function; if the line lies outside any
          // function the result is null.
          return PsiTreeUtil.getParentOfType(elementAt, Function.class, false);
        }
      }
    } else {
      Collection<Function> functions = PhpIndex.getInstance(project).getFunctionsByName(myFunctionName);
      if (functions.size() > 0) {
        // Only the first match is returned, so with same-named functions in several namespaces the
        // pick depends on the index's iteration order.
        return functions.iterator().next();
      }
    }
    // Reached when the file or line can't be resolved, or the index holds no function of this
    // name.
    return null;
  }


}
