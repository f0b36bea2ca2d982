// Stand-in for the JavaScript plugin's DownloadLibraryQuickFix: fetches a library file from a URL into the project; the stand-in downloads nothing.
package com.intellij.lang.javascript.inspections;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.Nullable;

public class DownloadLibraryQuickFix {
  /** The one caller passes null as the third argument, so its type is left open. */
  public void download(@Nullable Editor editor, Project project, @Nullable Object context, String url, String extension) {
  }
}
