package com.jetbrains.php.profiler.ui.xmodel.presenter;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.ui.SimpleColoredComponent;
import com.jetbrains.php.profiler.model.ProfilerFileLocator;
import com.jetbrains.php.profiler.model.impl.CallableImpl;
import com.jetbrains.php.profiler.xdebug.XdebugProfilerCallableCreator;
import com.jetbrains.php.profiler.xdebug.model2.XCall;
import com.jetbrains.php.profiler.xdebug.model2.XCallable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * How the Xdebug snapshot view shows its callables: the same text, search key and source element
 * as the callables of the older profiler model, made from the callable's path, name and line as the
 * Xdebug reader makes them (the main script and included files as files, internal functions by name).
 */
public final class ProfilerNodePresenter {
  private ProfilerNodePresenter() {
  }

  private static @NotNull CallableImpl toCallable(@NotNull XCallable callable) {
    return XdebugProfilerCallableCreator.INSTANCE.createCallable(callable.mySourcePosition.getFilePath(), callable.myFunctionName,
                                                                 callable.mySourcePosition.getLineNumber());
  }

  public static @NotNull String getSearchKey(@NotNull XCallable callable) {
    return toCallable(callable).getSearchKey();
  }

  public static @NotNull String getSearchKey(@NotNull XCall call) {
    return getSearchKey(call.getCallable());
  }

  public static void computePresentation(@NotNull SimpleColoredComponent component, @NotNull XCallable callable) {
    toCallable(callable).computePresentation(component);
  }

  /** The function or method the call ran, found through the snapshot's file paths. */
  public static @Nullable PsiElement findElement(@NotNull Project project, @NotNull ProfilerFileLocator locator, @NotNull XCall call) {
    return toCallable(call.getCallable()).findElement(project, locator);
  }

  /** The function or method itself, found the same way. */
  public static @Nullable PsiElement findElement(@NotNull Project project, @NotNull ProfilerFileLocator locator, @NotNull XCallable callable) {
    return toCallable(callable).findElement(project, locator);
  }
}
