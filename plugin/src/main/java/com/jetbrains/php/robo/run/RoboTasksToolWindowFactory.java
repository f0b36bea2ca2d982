package com.jetbrains.php.robo.run;

import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.ui.content.ContentFactory;
import com.intellij.util.messages.MessageBusConnection;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The "Robo tasks" tool window: the tasks of the RoboFile open in the editor (see {@link RoboTasksViewer}), shown once one is open.
 */
public class RoboTasksToolWindowFactory implements ToolWindowFactory, DumbAware {
  @Override
  public void createToolWindowContent(@NotNull Project project, @NotNull ToolWindow toolWindow) {
    // The service shows the window while the project has a Robo tasks class and hides it otherwise.
    project.getService(RoboTasksToolWindowUpdateService.class);
    if (addViewer(project, toolWindow)) return;
    // No RoboFile is open yet: the tasks are shown once one opens.
    MessageBusConnection connection = project.getMessageBus().connect(toolWindow.getDisposable());
    connection.subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, new FileEditorManagerListener() {
      @Override
      public void fileOpened(@NotNull FileEditorManager source, @NotNull VirtualFile file) {
        if (addViewer(project, toolWindow)) connection.disconnect();
      }
    });
  }

  /** Shows the tasks of the Robo class of the open files; false when none is open. */
  private static boolean addViewer(@NotNull Project project, @NotNull ToolWindow toolWindow) {
    PhpClass roboClass = findRoboClassFromOpenedFiles(project);
    if (roboClass == null) return false;
    RoboTasksViewer viewer = new RoboTasksViewer(project, roboClass, toolWindow);
    toolWindow.getContentManager().addContent(ContentFactory.getInstance().createContent(viewer.getContent(), "", false));
    return true;
  }

  /** The first Robo class of the files open in the editor, the selected ones first; null when there is none. */
  public static @Nullable PhpClass findRoboClassFromOpenedFiles(@NotNull Project project) {
    FileEditorManager editorManager = FileEditorManager.getInstance(project);
    PhpClass roboClass = findRoboClass(project, editorManager.getSelectedFiles());
    return roboClass != null ? roboClass : findRoboClass(project, editorManager.getOpenFiles());
  }

  private static @Nullable PhpClass findRoboClass(@NotNull Project project, VirtualFile @NotNull [] files) {
    for (VirtualFile file : files) {
      PsiFile psiFile = file.isValid() ? PsiManager.getInstance(project).findFile(file) : null;
      if (psiFile == null) continue;
      for (PhpClass phpClass : PsiTreeUtil.findChildrenOfType(psiFile, PhpClass.class)) {
        if (RoboRunConfigurationProducer.isRoboClass(phpClass)) return phpClass;
      }
    }
    return null;
  }
}
