// Stand-in for the IDE platform's ScratchFileType: the file type of scratch files.
package com.intellij.ide.scratch;

import com.intellij.openapi.fileTypes.FileType;

import javax.swing.Icon;

public final class ScratchFileType implements FileType {
  public static final ScratchFileType INSTANCE = new ScratchFileType();

  private ScratchFileType() {
  }

  @Override
  public String getName() {
    return "Scratch";
  }

  @Override
  public String getDescription() {
    return "Scratch file";
  }

  @Override
  public String getDefaultExtension() {
    return "";
  }

  @Override
  public Icon getIcon() {
    // Null here; the platform scratch type has an icon.
    return null;
  }

  @Override
  public boolean isBinary() {
    return false;
  }
}
