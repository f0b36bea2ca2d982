package com.jetbrains.php.phing;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;
import com.intellij.ui.content.ContentManager;
import com.intellij.ui.content.MessageView;
import com.jetbrains.php.phing.ui.output.PhingBuildMessageView;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs a target of a build file with the Phing executable of the project settings.
 */
public final class PhingExecutionHandler {
  private PhingExecutionHandler() {
  }

  /**
   * @param target      the target to run; null runs the default target
   * @param messageView the view to write into; null opens a new one
   */
  public static void runBuild(@NotNull PhingBuildFile buildFile, @Nullable String target, @Nullable PhingBuildMessageView messageView,
                              @NotNull PhingBuildListener listener, @Nullable DataContext dataContext) {
    Project project = buildFile.getProject();
    GeneralCommandLine commandLine = createCommandLine(PhingStateService.getInstance(project).getPhingPath(), buildFile.getFile(), target);
    PhingBuildMessageView view = messageView != null ? messageView : new PhingBuildMessageView(project, buildFile, target);
    if (messageView == null) {
      // A new view is a tab of the Messages tool window, as the output of other builds.
      ContentManager contents = MessageView.getInstance(project).getContentManager();
      Content content = ContentFactory.getInstance().createContent(view, PhingBundle.message("phing.message.view.title",
                                                                                             buildFile.getFile().getName()), true);
      contents.addContent(content);
      contents.setSelectedContent(content);
    }
    OSProcessHandler handler;
    try {
      handler = new OSProcessHandler(commandLine);
    }
    catch (ExecutionException e) {
      Messages.showErrorDialog(project, e.getMessage(), PhingBundle.message("phing.run.error.title"));
      listener.buildFinished(-1);
      return;
    }
    handler.addProcessListener(new ProcessAdapter() {
      @Override
      public void processTerminated(@NotNull ProcessEvent event) {
        listener.buildFinished(event.getExitCode());
      }
    });
    view.attachTo(handler);
    handler.startNotify();
  }

  /**
   * phing -buildfile FILE [TARGET], run in the build file's folder.
   */
  @NotNull
  static GeneralCommandLine createCommandLine(String phingPath, VirtualFile file, @Nullable String target) {
    GeneralCommandLine commandLine = new GeneralCommandLine().withExePath(phingPath);
    VirtualFile dir = file.getParent();
    if (dir != null) commandLine.withWorkDirectory(dir.getPath());
    commandLine.addParameter("-buildfile");
    commandLine.addParameter(file.getPath());
    if (target != null) commandLine.addParameter(target);
    return commandLine;
  }
}
