package com.jetbrains.php.robo.run;

import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.ui.content.ContentFactory;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The "Robo tasks" tool window: the tasks of the RoboFile open in the editor (see {@link RoboTasksViewer}).
 */
public class RoboTasksToolWindowFactory implements ToolWindowFactory, DumbAware {
  @Override
  public void createToolWindowContent(@NotNull Project project, @NotNull ToolWindow toolWindow) {
    PhpClass roboClass = findRoboClassFromOpenedFiles(project);
    if (roboClass == null) return;
    RoboTasksViewer viewer = new RoboTasksViewer(project, roboClass, toolWindow);
    toolWindow.getContentManager().addContent(ContentFactory.getInstance().createContent(viewer.getContent(), "", false));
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
