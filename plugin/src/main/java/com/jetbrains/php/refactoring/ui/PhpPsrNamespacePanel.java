/*
 * Builds a Swing panel where the user picks a target PHP namespace and a destination directory,
 * and keeps the directory suggestions in step with the namespace text. The constructor collects
 * vendor PSR directories for the starting namespace, then builds the namespace combo box before
 * the directory panel, because setting up the directory field reads the namespace field. When
 * vendor directories exist, each edit to the namespace editor schedules a delayed recomputation of
 * suggested directories on the Swing thread through an Alarm. Disposal cancels pending requests
 * and sets a flag that queued updates check. The nested combo box offers the initial namespace,
 * the last edited one and any suggestions as its items.
 */
package com.jetbrains.php.refactoring.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.event.DocumentAdapter;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.ui.EditorTextField;
import com.intellij.ui.ListCellRendererWrapper;
import com.intellij.ui.StringComboboxEditor;
import com.intellij.ui.components.JBLabel;
import com.intellij.util.Alarm;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.completion.PhpCompletionUtil;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.refactoring.PhpPsrDirectoryUtils;
import com.jetbrains.php.refactoring.PhpPsrDirectoryUtils.PhpPsrDirectory;
import com.jetbrains.php.ui.PhpUiUtil;

import gnu.trove.THashSet;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.jetbrains.annotations.NotNull;

public class PhpPsrNamespacePanel extends JPanel implements Disposable {
  protected JComponent myNamespacePanel;
  protected JComponent myDirectoryPanel;

  protected PhpNamespaceComboBox myNamespaceField;
  protected PhpDestinationDirectoryComboBox myDirectoryField;

  private DocumentAdapter myTargetDirectoryListener;
  private List<PhpPsrDirectory> myVendorDirectories;
  /**
   * Runs on the Swing thread; addUpdateRequest cancels earlier requests before adding a new one,
   * so rapid edits collapse into one update.
   */
  private final Alarm myAlarm = new Alarm(Alarm.ThreadToUse.SWING_THREAD);
  /**
   * Set by the child disposable below and read by runnables already queued with invokeLater, which
   * may run after disposal.
   */
  private boolean myDisposed;

  public PhpPsrNamespacePanel(@NotNull Project project, @NotNull String namespace, @NotNull PsiFile file) {
    super();

    setLayout(new GridBagLayout());
    GridBagConstraints gbConstraints = new GridBagConstraints();
    gbConstraints.insets = new Insets(2, 2, 2, 2);
    gbConstraints.weighty = 1.0;
    gbConstraints.weightx = 1.0;
    gbConstraints.gridy = 0;
    gbConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gbConstraints.fill = GridBagConstraints.HORIZONTAL;
    gbConstraints.anchor = GridBagConstraints.WEST;

    // When this panel is disposed through Disposer, this child runs too, stopping pending
    // directory updates and marking the panel disposed.
    Disposer.register(this, new Disposable() {
      @Override
      public void dispose() {
        myAlarm.cancelAllRequests();
        myDisposed = true;
      }
    });

    // The trailing backslash is trimmed after conversion, so a namespace ending in "\" is shown
    // and passed on without it.
    final String presentableNamespace = StringUtil.trimEnd(PhpLangUtil.toPresentableFQN(namespace), "\\");
    myVendorDirectories = PhpPsrDirectoryUtils.collectVendorDirectories(project, file, presentableNamespace);

    // Must come before createDirectoryPanel: configureDirectory calls updateSuggestedDirectories,
    // which reads myNamespaceField through getNamespaceName and would fail if it were still null.
    myNamespacePanel = createNamespacePanel(project, presentableNamespace);
    add(myNamespacePanel, gbConstraints);
    gbConstraints.gridy++;

    myDirectoryPanel = createDirectoryPanel(project, file);
    add(myDirectoryPanel, gbConstraints);

    // Runs after both sub-panels are added, so overriding subclasses can adjust either one; it is
    // empty here.
    customizePanel();
  }

  @NotNull
  public String getNamespaceLabelText() {
    return PhpBundle.message("refactoring.common.ui.target.namespace.label");
  }

  public PhpNamespaceComboBox getNamespaceField() {
    return myNamespaceField;
  }

  public void customizePanel() {
  }

  @NotNull
  private JComponent createNamespacePanel(@NotNull Project project, @NotNull String namespace) {
    // Passing this panel as the disposable ties the namespace completion installed by the combo
    // box to the panel's lifetime.
    myNamespaceField = new PhpNamespaceComboBox(project, namespace, this);
    myNamespaceField.setEditable(true);

    JPanel subPanel = new JPanel(new BorderLayout());

    JBLabel label = new JBLabel(getNamespaceLabelText());
    label.setLabelFor(myNamespaceField);

    subPanel.add(label, BorderLayout.NORTH);
    subPanel.add(myNamespaceField, BorderLayout.CENTER);
    // Mini hint under the field showing the shortcut bound to the CodeCompletion action.
    JBLabel editKeyLabel = new JBLabel(
      PhpBundle.message("0.completion.shortcut", "namespace", PhpUiUtil.getShortcutTextByActionName("CodeCompletion")));
    editKeyLabel.setComponentStyle(UIUtil.ComponentStyle.MINI);
    subPanel.add(editKeyLabel, BorderLayout.SOUTH);

    JPanel panel = new JPanel(new BorderLayout());
    panel.add(subPanel, BorderLayout.CENTER);

    return panel;
  }

  @NotNull
  private JComponent createDirectoryPanel(@NotNull Project project, @NotNull PsiFile file) {
    myDirectoryField = new PhpDestinationDirectoryComboBox(project);
    configureDirectory(file);

    JPanel subPanel = new JPanel(new BorderLayout());
    JLabel label = new JBLabel(PhpBundle.message("refactoring.common.ui.target.directory.label"));
    label.setLabelFor(myDirectoryField);

    subPanel.add(label, BorderLayout.NORTH);
    subPanel.add(myDirectoryField, BorderLayout.CENTER);

    JBLabel completionLabel = new JBLabel(PhpBundle.message("refactoring.common.ui.target.directory.edit"), UIUtil.ComponentStyle.MINI);
    subPanel.add(completionLabel, BorderLayout.SOUTH);

    JPanel panel = new JPanel(new BorderLayout());
    panel.add(subPanel, BorderLayout.CENTER);

    return panel;
  }

  /**
   * Requires the file to have a containing directory, as the assert states. It computes
   * suggestions once up front, then attaches the live listener only when vendor directories exist,
   * since otherwise there is nothing to recompute.
   */
  public void configureDirectory(@NotNull PsiFile file) {
    PsiDirectory initialDirectory = file.getContainingDirectory();
    assert initialDirectory != null;
    String initialPath = initialDirectory.getVirtualFile().getPresentableUrl();
    myDirectoryField.setInitialDirectory(initialDirectory);

    updateSuggestedDirectories();

    // The text field is sized from the length of the initial directory's presentable path.
    myDirectoryField.setTextFieldPreferredWidth(initialPath.length());
    if (myVendorDirectories != null && !myVendorDirectories.isEmpty()) {
      myTargetDirectoryListener = new DocumentAdapter() {
        @Override
        public void documentChanged(DocumentEvent e) {
          // Every document change queues a request; addUpdateRequest makes sure only the last one
          // within the delay actually runs.
          addUpdateRequest(new Runnable() {
            @Override
            public void run() {
              updateSuggestedDirectories();
            }
          });
        }
      };
      myNamespaceField.getEditorTextField().addDocumentListener(myTargetDirectoryListener);
    }
  }

  /**
   * The first vendor directory gives the main suggestion and the rest fill a set. For example,
   * vendor paths mapping to A, B, A, B give main A and set {B}: the set drops the repeated B and
   * the removal drops A. Does nothing when there are no vendor directories.
   */
  private void updateSuggestedDirectories() {
    if (myVendorDirectories != null && !myVendorDirectories.isEmpty()) {
      final String targetNamespace = getNamespaceName();
      final Set<String> suggestedDirs = new THashSet<String>();
      final String mainDir = myVendorDirectories.get(0).getFilePath(targetNamespace);
      final int size = myVendorDirectories.size();
      for (int i = 1; i < size; i++) {
        final PhpPsrDirectory vendorDirectory = myVendorDirectories.get(i);
        suggestedDirs.add(vendorDirectory.getFilePath(targetNamespace));
      }
      suggestedDirs.remove(mainDir);
      myDirectoryField.updateDirectories(mainDir, suggestedDirs);
    }
  }

  /**
   * Hops to the Swing thread, then replaces any pending request with this one after 100 ms. Two
   * edits 50 ms apart therefore yield a single update 100 ms after the second.
   */
  private void addUpdateRequest(@NotNull final Runnable runnable) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        // The panel may have been disposed between queueing and running; the alarm must not be
        // touched then.
        if (myDisposed) return;
        myAlarm.cancelAllRequests();
        myAlarm.addRequest(runnable, 100);
      }
    });
  }

  @NotNull
  public String getNamespaceName() {
    // Here the trailing backslash is trimmed before conversion, the reverse of the constructor's
    // order.
    return PhpLangUtil.toPresentableFQN(StringUtil.trimEnd(myNamespaceField.getSelectedNamespace(), "\\"));
  }

  @NotNull
  public String getSelectedDirectory() {
    return myDirectoryField.getSelectedPath();
  }

  public JComponent getPreferredFocusedComponent() {
    // Focus goes to the combo box's editor component, which is assumed to be a JComponent.
    return (JComponent)myNamespaceField.getEditor().getEditorComponent();
  }

  @Override
  public void dispose() {
    // The document listener exists only when configureDirectory found vendor directories, hence
    // the null check.
    if (myTargetDirectoryListener != null) {
      myNamespaceField.getEditorTextField().removeDocumentListener(myTargetDirectoryListener);
    }
    myNamespaceField.removeDocumentListeners();
  }

  /**
   * Editable combo box whose item list is rebuilt in a fixed order: the initial namespace, then
   * the last edited namespace, then any directory-based suggestions.
   */
  public static class PhpNamespaceComboBox extends ComboBox {
    private Project myProject;
    private String myInitialNamespaceItem;
    private String myEditedNamespace = null;
    private Set<String> mySuggestionsByDirectory = null;
    private PopupMenuListener myTargetNamespaceListener = null;

    public PhpNamespaceComboBox(@NotNull Project project, @NotNull String initNamespace, @NotNull Disposable disposable) {
      super();
      myProject = project;
      setInitialNamespace(initNamespace, disposable);
    }

    /**
     * Clears and refills the list on every call; entries are added as they are, without removing
     * duplicates.
     */
    public void updateItems() {
      removeAllItems();
      addItem(myInitialNamespaceItem);
      if (myEditedNamespace != null) {
        addItem(myEditedNamespace);
      }
      if (mySuggestionsByDirectory != null) {
        for (String suggestion : mySuggestionsByDirectory) {
          addItem(suggestion);
        }
      }
    }

    private void setInitialNamespace(@NotNull String initialNamespace, @NotNull Disposable disposable) {
      setRenderer(new ListCellRendererWrapper() {
        @Override
        public void customize(JList list, Object value, int index, boolean selected, boolean hasFocus) {
        }
      });
      myInitialNamespaceItem = initialNamespace;
      // The editor is a PHP-typed text editor seeded with the initial namespace, so typed text
      // lives in it rather than in the item list.
      final StringComboboxEditor comboEditor = new StringComboboxEditor(myProject, PhpFileType.INSTANCE, this);
      comboEditor.setItem(myInitialNamespaceItem);

      // When the popup opens, editor text that matches neither the initial nor the last edited
      // namespace becomes the edited item. The list is rebuilt and that text selected. For
      // example, initial "App" and typed "App\Models" give items App, App\Models.
      myTargetNamespaceListener = new PopupMenuListener() {
        @Override
        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
          final String newItem = (String)comboEditor.getItem();
          if (!StringUtil.equals(myInitialNamespaceItem, newItem) &&
              !StringUtil.equals(myEditedNamespace, newItem)) {
            myEditedNamespace = newItem;
            updateItems();
            setSelectedItem(myEditedNamespace);
          }
        }

        @Override
        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        }

        @Override
        public void popupMenuCanceled(PopupMenuEvent e) {
        }
      };
      addPopupMenuListener(myTargetNamespaceListener);

      // Completion is installed on the editor component before it becomes the combo editor, and it
      // is tied to the given disposable.
      PhpCompletionUtil.installNamespaceCompletion(comboEditor.getEditorComponent(), initialNamespace, disposable);
      setEditor(comboEditor);
      updateItems();
      // The initial namespace starts out selected, matching the editor's seeded text.
      setSelectedItem(myInitialNamespaceItem);
    }

    public EditorTextField getEditorTextField() {
      return (EditorTextField)getEditor().getEditorComponent();
    }

    public String getSelectedNamespace() {
      // Reads the editor's text rather than the selected item, so typed but unconfirmed text is
      // what callers receive.
      return getEditorTextField().getText();
    }

    /**
     * Removes only the popup menu listener installed by setInitialNamespace.
     */
    public void removeDocumentListeners() {
      if (myTargetNamespaceListener != null) {
        removePopupMenuListener(myTargetNamespaceListener);
      }
    }
  }
}
