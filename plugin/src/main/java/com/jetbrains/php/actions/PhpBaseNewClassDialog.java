/*
 * Base dialog for creating a PHP class file. A subclass builds the UI and passes its components to
 * init, which seeds the namespace suggestions and directory chooser from the starting directory
 * and wires the listeners. Edits to the class name schedule a delayed copy into the file-name
 * field, and namespace edits schedule a directory refresh. Both go through one Swing-thread alarm,
 * so a newer request cancels a pending one. Validation checks name, namespace, directory and path
 * in that order, and getFilePath and getProperties supply the template data.
 */
package com.jetbrains.php.actions;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiManager;
import com.intellij.ui.EditorTextField;
import com.intellij.ui.components.JBLabel;
import com.intellij.util.Alarm;
import com.intellij.util.PathUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.roots.PhpNamespaceCompositeProvider;
import com.jetbrains.php.roots.ui.PhpNamespaceComboBox;
import com.jetbrains.php.roots.ui.PhpPsrDirectoryComboBox;
import com.jetbrains.php.templates.PhpCreateFileFromTemplateDataProvider;
import com.jetbrains.php.ui.PhpUiUtil;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.List;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpBaseNewClassDialog extends DialogWrapper implements PhpCreateFileFromTemplateDataProvider {

  private JPanel myMainPanel;
  private EditorTextField myNameTextField;
  private PhpNamespaceComboBox myNamespaceCombobox;
  private EditorTextField myFileNameTextField;
  private PhpPsrDirectoryComboBox myDirectoryCombobox;
  protected DocumentListener myNameFieldListener;

  @NotNull
  protected final Project myProject;
  @Nullable
  protected final PsiDirectory myDirectory;

  /**
   * Every update request shares this alarm and cancels what is pending first, so quick typing only
   * applies the last scheduled update.
   */
  private final Alarm myAlarm = new Alarm(Alarm.ThreadToUse.SWING_THREAD);
  /**
   * Set once the dialog's disposable is disposed; queued update runnables check it so nothing is
   * scheduled on the alarm after the dialog is gone.
   */
  private boolean myDisposed;

  protected PhpBaseNewClassDialog(@NotNull Project project, @Nullable PsiDirectory directory) {
    super(project);
    myProject = project;
    myDirectory = directory;
    // Ties alarm cleanup to the dialog's lifetime, so a delayed update cannot run against the
    // fields after the dialog closes.
    Disposer.register(getDisposable(), new Disposable() {
      @Override
      public void dispose() {
        myAlarm.cancelAllRequests();
        myDisposed = true;
      }
    });
  }

  /**
   * Subclasses must call this before the dialog is shown, because createCenterPanel, getName,
   * getNamespace and the other getters read fields that are assigned only here.
   */
  protected final void init(@NotNull JPanel mainPanel,
                            @NotNull EditorTextField nameTextField,
                            @NotNull PhpNamespaceComboBox namespaceCombobox,
                            @NotNull JBLabel namespaceCompletionHintLabel,
                            @NotNull EditorTextField fileNameTextField,
                            @NotNull PhpPsrDirectoryComboBox directoryCombobox,
                            @NotNull JBLabel directoryCompletionHintLabel) {
    myMainPanel = mainPanel;
    myNameTextField = nameTextField;
    myNamespaceCombobox = namespaceCombobox;
    myNamespaceCombobox.setEditable(true); // to allow a custom namespace
    myFileNameTextField = fileNameTextField;
    myDirectoryCombobox = directoryCombobox;

    // Suggestions are loaded before the directory chooser is initialised because getNamespace,
    // passed to it, reads the namespace combobox.
    if (myDirectory != null) {
      updateNamespacesSuggestions(PhpNamespaceCompositeProvider.INSTANCE.suggestNamespaces(myDirectory));
      myDirectoryCombobox.init(myDirectory.getVirtualFile(), getNamespace());
    }
    else {
      // Without a starting directory the chooser starts at the project base directory with an
      // empty namespace.
      myDirectoryCombobox.init(myProject.getBaseDir(), "");
    }
    myDirectoryCombobox.getComboBox().addFocusListener(new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent e) {
        // allow manual input of the directory once focused
        myDirectoryCombobox.getComboBox().setEditable(true);
      }
    });

    directoryCompletionHintLabel.setText(
      PhpBundle.message("0.completion.shortcut", "path", PhpUiUtil.getShortcutTextByActionName("CodeCompletion")));

    String shortcutText = PhpUiUtil.getShortcutTextByActionName("CodeCompletion");
    namespaceCompletionHintLabel.setText(PhpBundle.message("0.completion.shortcut", "namespace", shortcutText));

    if (isFileNameAutoUpdate()) {
      myNameFieldListener = new DocumentListener() {
        @Override
        public void documentChanged(DocumentEvent e) {
          // A 10 ms delay; a later keystroke cancels this request through the shared alarm, so the
          // file name follows the final class name.
          addUpdateRequest(() -> myFileNameTextField.setText(getName()), 10);
        }
      };
      myNameTextField.getDocument().addDocumentListener(myNameFieldListener);

      myNamespaceCombobox.getEditorTextField().addDocumentListener(new DocumentListener() {
        @Override
        public void documentChanged(DocumentEvent event) {
          addUpdateRequest(() -> myDirectoryCombobox.updateDirectories(getNamespace()), 10);
        }
      });
    }
  }

  /**
   * The first entry becomes the main suggestion and the rest the extras: ["A\\B", "A", "C"] gives
   * "A\\B" plus ["A", "C"], a single entry gives null extras, and an empty list gives "".
   */
  protected void updateNamespacesSuggestions(@NotNull List<String> namespaces) {
    String mainSuggestion = namespaces.isEmpty() ? "" : namespaces.get(0);
    List<String> suggestions = namespaces.size() > 1 ? namespaces.subList(1, namespaces.size()) : null;
    myNamespaceCombobox.updateItems(mainSuggestion, suggestions);
  }

  @NotNull
  protected Project getProject() {
    return myProject;
  }

  @Override
  @Nullable
  protected JComponent createCenterPanel() {
    return myMainPanel;
  }

  @Nullable
  public JComponent getPreferredFocusedComponent() {
    return myNameTextField;
  }

  @NotNull
  public String getFileName() {
    return getFileNameText().trim();
  }

  public String getFileNameText() {
    return myFileNameTextField.getText();
  }

  @NotNull
  protected String getName() {
    return myNameTextField.getText().trim();
  }

  @NotNull
  protected final String getNamespace() {
    return PhpLangUtil.toName(myNamespaceCombobox.getSelectedNamespace().trim());
  }

  @NotNull
  protected String getExtension() {
    return "php";
  }

  protected boolean isFileNameAutoUpdate() {
    return true;
  }

  @Override
  @NotNull
  public PsiDirectory getBaseDirectory() {
    return getDirectory();
  }

  @Override
  @NotNull
  public final String getFilePath() {
    // If the trimmed name is Foo.php and PhpNameUtil.getExtension yields "php", it is kept.
    // Otherwise PhpNameUtil.getFullFileName combines the name with the chosen extension.
    final String chosenExtension = getExtension();

    final String filename = PathUtil.toSystemIndependentName(getFileName());
    final String extension = PhpNameUtil.getExtension(filename);

    // append the chosen extension unless the file name already ends with it
    String fullFileName = chosenExtension.equals(extension) ? filename : PhpNameUtil.getFullFileName(filename, chosenExtension);

    // The relative path comes from the directory chooser, and the result is resolved against that
    // directory in doValidate.
    String relativePath = myDirectoryCombobox.getRelativePath();

    // A trailing slash is trimmed before joining: "src/Models/" with Foo.php gives
    // "src/Models/Foo.php", and an empty path gives just "Foo.php".
    return StringUtil.isEmpty(relativePath) ?
           fullFileName :
           StringUtil.trimEnd(relativePath, "/") + "/" + fullFileName;
  }

  @Nullable
  protected PsiDirectory getDirectory() {
    VirtualFile directory = myDirectoryCombobox.getExistingParent();
    if (directory != null) {
      PsiDirectory psiDirectory = PsiManager.getInstance(myProject).findDirectory(directory);
      if (psiDirectory != null) {
        return psiDirectory;
      }
    }
    return null;
  }

  @Override
  @NotNull
  public Properties getProperties(@NotNull PsiDirectory directory) {
    Properties properties = new Properties();
    properties.setProperty("NAME", getName());
    String namespace = getNamespace();
    // NAMESPACE is left out entirely for an empty namespace, so templates see it as absent rather
    // than empty.
    if (StringUtil.isNotEmpty(namespace)) {
      properties.setProperty("NAMESPACE", namespace);
    }
    return properties;
  }

  protected boolean postponeValidation() {
    return true;
  }

  @Override
  protected ValidationInfo doValidate() {
    String name = getName();
    if (!PhpNameUtil.isValidClassName(name)) {
      return new ValidationInfo(PhpBundle.message("validation.class.not.valid.name", name), myNameTextField);
    }

    String namespace = getNamespace();
    if (StringUtil.isNotEmpty(namespace) && !PhpNameUtil.isValidNamespaceFullName(namespace)) {
      return new ValidationInfo(PhpBundle.message("validation.namespace.not.valid.name", namespace), myNamespaceCombobox);
    }

    PsiDirectory directory = getDirectory();
    if (directory == null) {
      return new ValidationInfo(PhpBundle.message("validation.value.is.not.specified.or.invalid", "directory"));
    }

    // The full relative path, with the extension applied, is checked against the resolved
    // directory; a non-null result is the message to show.
    String errorMessage = PhpNewBaseAction.isValidFilePath(getFilePath(), directory);
    if (errorMessage != null) {
      return new ValidationInfo(errorMessage, myFileNameTextField);
    }

    return null;
  }

  protected void addUpdateRequest(@NotNull final Runnable runnable) {
    addUpdateRequest(runnable, 100);
  }

  protected void addUpdateRequest(@NotNull final Runnable runnable, final int delayMillis) {
    // Posting to the event queue means both the disposed check and the alarm calls run on the
    // Swing thread, after the current document event has finished.
    SwingUtilities.invokeLater(() -> {
      if (myDisposed) {
        return;
      }
      myAlarm.cancelAllRequests();
      myAlarm.addRequest(runnable, delayMillis);
    });
  }

  @Override
  protected void dispose() {
    // The name listener is only added when auto-update is on, so it is only removed then.
    if (isFileNameAutoUpdate()) {
      myNameTextField.getDocument().removeDocumentListener(myNameFieldListener);
    }
    super.dispose();
  }
}
