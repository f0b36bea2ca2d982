/*
 * Collects a PHP class name, namespace, file name and target directory, and also acts as the data
 * provider that a create-from-template action reads after the dialog closes with OK. A subclass
 * builds the form and must pass its components to init before the dialog is shown, because the
 * panel, focus target, validation and getters all read the fields that init sets. Edits to the
 * directory field rewrite the namespace, and edits to the class name rewrite the file name. Both
 * updates go through addUpdateRequest, which debounces them on a Swing-thread alarm that disposal
 * cancels.
 */
package com.jetbrains.php.actions;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiManager;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.EditorTextField;
import com.intellij.ui.components.JBLabel;
import com.intellij.util.Alarm;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.completion.PhpCompletionUtil;
import com.jetbrains.php.refactoring.PhpNameSuggestionUtil;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.run.PhpRunUtil;
import com.jetbrains.php.templates.PhpCreateFileFromTemplateDataProvider;
import com.jetbrains.php.ui.PhpUiUtil;

import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base dialog for creating new class
 */
public abstract class PhpBaseNewClassDialog extends DialogWrapper implements PhpCreateFileFromTemplateDataProvider {
  /**
   * Null until init runs, and createCenterPanel returns it as the dialog body.
   */
  private JPanel myMainPanel;
  private EditorTextField myNameTextField;
  private EditorTextField myNamespaceTextField;
  private EditorTextField myFileNameTextField;
  private TextFieldWithBrowseButton myDirectoryTextField;

  /**
   * Kept in a field so dispose can detach it from the name document.
   */
  protected DocumentListener myNameFieldListener;
  /**
   * Shared by both field listeners, so a pending update of either kind is cancelled by the next
   * edit.
   */
  private final Alarm myAlarm = new Alarm(Alarm.ThreadToUse.SWING_THREAD);
  private boolean myDisposed;
  @NotNull
  protected final Project myProject;
  @Nullable
  protected final PsiDirectory myDirectory;

  protected PhpBaseNewClassDialog(@NotNull Project project, @Nullable PsiDirectory directory) {
    super(project);
    myProject = project;
    myDirectory = directory;

    // Tied to the dialog's disposable so that, once the dialog goes away, pending updates are
    // dropped and addUpdateRequest stops scheduling new ones.
    Disposer.register(getDisposable(), new Disposable() {
      public void dispose() {
        myAlarm.cancelAllRequests();
        myDisposed = true;
      }
    });
  }

  /**
   * Must be called once by the subclass before showing, since it stores the components and wires
   * the listeners; each call adds another set of listeners.
   */
  protected final void init(@NotNull JPanel mainPanel,
                            @NotNull EditorTextField nameTextField,
                            @NotNull EditorTextField namespaceTextField,
                            @NotNull JBLabel namespaceCompletionHintLabel,
                            @NotNull EditorTextField fileNameTextField,
                            @NotNull TextFieldWithBrowseButton directoryTextField,
                            @NotNull JBLabel directoryCompletionHintLabel) {
    myMainPanel = mainPanel;
    myNameTextField = nameTextField;
    myNamespaceTextField = namespaceTextField;
    myFileNameTextField = fileNameTextField;
    myDirectoryTextField = directoryTextField;

    // With no starting directory the field stays empty, and getDirectory returns null until the
    // user enters one.
    if (myDirectory != null) {
      myDirectoryTextField.setText(myDirectory.getVirtualFile().getPresentableUrl());
    }

    myDirectoryTextField.addBrowseFolderListener(null, null, myProject, FileChooserDescriptorFactory.createSingleFolderDescriptor());
    // Each change to the directory text replaces the namespace with one derived from that
    // directory, overwriting anything the user typed; text that does not resolve to a directory
    // leaves the namespace as it is.
    myDirectoryTextField.getTextField().getDocument().addDocumentListener(new DocumentAdapter() {
      @Override
      protected void textChanged(final DocumentEvent e) {
        addUpdateRequest(new Runnable() {
          @Override
          public void run() {
            final PsiDirectory directory = getDirectory();
            if (directory != null) {
              myNamespaceTextField.setText(PhpNameSuggestionUtil.namespaceByDirectory(getDirectory()));
            }
          }
        });
      }
    });
    {
      directoryCompletionHintLabel.setText(PhpBundle.message("0.completion.shortcut", "path", PhpUiUtil.getShortcutTextByActionName("CodeCompletion")));
    }
    {
      final String shortcutText = PhpUiUtil.getShortcutTextByActionName("CodeCompletion");
      namespaceCompletionHintLabel.setText(PhpBundle.message("0.completion.shortcut", "namespace", shortcutText));
    }
    {
      // Completion is seeded with the starting directory's namespace, or an empty string when none
      // resolves, and is registered on the dialog disposable so it goes away with the dialog.
      final String initialVariant = StringUtil.notNullize(PhpNameSuggestionUtil.namespaceByDirectory(getDirectory()));
      PhpCompletionUtil.installNamespaceCompletion(myNamespaceTextField, initialVariant, getDisposable());
    }

    myNameFieldListener = new com.intellij.openapi.editor.event.DocumentAdapter() {
      @Override
      public void documentChanged(final com.intellij.openapi.editor.event.DocumentEvent e) {
        addUpdateRequest(new Runnable() {
          @Override
          public void run() {
            // The file name mirrors the trimmed class name, and getFilePath adds the extension
            // later.
            myFileNameTextField.setText(getName());
          }
        });
      }
    };
    myNameTextField.getDocument().addDocumentListener(myNameFieldListener);
  }

  @Override
  @Nullable
  protected JComponent createCenterPanel() {
    return myMainPanel;
  }

  @Override
  @Nullable
  public JComponent getPreferredFocusedComponent() {
    return myNameTextField;
  }

  @Override
  protected boolean postponeValidation() {
    return true;
  }

  /**
   * Fields are checked in order and the first failure is returned with its field attached for
   * highlighting; null lets the dialog close with OK.
   */
  @Override
  protected ValidationInfo doValidate() {
    final String name = getName();
    if (!PhpNameUtil.isValidClassName(name)) {
      return new ValidationInfo(PhpBundle.message("validation.class.not.valid.name", name), myNameTextField);
    }

    // A blank namespace is null here, so only non-empty text is checked.
    final String namespace = getNamespace();
    if (namespace != null && !PhpNameUtil.isValidNamespaceFullName(namespace)) {
      return new ValidationInfo(PhpBundle.message("validation.namespace.not.valid.name", namespace), myNamespaceTextField);
    }

    // Resolved before the file path check, since isValidFilePath needs a base directory to look
    // for an existing file.
    final PsiDirectory directory = getDirectory();
    if (directory == null) {
      return new ValidationInfo(PhpBundle.message("validation.value.is.not.specified.or.invalid", "directory"));
    }

    final String errorMessage = PhpNewBaseAction.isValidFilePath(getFilePath(), directory);
    if (errorMessage != null) {
      return new ValidationInfo(errorMessage, myFileNameTextField);
    }

    return null;
  }

  @Override
  @NotNull
  public PsiDirectory getBaseDirectory() {
    //always would be not null because validation already performed
    return getDirectory();
  }

  /**
   * Resolves the typed path through PhpRunUtil and then the project's PSI manager, and failure of
   * either lookup gives null, so doValidate treats unresolvable text as missing.
   */
  @Nullable
  protected PsiDirectory getDirectory() {
    final VirtualFile directory = PhpRunUtil.findDirectory(myDirectoryTextField.getText());
    if (directory != null) {
      final PsiDirectory psiDirectory = PsiManager.getInstance(myProject).findDirectory(directory);
      if (psiDirectory != null) {
        return psiDirectory;
      }
    }
    return null;
  }

  /**
   * The name listener was attached straight to the editor document rather than through the dialog
   * disposable, so it is removed by hand before the superclass disposes.
   */
  @Override
  protected void dispose() {
    myNameTextField.getDocument().removeDocumentListener(myNameFieldListener);
    super.dispose();
  }

  @NotNull
  protected String getFileName() {
    return myFileNameTextField.getText().trim();
  }

  @NotNull
  protected String getName() {
    return myNameTextField.getText().trim();
  }

  /**
   * Blank or whitespace-only text becomes null, which doValidate skips and getProperties leaves
   * out.
   */
  @Nullable
  protected final String getNamespace() {
    return StringUtil.nullize(myNamespaceTextField.getText().trim());
  }

  /**
   * When PhpNameUtil.getExtension of the typed name equals getExtension(), the name is used as
   * typed; otherwise PhpNameUtil.getFullFileName combines it with that extension. The result may
   * contain separators, which PhpNewBaseAction turns into subdirectories.
   */
  @Override
  @NotNull
  public final String getFilePath() {
    final String chosenExtension = getExtension();

    final String filename = getFileName();

    final String extension = PhpNameUtil.getExtension(filename);
    if (chosenExtension.equals(extension)) {
      return filename;
    }

    return PhpNameUtil.getFullFileName(filename, chosenExtension);
  }

  /**
   * Subclasses override this to change the extension that getFilePath compares against and
   * appends.
   */
  @NotNull
  protected String getExtension() {
    return "php";
  }

  /**
   * The directory argument is unused: NAME is always set and NAMESPACE only when non-blank, and
   * PhpNewBaseAction adds FILE_NAME afterwards.
   */
  @Override
  @NotNull
  public Properties getProperties(@NotNull PsiDirectory directory) {
    final Properties properties = new Properties();
    properties.setProperty("NAME", getName());

    final String namespace = getNamespace();
    if (namespace != null) {
      properties.setProperty("NAMESPACE", namespace);
    }

    return properties;
  }

  @NotNull
  protected Project getProject() {
    return myProject;
  }

  /**
   * Called from document listeners. invokeLater moves the alarm work onto the Swing thread, where
   * any pending request is cancelled and this one is scheduled 100 ms later, so a burst of typing
   * leads to a single update after a pause.
   */
  protected void addUpdateRequest(@NotNull final Runnable runnable) {
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        // Events queued by invokeLater can run after disposal, and this flag keeps them from
        // adding requests to a cancelled alarm.
        if (myDisposed) return;
        myAlarm.cancelAllRequests();
        myAlarm.addRequest(runnable, 100);
      }
    });
  }
}
