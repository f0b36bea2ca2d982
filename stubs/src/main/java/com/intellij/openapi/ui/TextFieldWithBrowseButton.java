// Stand-in for the IDE platform's TextFieldWithBrowseButton: a text field with a browse button.
package com.intellij.openapi.ui;

import java.awt.event.ActionListener;

import javax.swing.JTextField;

public class TextFieldWithBrowseButton extends ComponentWithBrowseButton<JTextField> {
  private TextBrowseFolderListener myListener;

  public TextFieldWithBrowseButton() {
    this(new JTextField());
  }

  public TextFieldWithBrowseButton(JTextField textField) {
    super(textField, null);
  }

  public TextFieldWithBrowseButton(ActionListener browseActionListener) {
    this(new JTextField(), browseActionListener);
  }

  public TextFieldWithBrowseButton(JTextField textField, ActionListener browseActionListener) {
    super(textField, browseActionListener);
  }

  public JTextField getTextField() {
    return getChildComponent();
  }

  public String getText() {
    return getTextField().getText();
  }

  public void setText(String text) {
    getTextField().setText(text);
  }

  public void addBrowseFolderListener(TextBrowseFolderListener listener) {
    // The listener is only stored, not attached to the button, so a click opens no file chooser,
    // unlike the platform.
    myListener = listener;
  }

  public void setEditable(boolean editable) {
    getTextField().setEditable(editable);
  }


  /** A browse button that picks a path for the field with the descriptor; no chooser is shown here. */
  public void addBrowseFolderListener(String title, String description, com.intellij.openapi.project.Project project,
                                      com.intellij.openapi.fileChooser.FileChooserDescriptor descriptor) {
    addBrowseFolderListener(new TextBrowseFolderListener(descriptor));
  }

  public void addBrowseFolderListener(String title, String description, com.intellij.openapi.project.Project project,
                                      com.intellij.openapi.fileChooser.FileChooserDescriptor descriptor,
                                      TextComponentAccessor<? super JTextField> accessor) {
    // Title, description and accessor are dropped here; the platform's chooser shows the title and
    // description and writes the chosen path through the accessor.
    addBrowseFolderListener(new TextBrowseFolderListener(descriptor, project));
  }

  public void addBrowseFolderListener(String title, String description, com.intellij.openapi.project.Project project,
                                      com.intellij.openapi.fileChooser.FileChooserDescriptor descriptor,
                                      TextComponentAccessor<? super JTextField> accessor, boolean autoRemoveOnHide) {
    addBrowseFolderListener(title, description, project, descriptor, accessor);
  }

  /** Makes the text field as wide as that many columns. */
  public void setTextFieldPreferredWidth(int charCount) {
    getChildComponent().setColumns(charCount);
  }
}
