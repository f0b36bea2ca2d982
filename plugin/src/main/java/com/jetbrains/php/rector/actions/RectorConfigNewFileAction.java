/*
 * Creates a rector.php config in the chosen directory by running Rector's init command in a
 * cancellable modal task and waiting up to the timeout for it. On a zero exit it refreshes the
 * directory and opens the generated file. On a non-zero exit, a missing generated file, a timeout
 * or a launch failure it instead creates the file from an internal template and shows a warning
 * that carries the cause. update shows the action only for a valid directory that has no indexed
 * Rector config yet, and shows it unconditionally while indexes are being built.
 */
package com.jetbrains.php.rector.actions;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.OutputListener;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.ide.actions.CreateFileFromTemplateAction;
import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.composer.json.ComposerJsonNewFileAction;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.rector.RectorBundle;
import com.jetbrains.php.rector.RectorConfigFilesIndex;
import com.jetbrains.php.rector.RectorExecutor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.VisibleForTesting;

public class RectorConfigNewFileAction extends DumbAwareAction {

  /**
   * Passed to ProcessHandler.waitFor, which takes milliseconds, so init gets 10 seconds.
   */
  public static final int RECTOR_INIT_TIMEOUT = 10_000;

  /**
   * Used both to find the file init generated and as the name of the fallback template and of the
   * file it creates.
   */
  public static final String RECTOR_CONFIG_FILE_NAME = "rector.php";

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    Project project = e.getProject();
    if (project == null) return;

    PsiDirectory psiDir = ComposerJsonNewFileAction.getPsiDirectory(e);
    if (psiDir == null || !psiDir.isValid()) return;

    // The executor is built from the target directory's path, which ties the init run to that
    // directory.
    createFile(project, psiDir, new RectorExecutor(psiDir.getVirtualFile().getPath()));
  }

  @VisibleForTesting
  public static void createFile(Project project, PsiDirectory psiDir, RectorExecutor rectorExecutor) {
    ProgressManager.getInstance().run(new Task.Modal(project, RectorBundle.message("rector.new.config.file.progress.title"), true) {
      @Override
      public void run(@NotNull ProgressIndicator indicator) {
        try {
          ProcessHandler processHandler = rectorExecutor.createInitRectorHandler(project);

          // OutputListener collects the process output, so stderr is available here to use as the
          // fallback cause.
          OutputListener listener = new OutputListener() {
            @Override
            public void processTerminated(@NotNull ProcessEvent event) {
              super.processTerminated(event);

              String stderr = getOutput().getStderr();
              // A non-zero exit uses stderr as the cause; if stderr is empty the fallback shows
              // its generic message.
              if (event.getExitCode() != 0) {
                // init error
                createFileFallback(project, psiDir, stderr);
                return;
              }

              // init was successfully executed
              VfsUtil.markDirtyAndRefresh(false, false, true, psiDir.getVirtualFile());
              VirtualFile configFile = psiDir.getVirtualFile().findChild(RECTOR_CONFIG_FILE_NAME);
              if (configFile == null) {
                // config file wasn't generated
                createFileFallback(project, psiDir, stderr);
                return;
              }
              // The listener runs off the UI thread, so opening the editor is deferred to it.
              ApplicationManager.getApplication().invokeLater(() -> FileEditorManager.getInstance(project).openFile(configFile, true));
            }
          };
          processHandler.addProcessListener(listener);
          // The listener is attached before startNotify so the termination event cannot be missed.
          processHandler.startNotify();

          // waitFor returns false when the process is still running after the timeout.
          if (!processHandler.waitFor(RECTOR_INIT_TIMEOUT)) {
            // timeout
            createFileFallback(project, psiDir, RectorBundle.message("rector.new.config.file.init.timeout"));

            // The listener is removed before the process is killed so the forced termination does
            // not run the listener's fallback a second time.
            processHandler.removeProcessListener(listener);
            processHandler.destroyProcess();
          }
        }
        catch (ExecutionException e) {
          // Reached when the init process cannot be created; the exception message becomes the
          // cause.
          createFileFallback(project, psiDir, e.getMessage());
        }
      }
    });
  }

  private static void createFileFallback(Project project, PsiDirectory psiDir, String cause) {
    // Callers run on the task thread or the process listener thread, so file creation and the
    // balloon are moved to the UI thread.
    ApplicationManager.getApplication().invokeLater(() -> {
      FileTemplate t = FileTemplateManager.getInstance(project).getInternalTemplate(RECTOR_CONFIG_FILE_NAME);
      PsiFile psiFile = CreateFileFromTemplateAction.createFileFromTemplate(RECTOR_CONFIG_FILE_NAME, t, psiDir, null, true);

      String causeMessage = cause.isEmpty()
                            ? RectorBundle.message("rector.new.config.file.created.from.fallback.notification.content")
                            : RectorBundle.message("rector.new.config.file.created.from.fallback.notification.with.cause.content", cause);
      PhpDebugUtil.showWarningBalloon(project, RectorBundle.message("rector.new.config.file.created.from.fallback.notification.title"), causeMessage, null);

      // Template creation may return null; then only the warning is shown and nothing is opened.
      if (psiFile != null) {
        VirtualFile configFile = psiFile.getVirtualFile();
        FileEditorManager.getInstance(project).openFile(configFile, true);
      }
    });
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    Project project = e.getProject();
    if (project == null) {
      e.getPresentation().setEnabledAndVisible(false);
      return;
    }

    PsiDirectory psiDir = ComposerJsonNewFileAction.getPsiDirectory(e);
    if (psiDir == null || !psiDir.isValid()) {
      e.getPresentation().setEnabledAndVisible(false);
      return;
    }

    VirtualFile virtualDir = psiDir.getVirtualFile();
    if (!virtualDir.isValid() || !virtualDir.isDirectory()) {
      e.getPresentation().setEnabledAndVisible(false);
      return;
    }

    // Indexes are unavailable while indexing, so the existing-config check is skipped and the
    // action is shown.
    if (DumbService.isDumb(project)) {
      e.getPresentation().setEnabledAndVisible(true);
      return;
    }

    // Hidden when any indexed Rector config file has this directory as its parent; for example an
    // indexed dir/rector.php hides the action for dir.
    boolean isVisible = !ContainerUtil.exists(RectorConfigFilesIndex.getRectorConfigFiles(project), file -> virtualDir.equals(file.getParent()));
    e.getPresentation().setEnabledAndVisible(isVisible);
  }

  @Override
  public @NotNull ActionUpdateThread getActionUpdateThread() {
    // update queries a file index, so it runs on a background thread rather than the UI thread.
    return ActionUpdateThread.BGT;
  }
}
