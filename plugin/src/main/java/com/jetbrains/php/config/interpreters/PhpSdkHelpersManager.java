/*
 * Finds the path of a helper script for an interpreter, updating the helpers first when that path
 * is not yet known. getHelpersManager takes the remote manager's implementation if one is offered
 * and otherwise the local singleton. The three-argument lookup tries the abstract path lookup,
 * runs update under a progress indicator on a miss, passes on any update failure, then looks up
 * the path once more.
 */
package com.jetbrains.php.config.interpreters;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpSdkHelpersManager {
  @Nullable
  protected abstract String getHelperScript(@NotNull String relativePath) throws ExecutionException;

  @NotNull
  public static PhpSdkHelpersManager getHelpersManager(@NotNull PhpSdkAdditionalData sdkAdditionalData) throws ExecutionException {
    PhpRemoteInterpreterManager manager = PhpRemoteInterpreterManager.getInstance();
    if (manager != null) {
      PhpSdkHelpersManager helpersDirectoryManager = manager.getHelpersManager(sdkAdditionalData);
      if (helpersDirectoryManager != null) {
        return helpersDirectoryManager;
      }
    }
    return PhpLocalHelpersManager.getInstance();
  }

  public abstract void update(@NotNull Project project, @Nullable JComponent parent) throws ExecutionException, InterruptedException;

  /**
   * As the three-argument form; the resource holder names where a local copy of the script would
   * be read from, which the helpers on the interpreter's side don't need.
   */
  @Nullable
  public String getHelperScript(@NotNull final Project project,
                                @NotNull final String relativePath,
                                @Nullable final JComponent parent,
                                @NotNull final Class<?> resourceHolder) throws ExecutionException, InterruptedException {
    return getHelperScript(project, relativePath, parent);
  }

  @Nullable
  public String getHelperScript(@NotNull final Project project,
                                @NotNull final String relativePath,
                                @Nullable final JComponent parent) throws ExecutionException, InterruptedException {
    String helperScript = getHelperScript(relativePath);

    // A non-empty path returns at once with no update; a null or empty one starts the update.
    if (!StringUtil.isEmpty(helperScript)) {
      return helperScript;
    }

    // if helper path is empty - auto update helper packs
    final String title = PhpBundle.message("PhpInterpreterConfigurable.update.helpers.title");
    // A Runnable cannot throw checked exceptions, so the update's failure is parked here and
    // rethrown after the run.
    final Ref<Exception> exceptionRef = new Ref<Exception>(null);

    final Runnable updateHelpersCommand = () -> {
      try {
        PhpSdkHelpersManager.this.update(project, parent);
      }
      catch (ExecutionException e) {
        exceptionRef.set(e);
      } catch (InterruptedException e) {
        exceptionRef.set(e);
      }
    };

    // With no indicator on this thread, the update runs as a cancellable, modal, synchronous task
    // titled with the bundle message; otherwise it runs under the current indicator. Either way it
    // has finished before the exception check below.
    if (!ProgressManager.getInstance().hasProgressIndicator()) {
      ProgressManager.getInstance().runProcessWithProgressSynchronously(updateHelpersCommand, title, true, project, parent);
    }
    else {
      ProgressManager.getInstance().runProcess(updateHelpersCommand, ProgressManager.getInstance().getProgressIndicator());
    }

    // ExecutionException and InterruptedException are rethrown unchanged; any other exception is
    // wrapped in an ExecutionException.
    if (!exceptionRef.isNull()) {
      final Exception ex = exceptionRef.get();

      if (ex instanceof ExecutionException) {
        throw (ExecutionException)ex;
      }

      if (ex instanceof InterruptedException) {
        throw (InterruptedException)ex;
      }

      throw new ExecutionException(ex);
    }

    // The second lookup can still give null or empty; there is no further retry.
    return getHelperScript(relativePath);
  }
}
