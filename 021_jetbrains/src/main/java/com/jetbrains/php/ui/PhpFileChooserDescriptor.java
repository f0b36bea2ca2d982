/*
 * Limits a file chooser to folders and PHP files. Both visibility and selectability go through one
 * check, so any other file is neither shown nor pickable.
 */
package com.jetbrains.php.ui;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.lang.PhpFileType;

public class PhpFileChooserDescriptor extends FileChooserDescriptor {
  public PhpFileChooserDescriptor() {
    // Files and folders may be chosen, one at a time; jars and jar contents are not offered.
    super(true, true, false, false, false, false);
  }

  @Override
  public boolean isFileSelectable(VirtualFile file) {
    return isDirOrPhpFile(file);
  }

  @Override
  public boolean isFileVisible(VirtualFile file, boolean showHiddenFiles) {
    return isDirOrPhpFile(file);
  }

  private boolean isDirOrPhpFile(final VirtualFile file) {
    return file.isDirectory() || file.getFileType() == PhpFileType.INSTANCE;
  }
}
