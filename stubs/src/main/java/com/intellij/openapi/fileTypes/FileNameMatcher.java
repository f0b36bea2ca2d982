// Stand-in for the IDE platform's FileNameMatcher: tells whether a file name belongs to a file type.
package com.intellij.openapi.fileTypes;

import org.jetbrains.annotations.NotNull;

public interface FileNameMatcher {
  boolean acceptsCharSequence(@NotNull CharSequence fileName);

  default boolean accept(@NotNull String fileName) {
    return acceptsCharSequence(fileName);
  }

  @NotNull
  String getPresentableString();
}
