package com.jetbrains.php.phing;

import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;

import org.jetbrains.annotations.Nullable;

/**
 * One target of a build file: where it is declared and how the tool window shows it.
 */
public class PhingBuildTarget {
  private final String myName;
  private final String myDescription;
  private final boolean myDefault;
  private final VirtualFile myFile;
  private final int myTextOffset;
  private final PhingBuildFile myContextBuildFile;
  private final boolean myHidden;

  /**
   * @param file             the file that declares the target, an imported file for imported targets
   * @param contextBuildFile the build file whose targets these are
   */
  public PhingBuildTarget(String name, String description, boolean isDefault, VirtualFile file, int textOffset,
                          PhingBuildFile contextBuildFile, boolean hidden) {
    myName = name;
    myDescription = description;
    myDefault = isDefault;
    myFile = file;
    myTextOffset = textOffset;
    myContextBuildFile = contextBuildFile;
    myHidden = hidden;
  }

  public String getName() {
    return myName;
  }

  public String getDescription() {
    return myDescription;
  }

  public boolean isDefault() {
    return myDefault;
  }

  public boolean isHidden() {
    return myHidden;
  }

  public VirtualFile getContextFile() {
    return myFile;
  }

  public PhingBuildFile getContextBuildFile() {
    return myContextBuildFile;
  }

  @Nullable
  public Navigatable getOpenFileDescriptor() {
    return myFile == null ? null : new OpenFileDescriptor(myContextBuildFile.getProject(), myFile, myTextOffset);
  }
}
