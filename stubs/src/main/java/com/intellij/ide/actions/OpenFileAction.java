// Stand-in for the IDE platform's OpenFileAction: opens a file in an editor; the stand-in host has no editors.
package com.intellij.ide.actions;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public class OpenFileAction {
  public static void openFile(@NotNull String filePath, @NotNull Project project) {
  }
}
