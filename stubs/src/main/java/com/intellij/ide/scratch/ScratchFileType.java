// Stand-in for the IDE platform's ScratchFileType: the file type that marks scratch files (none exist here).
package com.intellij.ide.scratch;

import com.intellij.openapi.fileTypes.FileType;
import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;

public final class ScratchFileType implements FileType {
  public static final ScratchFileType INSTANCE = new ScratchFileType();

  private ScratchFileType() {
  }

  @Override
  public @NotNull String getName() {
    return "Scratch";
  }

  @Override
  public @NotNull String getDescription() {
    return "Scratch file";
  }

  @Override
  public @NotNull String getDefaultExtension() {
    return "";
  }

  @Override
  public Icon getIcon() {
    return null;
  }

  @Override
  public boolean isBinary() {
    return false;
  }
}
