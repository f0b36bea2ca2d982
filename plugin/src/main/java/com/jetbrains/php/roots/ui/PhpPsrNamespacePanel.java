/*
 * Builds a two-row form for choosing a target namespace and a target directory, each row a field
 * wrapped with a label by labeled. The namespace combo box sits on the first row and the directory
 * combo box below it. A document listener on the namespace editor refreshes the directory
 * suggestions from getNamespaceName whenever the text changes, but only while the directory field
 * reports a base directory. dispose removes the namespace field's document listeners and disposes
 * the directory field if one was created.
 */
package com.jetbrains.php.roots.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.ui.components.JBLabel;
import com.intellij.util.ui.JBInsets;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.refactoring.ui.PhpPsrNamespacePanel.PhpNamespaceComboBox;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Target namespace and PSR directory for files or folders being moved: the namespace field above, the directory
 * field (suggested from the namespace by the PSR roots) below.
 */
public class PhpPsrNamespacePanel extends JPanel implements Disposable {
  protected PhpNamespaceComboBox myNamespaceField;
  protected PhpPsrDirectoryComboBox myDirectoryField;

  public PhpPsrNamespacePanel(@NotNull Project project, @NotNull String namespace, @Nullable PsiFileSystemItem fileOrDir,
                              @NotNull JBInsets insets) {
    super(new GridBagLayout());
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.insets = insets;
    constraints.weightx = 1.0;
    constraints.gridy = 0;
    constraints.gridwidth = GridBagConstraints.REMAINDER;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.anchor = GridBagConstraints.WEST;

    // StringUtil.trimEnd drops one trailing backslash from the presentable form, so a namespace
    // ending in "Foo\\Bar\\" is shown as "Foo\\Bar".
    String presentableNamespace = StringUtil.trimEnd(PhpLangUtil.toPresentableFQN(namespace), "\\");
    myNamespaceField = new PhpNamespaceComboBox(project, presentableNamespace, this);
    myNamespaceField.setEditable(true);
    add(labeled(getNamespaceLabelText(), myNamespaceField, null), constraints);
    // The same constraints object is reused because GridBagLayout keeps its own copy on add, so
    // bumping gridy only moves the next component down a row.
    constraints.gridy++;
    // This must come after the namespace field is created, because createDirectoryPanel calls
    // getNamespaceName, which reads myNamespaceField.
    add(createDirectoryPanel(project, fileOrDir), constraints);
    // The listener is attached only after createDirectoryPanel has set myDirectoryField, which the
    // listener dereferences on every edit.
    myNamespaceField.getEditorTextField().addDocumentListener(new DocumentListener() {
      @Override
      public void documentChanged(@NotNull DocumentEvent event) {
        // The directory suggestions follow the edited namespace.
        if (myDirectoryField.getBaseDirectory() != null) myDirectoryField.updateDirectories(getNamespaceName());
      }
    });
  }

  /**
   * The directory field, starting at the moved item's folder.
   */
  @NotNull
  protected JComponent createDirectoryPanel(@NotNull Project project, @Nullable PsiFileSystemItem fileOrDir) {
    // A file resolves to its containing folder. A null item or any other kind of item gives null,
    // so the directory combo is created but never initialised.
    PsiDirectory directory = fileOrDir instanceof PsiDirectory ? (PsiDirectory)fileOrDir
                             : fileOrDir instanceof PsiFile ? ((PsiFile)fileOrDir).getContainingDirectory() : null;
    myDirectoryField = new PhpPsrDirectoryComboBox(project);
    if (directory != null) {
      myDirectoryField.init(directory.getVirtualFile(), getNamespaceName());
    }
    return labeled(PhpBundle.message("refactoring.common.ui.target.directory.label"), myDirectoryField,
                   PhpBundle.message("refactoring.common.ui.target.directory.edit"));
  }

  @NotNull
  private static JComponent labeled(@NotNull String text, @NotNull JComponent field, String hint) {
    JPanel panel = new JPanel(new BorderLayout());
    JBLabel label = new JBLabel(text);
    label.setLabelFor(field);
    panel.add(label, BorderLayout.NORTH);
    panel.add(field, BorderLayout.CENTER);
    // The hint line is added only when one is passed; the namespace row passes null, so only the
    // directory row gets the small hint label.
    if (hint != null) panel.add(new JBLabel(hint, UIUtil.ComponentStyle.MINI), BorderLayout.SOUTH);
    return panel;
  }

  @NotNull
  public String getNamespaceLabelText() {
    return PhpBundle.message("refactoring.common.ui.target.namespace.label");
  }

  public PhpNamespaceComboBox getNamespaceField() {
    return myNamespaceField;
  }

  /**
   * The namespace as typed, without a separator at either end.
   */
  @NotNull
  public String getNamespaceName() {
    // The trailing separator is trimmed before the presentable conversion, so the result matches
    // the text the field was filled with at construction.
    return PhpLangUtil.toPresentableFQN(StringUtil.trimEnd(myNamespaceField.getSelectedNamespace(), "\\"));
  }

  public String getSelectedDirectory() {
    return myDirectoryField.getSelectedPath();
  }

  public JComponent getPreferredFocusedComponent() {
    // The cast assumes the combo's editor component is a JComponent.
    return (JComponent)myNamespaceField.getEditor().getEditorComponent();
  }

  @Override
  public void dispose() {
    myNamespaceField.removeDocumentListeners();
    // myDirectoryField is assigned only inside createDirectoryPanel, which subclasses may
    // override, hence the null check.
    if (myDirectoryField != null) myDirectoryField.dispose();
  }
}
