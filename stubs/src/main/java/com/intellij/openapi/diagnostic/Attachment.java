// Stand-in for the IDE platform's Attachment: a named text sent along with an error report.
package com.intellij.openapi.diagnostic;

import org.jetbrains.annotations.NotNull;

public class Attachment {
  private final String myPath;
  private final String myContent;

  public Attachment(@NotNull String path, @NotNull String content) {
    myPath = path;
    myContent = content;
  }

  public @NotNull String getPath() {
    return myPath;
  }

  public @NotNull String getDisplayText() {
    return myContent;
  }
}
