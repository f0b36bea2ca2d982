// Stand-in for the IDE platform's OpenFileAction: opens a file in an editor tab of the project and selects it.
package com.intellij.ide.actions;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public class OpenFileAction {
  public static void openFile(@NotNull String filePath, @NotNull Project project) {
    com.intellij.openapi.vfs.VirtualFile file = com.intellij.openapi.vfs.LocalFileSystem.getInstance().findFileByPath(filePath);
    if (file != null) com.intellij.openapi.fileEditor.FileEditorManager.getInstance(project).openFile(file, true);
  }
}
