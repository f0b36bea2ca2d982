package com.intellij.docker.deployment.ui;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jetbrains.annotations.NotNull;

/**
 * A field for one or more compose files, written as paths separated by ";".
 */
public class DockerComposeFilesTextField extends TextFieldWithBrowseButton {
  private boolean myAllowToChooseFolders = true;

  public DockerComposeFilesTextField(@NotNull Project project) {
    installPathCompletion(new FileChooserDescriptor(true, myAllowToChooseFolders));
  }

  public void setAllowToChoseFolders(boolean allowToChooseFolders) {
    myAllowToChooseFolders = allowToChooseFolders;
    installPathCompletion(new FileChooserDescriptor(true, myAllowToChooseFolders));
  }

  /**
   * Completes paths as they are typed; the file chooser that offers them is the IDE's, so the field
   * itself installs none.
   */
  protected void installPathCompletion(FileChooserDescriptor fileChooserDescriptor) {
  }

  protected @NotNull String getPresentation(@NotNull List<String> configurationFiles) {
    return String.join("; ", configurationFiles);
  }

  public void setConfigurationFiles(@NotNull List<String> configurationFiles) {
    setText(getPresentation(configurationFiles));
  }

  /**
   * The paths in the field, in order, without blanks.
   */
  public @NotNull List<String> getConfigurationFiles() {
    List<String> result = new ArrayList<>();
    for (String path : getText().split(";")) {
      if (!path.isBlank()) result.add(path.trim());
    }
    return result;
  }

  /**
   * Tells the listener of every change of the text.
   */
  public void addChangeListener(@NotNull ChangeListener listener) {
    getTextField().getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent e) {
        listener.stateChanged(new ChangeEvent(DockerComposeFilesTextField.this));
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        listener.stateChanged(new ChangeEvent(DockerComposeFilesTextField.this));
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        listener.stateChanged(new ChangeEvent(DockerComposeFilesTextField.this));
      }
    });
  }
}
