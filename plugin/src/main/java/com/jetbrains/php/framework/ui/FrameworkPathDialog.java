/*
 * Shows a dialog with a path field and browse button for choosing a tool's executable, an error
 * line below it and an optional panel at the bottom. Each edit of the field runs validatePath,
 * which uses getPath to choose the error text and whether OK is enabled. Callers read getPath once
 * the dialog closes. Subclasses supply the title, label and file chooser, and may override
 * getPathFieldText and getInitialFile.
 */
package com.jetbrains.php.framework.ui;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.TextBrowseFolderListener;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.DocumentAdapter;
import com.jetbrains.php.FrameworkBundle;

import java.awt.BorderLayout;
import java.io.File;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Asks for the path to a tool's executable, which must be an existing file with one of the given
 * names. With an additional panel, subclasses may put more choices into myAdditionalPanel.
 */
public abstract class FrameworkPathDialog extends DialogWrapper {
  private final String[] myExecutableNames;
  private final JPanel myMainPanel = new JPanel(new BorderLayout(0, 5));
  private final TextFieldWithBrowseButton myPathField = new TextFieldWithBrowseButton();
  private final JLabel myErrorLabel = new JLabel();
  protected final JPanel myAdditionalPanel = new JPanel(new BorderLayout());

  protected FrameworkPathDialog(boolean hasAdditionalPanel, @NotNull String[] executableNames) {
    super(true);
    myExecutableNames = executableNames;
    // Runs from the constructor after myExecutableNames is set, since validatePath needs it; the
    // abstract getters are therefore called before any subclass field is assigned.
    initialize(null, hasAdditionalPanel);
  }

  protected FrameworkPathDialog(@NotNull Project project, boolean hasAdditionalPanel, @NotNull String[] executableNames) {
    super(project, true);
    myExecutableNames = executableNames;
    initialize(project, hasAdditionalPanel);
  }

  private void initialize(@Nullable Project project, boolean hasAdditionalPanel) {
    setTitle(getDialogTitle());
    final JPanel pathPanel = new JPanel(new BorderLayout(5, 0));
    final JLabel label = new JLabel(getPathLabelText());
    label.setLabelFor(myPathField);
    pathPanel.add(label, BorderLayout.WEST);
    pathPanel.add(myPathField, BorderLayout.CENTER);
    myMainPanel.add(pathPanel, BorderLayout.NORTH);
    myMainPanel.add(myErrorLabel, BorderLayout.CENTER);
    if (hasAdditionalPanel) {
      myMainPanel.add(myAdditionalPanel, BorderLayout.SOUTH);
    }

    myPathField.addBrowseFolderListener(new TextBrowseFolderListener(getFileChooserDescriptor()) {
      @Override
      protected @Nullable VirtualFile getInitialFile() {
        // The subclass's start file comes first; the listener's own choice, based on the field
        // text, is the fallback.
        final VirtualFile file = FrameworkPathDialog.this.getInitialFile(project);
        return file != null ? file : super.getInitialFile();
      }
    });
    myPathField.getTextField().getDocument().addDocumentListener(new DocumentAdapter() {
      @Override
      protected void textChanged(@NotNull DocumentEvent e) {
        validatePath();
      }
    });
    // Validating once before init shows the error and starts with OK disabled for the empty field.
    validatePath();
    // init comes after the panel is built, because createCenterPanel hands over myMainPanel.
    init();
  }

  private void validatePath() {
    final String path = getPath();
    if (path == null) {
      // For example names {"a.php", "b"} put "a.php, b" into the message.
      myErrorLabel.setText(FrameworkBundle.message("framework.path.dialog.executable.0.is.not.chosen", String.join(", ", myExecutableNames)));
    }
    else if (path.isEmpty()) {
      myErrorLabel.setText(FrameworkBundle.message("framework.path.dialog.path.not.provided"));
    }
    // Both bad cases show the label and disable OK; a valid path hides the label and leaves its
    // old text unseen.
    myErrorLabel.setVisible(path == null || path.isEmpty());
    setOKActionEnabled(path != null && !path.isEmpty());
  }

  protected String getPathFieldText() {
    return myPathField.getText();
  }

  /**
   * The chosen executable in system form; "" when nothing is typed and null when the text names no
   * file with one of the accepted names.
   */
  @Nullable
  public String getPath() {
    final String text = getPathFieldText();
    if (StringUtil.isEmpty(text)) {
      return "";
    }
    final File file = new File(text);
    // Names match exactly: with names {"console"}, /x/console is accepted, while /x/Console or a
    // directory named console gives null.
    if (file.isFile() && Arrays.asList(myExecutableNames).contains(file.getName())) {
      return FileUtil.toSystemDependentName(file.getPath());
    }
    return null;
  }

  /**
   * Where the file chooser starts: the typed path when it names an existing file.
   */
  @Nullable
  protected VirtualFile getInitialFile(@Nullable Project project) {
    final String text = getPathFieldText();
    // The text is made system-independent for the virtual file system lookup; a path with nothing
    // there gives null.
    return StringUtil.isEmpty(text) ? null : LocalFileSystem.getInstance().findFileByPath(FileUtil.toSystemIndependentName(text));
  }

  protected abstract @Nls String getDialogTitle();

  protected abstract FileChooserDescriptor getFileChooserDescriptor();

  protected abstract @Nls String getPathLabelText();

  @Override
  protected JComponent createCenterPanel() {
    return myMainPanel;
  }

  @Override
  public JComponent getPreferredFocusedComponent() {
    return myPathField.getTextField();
  }
}
