// Stand-in for the IDE platform's ComponentWithBrowseButton: here only its browse-button listener.
package com.intellij.openapi.ui;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

public class ComponentWithBrowseButton {
  // Opening a file chooser is left out here: the button does nothing.
  public static class BrowseFolderActionListener<T extends JComponent> implements ActionListener {
    private final TextFieldWithBrowseButton myField;

    public BrowseFolderActionListener(TextFieldWithBrowseButton field, Project project, FileChooserDescriptor descriptor,
                                      TextComponentAccessor<T> accessor) {
      myField = field;
    }

    public BrowseFolderActionListener(String title, String description, TextFieldWithBrowseButton field, Project project,
                                      FileChooserDescriptor descriptor, TextComponentAccessor<T> accessor) {
      this(field, project, descriptor, accessor);
    }

    protected String getComponentText() {
      return myField.getText().trim();
    }

    // Where the chooser would start: the typed path when it names a file.
    protected VirtualFile getInitialFile() {
      String text = getComponentText();
      return text.isEmpty() ? null : LocalFileSystem.getInstance().findFileByPath(FileUtil.toSystemIndependentName(text));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
    }
  }
}
