// Stand-in for the IDE platform's ComponentWithBrowseButton: a component with a "..." button beside it; the browse
// listener would open a file chooser, which the stand-in host does not show.
package com.intellij.openapi.ui;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class ComponentWithBrowseButton<Comp extends JComponent> extends JPanel implements com.intellij.openapi.Disposable {
  private final Comp myComponent;
  private final JButton myButton = new JButton("...");

  public ComponentWithBrowseButton(Comp component, ActionListener browseActionListener) {
    super(new BorderLayout());
    myComponent = component;
    add(myComponent, BorderLayout.CENTER);
    add(myButton, BorderLayout.EAST);
    if (browseActionListener != null) myButton.addActionListener(browseActionListener);
  }

  public final Comp getChildComponent() {
    return myComponent;
  }

  public JButton getButton() {
    return myButton;
  }

  public void addActionListener(ActionListener listener) {
    myButton.addActionListener(listener);
  }

  public void addBrowseFolderListener(Project project, BrowseFolderActionListener<Comp> actionListener) {
    addActionListener(actionListener);
  }

  public void addBrowseFolderListener(Project project, BrowseFolderActionListener<Comp> actionListener, boolean autoRemoveOnHide) {
    addActionListener(actionListener);
  }

  // Opening a file chooser is left out here: the button does nothing.
  public static class BrowseFolderActionListener<T extends JComponent> implements ActionListener {
    private final ComponentWithBrowseButton<T> myField;
    private final TextComponentAccessor<? super T> myAccessor;

    public BrowseFolderActionListener(ComponentWithBrowseButton<T> field, Project project, FileChooserDescriptor descriptor,
                                      TextComponentAccessor<? super T> accessor) {
      myField = field;
      myAccessor = accessor;
    }

    /** The path the chooser starts from, for the text in the field. */
    protected String expandPath(String path) {
      return path;
    }

    public BrowseFolderActionListener(String title, String description, ComponentWithBrowseButton<T> field, Project project,
                                      FileChooserDescriptor descriptor, TextComponentAccessor<? super T> accessor) {
      this(field, project, descriptor, accessor);
    }

    protected String getComponentText() {
      String text = myAccessor != null ? myAccessor.getText(myField.getChildComponent()) : "";
      return text == null ? "" : text.trim();
    }

    // Where the chooser would start: the typed path when it names a file.
    protected VirtualFile getInitialFile() {
      String text = getComponentText();
      return text.isEmpty() ? null : LocalFileSystem.getInstance().findFileByPath(FileUtil.toSystemIndependentName(text));
    }

    /** Puts the chosen file's path into the field. */
    protected void onFileChosen(@org.jetbrains.annotations.NotNull VirtualFile chosenFile) {
      if (myAccessor != null) {
        myAccessor.setText(myField.getChildComponent(), FileUtil.toSystemDependentName(chosenFile.getPath()));
      }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
    }
  }

  @Override
  public void dispose() {
  }
}
