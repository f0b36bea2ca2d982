// Stand-in for the IDE platform's ConsoleViewUtil: console editor set-up and printing text of a file type.
package com.intellij.execution.impl;

import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileTypes.FileType;
import org.jetbrains.annotations.NotNull;

public final class ConsoleViewUtil {
  private ConsoleViewUtil() {
  }

  /** Makes the editor look like a console; the stand-in editor has no look to change. */
  public static void setupConsoleEditor(@NotNull Editor editor, boolean foldingOutlineShown, boolean lineMarkerAreaShown) {
  }

  /** Prints the text; it is not highlighted as the file type here. */
  public static void printAsFileType(@NotNull ConsoleView console, @NotNull String text, @NotNull FileType fileType) {
    console.print(text, ConsoleViewContentType.NORMAL_OUTPUT);
  }
}
