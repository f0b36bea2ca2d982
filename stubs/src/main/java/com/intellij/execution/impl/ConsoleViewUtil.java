// Stand-in for the IDE platform's ConsoleViewUtil: prints text to a console, highlighted as a file type would be (the
// stand-in prints it plain).
package com.intellij.execution.impl;

import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.fileTypes.FileType;

public final class ConsoleViewUtil {
  private ConsoleViewUtil() {
  }

  public static void printAsFileType(ConsoleView console, String text, FileType fileType) {
    console.print(text, ConsoleViewContentType.NORMAL_OUTPUT);
  }
}
