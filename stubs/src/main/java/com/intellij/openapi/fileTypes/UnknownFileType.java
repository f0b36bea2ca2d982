// Stand-in for the IDE platform's UnknownFileType: the type of files that no registered type claims.
package com.intellij.openapi.fileTypes;

import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;

public final class UnknownFileType implements FileType {
  public static final FileType INSTANCE = new UnknownFileType();

  private UnknownFileType() {
  }

  @NotNull
  @Override
  public String getName() {
    return "UNKNOWN";
  }

  @NotNull
  @Override
  public String getDescription() {
    return "Unknown";
  }

  @NotNull
  @Override
  public String getDefaultExtension() {
    return "";
  }

  @Override
  public Icon getIcon() {
    return null;
  }

  @Override
  public boolean isBinary() {
    return true;
  }
}
