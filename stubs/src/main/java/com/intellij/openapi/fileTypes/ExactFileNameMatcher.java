// Stand-in for the IDE platform's ExactFileNameMatcher: matches one whole file name.
package com.intellij.openapi.fileTypes;

import org.jetbrains.annotations.NotNull;

public class ExactFileNameMatcher implements FileNameMatcher {
  private final String myFileName;
  private final boolean myIgnoreCase;

  public ExactFileNameMatcher(@NotNull String fileName) {
    this(fileName, false);
  }

  public ExactFileNameMatcher(@NotNull String fileName, boolean ignoreCase) {
    myFileName = fileName;
    myIgnoreCase = ignoreCase;
  }

  @Override
  public boolean acceptsCharSequence(@NotNull CharSequence fileName) {
    return myIgnoreCase ? myFileName.equalsIgnoreCase(fileName.toString()) : myFileName.contentEquals(fileName);
  }

  @NotNull
  public String getFileName() {
    return myFileName;
  }

  @NotNull
  @Override
  public String getPresentableString() {
    return myFileName;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ExactFileNameMatcher && ((ExactFileNameMatcher)o).myFileName.equals(myFileName);
  }

  @Override
  public int hashCode() {
    return myFileName.hashCode();
  }
}
