// Stand-in for the IDE platform's FileChooserFactory: makes file choosers and path completion for text fields (inert here).
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.JTextField;

public class FileChooserFactory {
  private static final FileChooserFactory INSTANCE = new FileChooserFactory();

  public static FileChooserFactory getInstance() {
    return INSTANCE;
  }

  public FileChooserDialog createFileChooser(FileChooserDescriptor descriptor, Project project) {
    return (p, toSelect) -> VirtualFile.EMPTY_ARRAY;
  }

  public void installFileCompletion(JTextField field, FileChooserDescriptor descriptor, boolean showHidden, Disposable parent) {
  }
}
