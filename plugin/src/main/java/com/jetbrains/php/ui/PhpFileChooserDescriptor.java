/*
 * File chooser settings for choosing a single PHP file or a folder. Only directories and files of
 * the PHP file type are listed or can be chosen.
 */
package com.jetbrains.php.ui;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.lang.PhpFileType;

public class PhpFileChooserDescriptor extends FileChooserDescriptor {
  public PhpFileChooserDescriptor() {
    super(true, // chooseFiles
          true, // chooseFolders
          false, // chooseJars
          false, // chooseJarsAsFiles
          false, // chooseJarContents
          false); // chooseMultiple
  }

  @Override
  public boolean isFileSelectable(VirtualFile file) {
    return isDirOrPhpFile(file);
  }

  /**
   * showHiddenFiles is ignored, so hidden folders and PHP files are listed as well.
   */
  public boolean isFileVisible(VirtualFile file, boolean showHiddenFiles) {
    return isDirOrPhpFile(file);
  }

  private boolean isDirOrPhpFile(VirtualFile file) {
    // The file type is compared by identity with the PHP file type singleton.
    return file.isDirectory() || file.getFileType() == PhpFileType.INSTANCE;
  }
}
