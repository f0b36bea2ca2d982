/*
 * Builds and drives the Swing editor for a PHPUnit run configuration's settings. The editor has a
 * five-way test scope (directory, file, class, method, XML config), one shared path field, class
 * and method fields, a working directory, an XML config file and an include/exclude groups table.
 * resetEditorFrom loads a Settings object into the widgets and then calls updateOnScopeChange;
 * applyEditorTo writes the widgets back. Radio buttons and document listeners keep a remembered
 * value per scope, so switching scope restores what was typed there. updateEnabliness turns on the
 * class, method and group controls one step at a time as the path and then the class validate. The
 * inner browse listeners open the directory, file, class and method choosers, and disposeEditor
 * unhooks the listeners.
 */
package com.jetbrains.php.run.deploymentAware.phpunit;

import com.intellij.execution.ExecutionBundle;
import com.intellij.execution.configuration.BrowseModuleValueActionListener;
import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.fileChooser.FileChooserDialog;
import com.intellij.openapi.fileChooser.FileChooserFactory;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComponentWithBrowseButton;
import com.intellij.openapi.ui.LabeledComponent;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.TextComponentAccessor;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.IdeFocusManager;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScopes;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.PanelWithAnchor;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.components.JBTabbedPane;
import com.intellij.ui.table.TableView;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.phpunit.PhpClassChooserDialog;
import com.jetbrains.php.phpunit.PhpMethodChooserDialog;
import com.jetbrains.php.phpunit.PhpUnitGroupsChooser;
import com.jetbrains.php.phpunit.PhpUnitGroupsIndex;
import com.jetbrains.php.ui.PhpUiUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.table.TableCellEditor;

import org.jetbrains.annotations.Nullable;

/**
 * Implementing PanelWithAnchor lets an enclosing editor line up this form's labels with its own
 * through getAnchor and setAnchor.
 */
public class PhpUnitRunConfigurationForm implements PanelWithAnchor {
  /**
   * setupUI puts these five radio buttons in one ButtonGroup, so at most one is selected. No
   * button starts out selected; resetEditorFrom picks one, and that one decides the scope written
   * by applyEditorTo.
   */
  private JRadioButton myDirectoryRadioButton;
  private JRadioButton myFileRadioButton;
  private JRadioButton myClassRadioButton;

  private JRadioButton myMethodRadioButton;
  private JRadioButton myXMLRadioButton;

  /**
   * The label is switched between "Directory:" and "File:" by updateOnScopeChange, because the
   * field below it serves the directory, file, class and method scopes alike.
   */
  private JBLabel myDirectoryOrFileOrClassLabel;
  private TextFieldWithBrowseButton myDirectoryOrFileField;
  private JBLabel myClassLabel;
  private TextFieldWithBrowseButton myClassField;
  private JPanel myClassPanel;
  private JPanel myMethodPanel;
  private TextFieldWithBrowseButton myMethodField;
  private JBLabel myMethodLabel;
  /**
   * The text of this field is saved as the config file name under every scope. Under the XML scope
   * the same text is also saved as the path.
   */
  private LabeledComponent<TextFieldWithBrowseButton> myXMLFileTextField;

  /**
   * Holds whichever of the directory or file browser is currently hooked to the path field.
   * setCurrentFileListener swaps it.
   */
  private BrowseModuleValueActionListener myCurrentFileListener;
  private ActionListener myScopeChangeActionListener;

  protected Project myProject;
  private DirectoryChooserActionListener myDirectoryBrowser;
  private FileChooserActionListener myFileBrowser;
  private ClassChooserActionListener myClassBrowser;
  private MethodChooserActionListener myMethodBrowser;

  /**
   * These fields remember, per scope, what the path, class and method fields held. The class and
   * method scopes keep separate file and class values, so moving between them does not overwrite
   * the other's entry.
   */
  private String myDirectoryName;
  private String myFileName;
  private String myClassFileName;
  private String myClassName;
  private String myMethodFileName;
  private String myMethodClassName;
  private String myMethodName;
  /**
   * Each flag becomes true once the path field changes while its scope is selected. While a flag
   * is false, entering that scope copies the field's current text instead of restoring a
   * remembered value. Nothing after the constructor sets a flag back to false.
   */
  private boolean myWasDirectoryChosen;
  private boolean myWasFileChosen;
  private boolean myWasClassChosen;
  private boolean myWasMethodChosen;

  private JCheckBox myGroupsCheckBox;
  private JScrollPane myGroupsScrollPane;
  private TableView<PhpUnitGroupsChooser.GroupItem> myGroupsTableView;
  private JTabbedPane myTabbedPanel;
  protected JPanel myExtensionPanel;
  private LabeledComponent<TextFieldWithBrowseButton> myWorkingDirectoryField;
  private JPanel myTestPanel;
  private JPanel myMainPanel;
  private JBLabel myTestLabel;
  /**
   * Optional callback that updateOnScopeChange runs last, after the layout and enabling have been
   * updated.
   */
  private Runnable myOnScopeChange;
  private JComponent anchor;

  /**
   * Owns the model of the groups table. It can only be built after setupUI has created the table.
   */
  private final PhpUnitGroupsChooser myGroupsChooser;

  /**
   * Kept in a field so that disposeEditor can remove this exact listener instance from the
   * checkbox.
   */
  private final ActionListener myGroupsCheckBoxListener;

  /**
   * Every widget is created in setupUI, so that call must come before any listener is added. The
   * class and method fields start disabled. Until resetEditorFrom or a radio click runs
   * updateOnScopeChange, no browser is hooked to the path field.
   */
  public PhpUnitRunConfigurationForm(final Project project) {
    myProject = project;
    setupUI();

    // The browse button opens a single-folder chooser and replaces the whole field text with the
    // chosen folder.
    myWorkingDirectoryField.getComponent().addActionListener(
      new ComponentWithBrowseButton.BrowseFolderActionListener<>(null, null, myWorkingDirectoryField.getComponent(), project,
                                                                 FileChooserDescriptorFactory.createSingleFolderDescriptor(),
                                                                 TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT));

    myGroupsChooser = new PhpUnitGroupsChooser(myGroupsTableView);
    // Tells the chooser the initial checkbox state. The checkbox starts unchecked, because setupUI
    // never selects it.
    myGroupsChooser.checkBoxSelectionChanged(myGroupsCheckBox.isSelected());

    // Enables or disables the scroll pane and table to match the checkbox, then tells the chooser.
    // A later updateEnabliness call may still override these enabled states.
    myGroupsCheckBoxListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        myGroupsScrollPane.setEnabled(myGroupsCheckBox.isSelected());
        myGroupsTableView.setEnabled(myGroupsCheckBox.isSelected());

        myGroupsChooser.checkBoxSelectionChanged(myGroupsCheckBox.isSelected());
      }
    };
    myGroupsCheckBox.addActionListener(myGroupsCheckBoxListener);
    // Adds a second listener to the same checkbox that moves focus into the table when the box is
    // ticked.
    focusEditorOnCheck(myGroupsCheckBox, myGroupsTableView);

    // With every flag false, the first visit to each scope takes over whatever the path field
    // shows at that moment.
    myWasMethodChosen = false;
    myWasClassChosen = false;
    myWasFileChosen = false;
    myWasDirectoryChosen = false;

    // The class and method controls stay off until updateEnabliness finds a valid file and then a
    // valid class.
    myClassLabel.setEnabled(false);
    myClassField.setEnabled(false);

    myMethodLabel.setEnabled(false);
    myMethodField.setEnabled(false);

    // There is one browser per kind of field. The class and method browsers stay hooked to their
    // own fields for the editor's whole life. The directory and file browsers take turns on the
    // shared path field through setCurrentFileListener.
    myDirectoryBrowser = new DirectoryChooserActionListener(myProject);
    myFileBrowser = new FileChooserActionListener(myProject);
    myClassBrowser = new ClassChooserActionListener(myProject);
    myClassBrowser.setField(myClassField);
    myMethodBrowser = new MethodChooserActionListener(myProject);
    myMethodBrowser.setField(myMethodField);

    // One shared listener serves all five radio buttons, so any scope click rebuilds the layout
    // the same way. Having one instance also lets disposeEditor remove it from each button.
    myScopeChangeActionListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        updateOnScopeChange();
      }
    };

    myDirectoryRadioButton.addActionListener(myScopeChangeActionListener);
    myFileRadioButton.addActionListener(myScopeChangeActionListener);
    myClassRadioButton.addActionListener(myScopeChangeActionListener);
    myMethodRadioButton.addActionListener(myScopeChangeActionListener);
    myXMLRadioButton.addActionListener(myScopeChangeActionListener);

    // Stores the path text under the selected scope, then re-validates and refreshes the groups.
    // For example, typing "/p/tests/ATest.php" with Class selected updates myClassFileName and
    // leaves myFileName untouched. Under XML no value is stored, but the enabling is still
    // recomputed. Setting the field text from code fires this listener as well whenever the text
    // actually changes.
    myDirectoryOrFileField.getTextField().getDocument().addDocumentListener(new DocumentAdapter() {
      protected void textChanged(DocumentEvent e) {
        String fieldText = myDirectoryOrFileField.getText();

        if (myDirectoryRadioButton.isSelected()) {
          myWasDirectoryChosen = true;
          myDirectoryName = fieldText;
        }
        else if (myFileRadioButton.isSelected()) {
          myWasFileChosen = true;
          myFileName = fieldText;
        }
        else if (myClassRadioButton.isSelected()) {
          myWasClassChosen = true;
          myClassFileName = fieldText;
        }
        else if (myMethodRadioButton.isSelected()) {
          myWasMethodChosen = true;
          myMethodFileName = fieldText;
        }

        updateEnabliness();
        // Groups are reloaded only if updateEnabliness left the scroll pane enabled. That means a
        // path that validated, under a scope other than XML or method. getAllGroups may still
        // return null.
        if (myGroupsScrollPane.isEnabled()) {
          myGroupsChooser.updateGroupsListModel(getAllGroups());
        }
      }
    });

    // The class name is remembered separately for the class and the method scope. In other scopes
    // the class panel is hidden and the text is not stored, but the enabling and the groups are
    // still refreshed, since a class check can switch groups off.
    myClassField.getTextField().getDocument().addDocumentListener(new DocumentAdapter() {
      protected void textChanged(DocumentEvent e) {
        if (myClassRadioButton.isSelected()) {
          myClassName = myClassField.getText();
        }
        else if (myMethodRadioButton.isSelected()) {
          myMethodClassName = myClassField.getText();
        }
        updateEnabliness();
        if (myGroupsScrollPane.isEnabled()) {
          myGroupsChooser.updateGroupsListModel(getAllGroups());
        }
      }
    });

    // The method name only affects what is stored, not the enabling, so this listener skips
    // revalidation.
    myMethodField.getTextField().getDocument().addDocumentListener(new DocumentAdapter() {
      protected void textChanged(DocumentEvent e) {
        if (myMethodRadioButton.isSelected()) {
          myMethodName = myMethodField.getText();
        }
      }
    });


    // The XML config browse button accepts one file, not a jar, and replaces the field text with
    // it.
    myXMLFileTextField.getComponent().addActionListener(
      new ComponentWithBrowseButton.BrowseFolderActionListener<>(null, null, myXMLFileTextField.getComponent(), project,
                                                                 FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor(),
                                                                 TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT));

    // The XML field's label is the widest, so it becomes the shared anchor that every other label
    // lines up with.
    setAnchor(myXMLFileTextField.getLabel());
  }

  /**
   * Adds an extra tab after the built-in "Configuration" and "Test Groups" tabs.
   */
  public void addTab(String title, Component component) {
    myTabbedPanel.addTab(title, component);
  }

  /**
   * Registers the callback that updateOnScopeChange runs after each scope change and after every
   * resetEditorFrom.
   */
  public void setOnScopeChange(Runnable onScopeChange) {
    myOnScopeChange = onScopeChange;
  }

  /**
   * Gathers PHPUnit group names for the table from the group index. It returns null in dumb mode,
   * when the index cannot be queried, and for the default project. It also returns null when the
   * path does not resolve to a local file, and under the method and XML scopes, which no branch
   * handles.
   */
  @Nullable
  private Collection<String> getAllGroups() {
    if (DumbService.getInstance(myProject).isDumb() || myProject.isDefault()) {
      return null;
    }

    // refreshAndFindFileByPath refreshes the virtual file system first, so a file created outside
    // the IDE is still found. The path field text is taken as a local path.
    VirtualFile file = LocalFileSystem.getInstance().refreshAndFindFileByPath(myDirectoryOrFileField.getText());
    if (file == null) {
      return null;
    }

    // Class scope collects only the groups of the class named in the class field, searching within
    // the chosen file.
    if (myClassRadioButton.isSelected()) {
      return PhpUnitGroupsIndex.getGroupsInClass(myClassField.getText(),
                                                 GlobalSearchScope.fileScope(myProject, file), myProject);
    }

    // File scope collects every group found in the chosen file.
    if (myFileRadioButton.isSelected()) {
      final GlobalSearchScope scope = GlobalSearchScope.fileScope(myProject, file);
      return PhpUnitGroupsIndex.getGroupsInScope(scope, file);
    }

    // Directory scope searches the directory recursively; the true argument includes
    // subdirectories. If the path names a file rather than a directory, findDirectory gives null
    // and the method falls through to null.
    if (myDirectoryRadioButton.isSelected()) {
      final PsiDirectory directory = PsiManager.getInstance(myProject).findDirectory(file);
      if (directory != null) {
        final GlobalSearchScope scope = GlobalSearchScopes.directoryScope(directory, true);
        return PhpUnitGroupsIndex.getGroupsInScope(scope, file);
      }
    }

    return null;
  }

  /**
   * Enables controls in a cascade driven by validation. Under XML only the groups are switched
   * off, and the class and method controls keep their state because their panels are hidden.
   * Otherwise the path is checked, then the class within that file. Each check that throws
   * RuntimeConfigurationError turns off the controls that depend on it.
   */
  public void updateEnabliness() {
    final String fileName = myDirectoryOrFileField.getText();

    if (myXMLRadioButton.isSelected()) {
      myGroupsCheckBox.setEnabled(false);
      myGroupsScrollPane.setEnabled(false);
      myGroupsTableView.setEnabled(false);
      return;
    }

    // Groups are switched back on first, because an earlier call may have left them disabled.
    myGroupsCheckBox.setEnabled(true);
    myGroupsScrollPane.setEnabled(true);
    myGroupsTableView.setEnabled(true);

    VirtualFile vFile;

    // Only the directory scope checks the path as a directory. The file, class and method scopes
    // all require a file.
    try {
      if (myDirectoryRadioButton.isSelected()) {
        vFile = PhpUnitRemoteUtil.getAndCheckDirectory(fileName, myProject);
      }
      else {
        vFile = PhpUnitRemoteUtil.getAndCheckFile(fileName, myProject);
      }
    }
    catch (RuntimeConfigurationError runtimeConfigurationError) {
      myClassLabel.setEnabled(false);
      myClassField.setEnabled(false);

      myMethodLabel.setEnabled(false);
      myMethodField.setEnabled(false);

      myGroupsCheckBox.setEnabled(false);
      myGroupsScrollPane.setEnabled(false);
      myGroupsTableView.setEnabled(false);

      return;
    }

    // A valid path is enough to type a class name, even under directory or file scope where the
    // class panel is hidden.
    myClassLabel.setEnabled(true);
    myClassField.setEnabled(true);

    // The group decision comes before the class check, so the method scope disables groups even
    // when the class later fails.
    try {
      if (myMethodRadioButton.isSelected()) {
        myGroupsCheckBox.setEnabled(false);
        myGroupsTableView.setEnabled(false);
        myGroupsScrollPane.setEnabled(false);
      }
      else {
        myGroupsCheckBox.setEnabled(true);
        myGroupsTableView.setEnabled(true);
        myGroupsScrollPane.setEnabled(true);
      }
      // The returned class is discarded. Only whether this call throws matters, because that
      // decides whether a method can be picked.
      PhpUnitRemoteUtil.getAndCheckClass(myClassField.getText(), vFile, myProject);

      myMethodLabel.setEnabled(true);
      myMethodField.setEnabled(true);
    }
    catch (RuntimeConfigurationError runtimeConfigurationError) {
      myMethodLabel.setEnabled(false);
      myMethodField.setEnabled(false);
      // Under the class scope, groups are looked up by class name, so a class that fails the check
      // also disables them. The directory and file scopes keep groups enabled.
      if (myClassRadioButton.isSelected()) {
        myGroupsCheckBox.setEnabled(false);
        myGroupsScrollPane.setEnabled(false);
        myGroupsTableView.setEnabled(false);
      }
    }
  }

  /**
   * Relays out the form for the selected scope. XML hides the test panel. Each other scope stores
   * or restores its remembered values, sets the label, shows the needed panels and hooks the
   * matching browser. Example: with "/p/tests" typed under Directory, a first switch to File
   * copies "/p/tests" into myFileName. Switching back to Directory later restores "/p/tests".
   */
  protected void updateOnScopeChange() {
    if (myXMLRadioButton.isSelected()) {
      myTestPanel.setVisible(false);
    }
    else {
      myTestPanel.setVisible(true);
    }
    // XML has no branch in this chain, so the label, panels and path browser keep whatever state
    // the previous scope left.
    if (myDirectoryRadioButton.isSelected()) {
      // A scope that has never been edited takes over the current path text. One that has been
      // edited restores its own remembered value.
      if (!myWasDirectoryChosen) {
        myDirectoryName = myDirectoryOrFileField.getText();
      }

      setText(myDirectoryOrFileOrClassLabel, "Directory:", 'D');
      // This setText fires the path field's document listener, which stores the same text back
      // under this scope.
      myDirectoryOrFileField.setText(myDirectoryName);
      myClassPanel.setVisible(false);
      myMethodPanel.setVisible(false);
      // The directory browser opens a folder chooser. All the other scopes use the file chooser.
      setCurrentFileListener(myDirectoryBrowser);
    }
    else if (myFileRadioButton.isSelected()) {
      if (!myWasFileChosen) {
        myFileName = myDirectoryOrFileField.getText();
      }

      setText(myDirectoryOrFileOrClassLabel, "File:", 'F');
      myDirectoryOrFileField.setText(myFileName);
      myClassPanel.setVisible(false);
      myMethodPanel.setVisible(false);
      setCurrentFileListener(myFileBrowser);
    }
    else if (myClassRadioButton.isSelected()) {
      // Class scope also carries over the class field text on the first visit, so a class picked
      // while in the file scope is kept.
      if (!myWasClassChosen) {
        myClassFileName = myDirectoryOrFileField.getText();
        myClassName = myClassField.getText();
      }
      setText(myDirectoryOrFileOrClassLabel, "File:", 'F');
      myDirectoryOrFileField.setText(myClassFileName);
      myClassPanel.setVisible(true);
      myClassField.setText(myClassName);
      myMethodPanel.setVisible(false);
      setCurrentFileListener(myFileBrowser);
    }
    else if (myMethodRadioButton.isSelected()) {
      if (!myWasMethodChosen) {
        myMethodFileName = myDirectoryOrFileField.getText();
        myMethodClassName = myClassField.getText();
      }
      setText(myDirectoryOrFileOrClassLabel, "File:", 'F');
      myDirectoryOrFileField.setText(myMethodFileName);
      myClassPanel.setVisible(true);
      myClassField.setText(myMethodClassName);
      myMethodPanel.setVisible(true);
      myMethodField.setText(myMethodName);
      setCurrentFileListener(myFileBrowser);
    }

    // The enabling depends on the text just restored, so it must run after the setText calls
    // above.
    updateEnabliness();

    if (myGroupsScrollPane.isEnabled()) {
      myGroupsChooser.updateGroupsListModel(getAllGroups());
    }

    // The callback runs last, so it sees the final visibility and enabled states.
    if (myOnScopeChange != null) {
      myOnScopeChange.run();
    }
  }

  /**
   * Unhooks the previous browser before hooking the new one, so only one browser stays attached to
   * the path field. Calling it again with the browser already attached detaches it and then
   * attaches it once more.
   */
  private void setCurrentFileListener(BrowseModuleValueActionListener listener) {
    if (myCurrentFileListener != null) {
      myCurrentFileListener.detach();
    }
    listener.setField(myDirectoryOrFileField);
    myCurrentFileListener = listener;
  }

  public JComponent getAnchor() {
    return anchor;
  }

  /**
   * Passes the anchor on to every label in the form, so their widths line up with it.
   */
  public void setAnchor(JComponent anchor) {
    this.anchor = anchor;
    myWorkingDirectoryField.setAnchor(anchor);
    myXMLFileTextField.setAnchor(anchor);
    myTestLabel.setAnchor(anchor);
    myDirectoryOrFileOrClassLabel.setAnchor(anchor);
    myClassLabel.setAnchor(anchor);
    myMethodLabel.setAnchor(anchor);
  }

  /**
   * Sets a label's text and its mnemonic key together, because both change whenever the path label
   * changes between "Directory:" and "File:".
   */
  private static void setText(JLabel label, String text, char mnemonic) {
    label.setText(text);
    label.setDisplayedMnemonic(mnemonic);
  }

  /**
   * Loads the settings into the widgets, and uses default Settings when given null. Each radio is
   * selected before its fields are filled, because the fields' document listeners store text under
   * whichever scope is selected. setSelected fires no ActionEvent, so updateOnScopeChange is
   * called explicitly at the end.
   */
  public void resetEditorFrom(PhpUnitRemoteRunConfiguration.Settings params) {
    if (params == null) {
      params = new PhpUnitRemoteRunConfiguration.Settings();
    }

    switch (params.getScope()) {
      case Directory:
        myDirectoryRadioButton.setSelected(true);
        myDirectoryOrFileField.setText(params.getPath());
        break;

      case File:
        myFileRadioButton.setSelected(true);
        myDirectoryOrFileField.setText(params.getPath());
        break;

      case Class:
        myClassRadioButton.setSelected(true);
        myDirectoryOrFileField.setText(params.getPath());
        // notNullize turns a missing class name into an empty string before it reaches the field.
        myClassField.setText(StringUtil.notNullize(params.getClassName()));
        break;

      case Method:
        myMethodRadioButton.setSelected(true);
        myDirectoryOrFileField.setText(params.getPath());
        myClassField.setText(StringUtil.notNullize(params.getMethodClassName()));
        myMethodField.setText(StringUtil.notNullize(params.getMethodName()));
        break;

      // Under XML the path is not put in the path field. The XML field is filled below from the
      // config file name.
      case XML:
        myXMLRadioButton.setSelected(true);
        break;

      // Only reached for a scope value that none of the cases above handles. The assert fires only
      // when assertions are enabled.
      default:
        assert false : "Unknown scope: " + params.getScope();
    }

    myWorkingDirectoryField.getComponent().setText(params.getCommandLineSettings().getWorkingDirectory());

    String configFile = params.getConfigFileName();
    // A missing config file name shows as an empty field rather than the text "null".
    myXMLFileTextField.getComponent().setText(configFile != null ? configFile : "");

    // setSelected does not fire the checkbox's ActionListener, so the chooser is told about the
    // new state directly.
    myGroupsCheckBox.setSelected(params.getIsGroupsUsed());
    myGroupsChooser.checkBoxSelectionChanged(myGroupsCheckBox.isSelected());
    myGroupsChooser.setIncludedExcludedGroups(params.getIncludedGroups(), params.getExcludedGroups());
    // This uses whatever enabled state the previous validation left. updateOnScopeChange right
    // after revalidates and refreshes the groups again.
    if (myGroupsScrollPane.isEnabled()) {
      myGroupsChooser.updateGroupsListModel(getAllGroups());
    }
    updateOnScopeChange();
  }

  /**
   * Writes the widgets into the given settings. The scope and path are set only if some radio is
   * selected; with none selected, they keep their old values. The config file name, groups and
   * working directory are written under every scope.
   */
  public void applyEditorTo(final PhpUnitRemoteRunConfiguration.Settings params) {
    // Ends any edit in progress in the groups table, so a value still in the cell editor reaches
    // the chooser before the included and excluded groups are read.
    final TableCellEditor tableCellEditor = myGroupsTableView.getCellEditor();
    if (tableCellEditor != null) {
      tableCellEditor.stopCellEditing();
    }

    if (myDirectoryRadioButton.isSelected()) {
      params.setScope(PhpUnitRemoteRunConfiguration.Settings.Scope.Directory);
      params.setPath(myDirectoryOrFileField.getText());
    }
    else if (myFileRadioButton.isSelected()) {
      params.setScope(PhpUnitRemoteRunConfiguration.Settings.Scope.File);
      params.setPath(myDirectoryOrFileField.getText());
    }
    else if (myClassRadioButton.isSelected()) {
      params.setScope(PhpUnitRemoteRunConfiguration.Settings.Scope.Class);
      params.setPath(myDirectoryOrFileField.getText());
      params.setClassName(myClassField.getText());
    }
    else if (myMethodRadioButton.isSelected()) {
      params.setScope(PhpUnitRemoteRunConfiguration.Settings.Scope.Method);
      params.setPath(myDirectoryOrFileField.getText());
      params.setMethodClassName(myClassField.getText());
      params.setMethodName(myMethodField.getText());
    }
    else if (myXMLRadioButton.isSelected()) {
      params.setScope(PhpUnitRemoteRunConfiguration.Settings.Scope.XML);
      // Under XML the path and the config file name both come from the same XML field text.
      params.setPath(myXMLFileTextField.getComponent().getText());
    }
    params.setConfigFileName(myXMLFileTextField.getComponent().getText());
    params.setIsGroupsUsed(myGroupsCheckBox.isSelected());
    params.setIncludedGroups(myGroupsChooser.getIncludedGroups());
    params.setExcludedGroups(myGroupsChooser.getExcludedGroups());
    params.getCommandLineSettings().setWorkingDirectory(myWorkingDirectoryField.getComponent().getText());
  }

  /**
   * Removes the action listeners added in the constructor and unhooks every browser from its
   * field, including the path field's current one. It then drops the browser references.
   */
  public void disposeEditor() {
    myDirectoryRadioButton.removeActionListener(myScopeChangeActionListener);
    myFileRadioButton.removeActionListener(myScopeChangeActionListener);
    myClassRadioButton.removeActionListener(myScopeChangeActionListener);
    myMethodRadioButton.removeActionListener(myScopeChangeActionListener);
    myXMLRadioButton.removeActionListener(myScopeChangeActionListener);
    myGroupsCheckBox.removeActionListener(myGroupsCheckBoxListener);

    myClassBrowser.detach();
    myMethodBrowser.detach();

    if (myCurrentFileListener != null) {
      myCurrentFileListener.detach();
    }

    myDirectoryBrowser = null;
    myFileBrowser = null;
    myClassBrowser = null;
    myMethodBrowser = null;
  }

  /**
   * Browser for the directory scope. It opens a single-folder chooser that starts at the folder in
   * the path field, or at the project root. It returns the chosen folder as a system-dependent
   * path, or null when the chooser returns anything but exactly one folder.
   */
  private class DirectoryChooserActionListener extends BrowseModuleValueActionListener {
    protected DirectoryChooserActionListener(Project project) {
      super(project);
    }

    protected String showDialog() {
      FileChooserDescriptor singleFolderDescriptor = FileChooserDescriptorFactory.createSingleFolderDescriptor();
      singleFolderDescriptor.setTitle(PhpBundle.message("php.choose.dir"));
      FileChooserDialog fileChooserDialog = FileChooserFactory.getInstance().createFileChooser(
        singleFolderDescriptor, myProject);
      String dirPath = myDirectoryOrFileField.getText();
      VirtualFile[] files = fileChooserDialog.choose(PhpUiUtil.getFileOrProjectRoot(myProject, dirPath), myProject);
      if (files.length == 1) {
        return FileUtil.toSystemDependentName(files[0].getPath());
      }
      return null;
    }
  }

  /**
   * Fills the class field when the chosen file is a PHP file holding exactly one class. Zero or
   * several classes, or a file that is not PHP, leave the field as it was. Under the file scope
   * the class field text still changes even though its panel is hidden. A first switch to the
   * class scope then picks that name up.
   */
  private void selectClassAutomatically(final VirtualFile file) {
    final PsiFile phpFile = PsiManager.getInstance(myProject).findFile(file);
    if (!(phpFile instanceof PhpFile)) {
      return;
    }

    final Collection<PhpClass> classes = PhpUnitRemoteUtil.getAllPhpClassesInFile((PhpFile)phpFile);
    if (classes.size() == 1) {
      myClassField.setText(classes.iterator().next().getName());
    }
  }

  /**
   * Browser shared by the file, class and method scopes. It opens a single local-file chooser that
   * starts at the current path or the project root.
   */
  private class FileChooserActionListener extends BrowseModuleValueActionListener {
    protected FileChooserActionListener(Project project) {
      super(project);
    }

    protected String showDialog() {
      FileChooserDescriptor descriptor = FileChooserDescriptorFactory.createSingleLocalFileDescriptor();
      descriptor.setTitle(PhpBundle.message("phpunit.choose.test.file"));
      FileChooserDialog fileChooserDialog = FileChooserFactory.getInstance().createFileChooser(descriptor, myProject);

      String filePath = myDirectoryOrFileField.getText();
      VirtualFile fileOrProjectRoot = PhpUiUtil.getFileOrProjectRoot(myProject, filePath);

      VirtualFile[] files = fileChooserDialog.choose(fileOrProjectRoot, myProject);
      if (files.length == 1) {
        // The class field is filled before the chosen path is returned, so it is already set when
        // the path field gets the new text.
        selectClassAutomatically(files[0]);
        return FileUtil.toSystemDependentName(files[0].getPath());
      }
      return null;
    }
  }

  /**
   * Browser for the class field. It needs a path that names a PHP file, and shows an information
   * message and returns null otherwise. The chooser lists only classes that pass
   * PhpUnitRemoteUtil.isTestClass and starts on the current class text. It returns the chosen
   * class name, or null when cancelled.
   */
  private class ClassChooserActionListener extends BrowseModuleValueActionListener {
    protected ClassChooserActionListener(Project project) {
      super(project);
    }

    @Nullable
    protected String showDialog() {
      String fileName = myDirectoryOrFileField.getText();
      if (StringUtil.isEmpty(fileName)) {
        Messages.showInfoMessage(getProject(), PhpBundle.message("file.name.is.not.specified"), PhpBundle.message("test.class.chooser.dialog"));
        return null;
      }
      // The path is resolved after a refresh of the virtual file system, then mapped to its PSI
      // file to check the PHP type.
      final VirtualFile file = LocalFileSystem.getInstance().refreshAndFindFileByPath(fileName);
      PsiFile psiFile = PsiManager.getInstance(getProject()).findFile(file);
      if (!(psiFile instanceof PhpFile)) {
        Messages.showInfoMessage(getProject(),
                                 PhpBundle.message("wrong.file.type", file.getPresentableUrl()),
                                 PhpBundle.message("test.class.chooser.dialog"));
        return null;
      }
      final PhpClassChooserDialog dialog = new PhpClassChooserDialog((PhpFile)psiFile,
                                                                     new Condition<PhpClass>() {
                                                                       @Override
                                                                       public boolean value(PhpClass phpClass) {
                                                                         return PhpUnitRemoteUtil.isTestClass(phpClass, true);
                                                                       }
                                                                     },
                                                                     getComponent(),
                                                                     myClassField.getText());
      dialog.show();
      if (dialog.isOK()) {
        final PhpClass clazz = dialog.getSelectedElement();
        return clazz != null ? clazz.getName() : null;
      }
      else {
        return null;
      }
    }
  }

  /**
   * Browser for the method field. It needs a class name, then looks that class up in the file
   * named by the path field. It reports an error when no class matches, and also when more than
   * one does, since the choice would be ambiguous. With exactly one match it lists the methods
   * passing PhpUnitRemoteUtil.checkMethod and returns the chosen name, or null.
   */
  private class MethodChooserActionListener extends BrowseModuleValueActionListener {
    protected MethodChooserActionListener(Project project) {
      super(project);
    }

    @Nullable
    protected String showDialog() {
      String className = myClassField.getText();
      String fileName = myDirectoryOrFileField.getText();
      if (StringUtil.isEmpty(className)) {
        Messages.showInfoMessage(getProject(), ExecutionBundle.message("set.class.name.message"), ExecutionBundle.message("choose.test.method.dialog.title"));
        return null;
      }
      // refreshAndFindFileByPath may give null for a path that does not exist. Finding no classes
      // then falls into the "not found" error below.
      final Collection<PhpClass> classes = PhpUnitRemoteUtil.findClassesByNameInFile(className, LocalFileSystem.getInstance().refreshAndFindFileByPath(fileName), getProject());
      if (classes == null || classes.size() == 0) {
        Messages.showErrorDialog(getProject(), PhpBundle.message("php.class.not.found", className), ExecutionBundle.message("choose.test.method.dialog.title"));
        return null;
      }

      if (classes.size() > 1) {
        Messages.showErrorDialog(getProject(), PhpBundle.message("php.class.duplicate", className), ExecutionBundle.message("choose.test.method.dialog.title"));
        return null;
      }
      PhpMethodChooserDialog dialog = new PhpMethodChooserDialog(classes.iterator().next(),
                                                                 new Condition<Method>() {
                                                                   @Override
                                                                   public boolean value(Method phpMethod) {
                                                                     return PhpUnitRemoteUtil.checkMethod(phpMethod);
                                                                   }
                                                                 }, getComponent(), myMethodField.getText());

      dialog.show();
      if (dialog.isOK()) {
        final Method method = dialog.getSelectedElement();
        return method != null ? method.getName() : null;
      }
      else {
        return null;
      }
    }
  }

  /**
   * When the checkbox becomes ticked, focus moves to the given component. The request goes through
   * invokeLater, so it runs after the current click has been fully handled. Unticking leaves focus
   * where it is.
   */
  private void focusEditorOnCheck(final JCheckBox checkbox, final JComponent component) {
    checkbox.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (checkbox.isSelected()) {
          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
              IdeFocusManager.getInstance(myProject).requestFocus(component, true);
            }
          });
        }
      }
    });
  }

  /**
   * Returns the root panel that holds the extension panel, the tabs and the bottom spacer.
   * getRootComponent returns the same panel.
   */
  public JPanel getComponent() {
    return myMainPanel;
  }

  /**
   * Returns the empty top panel, which the caller or a subclass can fill with extra controls above
   * the tabs.
   */
  public JPanel getExtensionPanel() {
    return myExtensionPanel;
  }

  /**
   * @noinspection ALL
   */
  private void setupUI() {
    // The root panel has three rows: the extension panel in row 0, the tabbed pane in row 1, and a
    // spacer in row 2 that absorbs any extra height.
    myMainPanel = new JPanel();
    myMainPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myMainPanel.setToolTipText(ResourceBundle.getBundle("messages/PhpBundle").getString("php.unit.run.configuration.page"));
    myTabbedPanel = new JBTabbedPane();
    myMainPanel.add(myTabbedPanel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                       GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                       GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null,
                                                       new Dimension(200, 326), null));
    // The Configuration tab is a five-row grid. It holds the "Test:" label and scope radios in row
    // 0, the test panel in row 1, the XML field in row 2, the working directory in row 3 and a
    // growing spacer in row 4.
    final JPanel panel1 = new JPanel();
    panel1.setLayout(new GridLayoutManager(5, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myTabbedPanel.addTab("Configuration", null, panel1, null);
    // The test panel stacks the path row, the class panel, the method panel and a separator.
    // Hiding the class or method panel collapses its row, and hiding this whole panel is how the
    // XML scope removes every test field.
    myTestPanel = new JPanel();
    myTestPanel.setLayout(new GridLayoutManager(4, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myTestPanel.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
    panel1.add(myTestPanel, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null,
                                                null, 0, true));
    myDirectoryOrFileOrClassLabel = new JBLabel();
    myDirectoryOrFileOrClassLabel.setText("File:");
    myDirectoryOrFileOrClassLabel.setDisplayedMnemonic('F');
    myDirectoryOrFileOrClassLabel.setDisplayedMnemonicIndex(0);
    myTestPanel.add(myDirectoryOrFileOrClassLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST,
                                                                       GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED,
                                                                       GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myClassPanel = new JPanel();
    myClassPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myTestPanel.add(myClassPanel, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                      GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                      GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null,
                                                      null, null, 0, true));
    myClassLabel = new JBLabel();
    myClassLabel.setText("Class:");
    myClassLabel.setDisplayedMnemonic('C');
    myClassLabel.setDisplayedMnemonicIndex(0);
    myClassPanel.add(myClassLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                       GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null,
                                                       null));
    myClassField = new TextFieldWithBrowseButton();
    myClassPanel.add(myClassField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                                       GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW |
                                                       GridConstraints.SIZEPOLICY_WANT_GROW,
                                                       GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myMethodPanel = new JPanel();
    myMethodPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myTestPanel.add(myMethodPanel, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                       GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                       GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null,
                                                       null, null, 0, true));
    myMethodLabel = new JBLabel();
    myMethodLabel.setText("Method:");
    myMethodLabel.setDisplayedMnemonic('M');
    myMethodLabel.setDisplayedMnemonicIndex(0);
    myMethodPanel.add(myMethodLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                         GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null,
                                                         null));
    myMethodField = new TextFieldWithBrowseButton();
    myMethodPanel.add(myMethodField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                                         GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW |
                                                         GridConstraints.SIZEPOLICY_WANT_GROW,
                                                         GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myDirectoryOrFileField = new TextFieldWithBrowseButton();
    myTestPanel.add(myDirectoryOrFileField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                                                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW |
                                                                GridConstraints.SIZEPOLICY_WANT_GROW,
                                                                GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JSeparator separator1 = new JSeparator();
    myTestPanel.add(separator1, new GridConstraints(3, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                                    GridConstraints.SIZEPOLICY_FIXED,
                                                    GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW |
                                                    GridConstraints.SIZEPOLICY_WANT_GROW, null,
                                                    null, null));
    // The LabeledComponent is built empty and given its inner component by class name, so
    // getComponent later returns a TextFieldWithBrowseButton.
    myWorkingDirectoryField = new LabeledComponent();
    myWorkingDirectoryField.setComponentClass("com.intellij.openapi.ui.TextFieldWithBrowseButton");
    myWorkingDirectoryField.setLabelLocation("West");
    myWorkingDirectoryField.setText(ResourceBundle.getBundle("messages/PhpBundle").getString("custom.working.directory.label"));
    panel1.add(myWorkingDirectoryField, new GridConstraints(3, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                                            GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                            GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null,
                                                            null, null));
    myXMLFileTextField = new LabeledComponent();
    myXMLFileTextField.setComponentClass("com.intellij.openapi.ui.TextFieldWithBrowseButton");
    myXMLFileTextField.setLabelLocation("West");
    // The ampersand marks X as the label's mnemonic letter and is not shown in the label.
    myXMLFileTextField.setText("Use &XML configuration file");
    panel1.add(myXMLFileTextField, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                                       GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                       GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null,
                                                       null, null));
    myTestLabel = new JBLabel();
    myTestLabel.setText("Test:");
    panel1.add(myTestLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JPanel panel2 = new JPanel();
    panel2.setLayout(new GridLayoutManager(1, 6, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel1.add(panel2, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                           GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    // The radios fill columns 0 to 4 of a six-column row, and a growing spacer in column 5 keeps
    // them packed to the left.
    myDirectoryRadioButton = new JRadioButton();
    myDirectoryRadioButton.setText("All in Directory");
    myDirectoryRadioButton.setMnemonic('R');
    // The displayed mnemonic index points at the mnemonic letter inside the text. In "All in
    // Directory", index 9 is the "r" of "Directory", matching mnemonic R. The same pattern gives
    // "Class or Suite" index 1 ("l") and "Method" index 2 ("t").
    myDirectoryRadioButton.setDisplayedMnemonicIndex(9);
    panel2.add(myDirectoryRadioButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                           GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                           GridConstraints.SIZEPOLICY_FIXED, null, null,
                                                           null));
    myFileRadioButton = new JRadioButton();
    myFileRadioButton.setText("All in File");
    myFileRadioButton.setMnemonic('A');
    myFileRadioButton.setDisplayedMnemonicIndex(0);
    myFileRadioButton.setSelected(false);
    panel2.add(myFileRadioButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                      GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                      GridConstraints.SIZEPOLICY_FIXED, null, null,
                                                      null));
    myClassRadioButton = new JRadioButton();
    myClassRadioButton.setText("Class or Suite");
    myClassRadioButton.setMnemonic('L');
    myClassRadioButton.setDisplayedMnemonicIndex(1);
    panel2.add(myClassRadioButton, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                       GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                       GridConstraints.SIZEPOLICY_FIXED, null, null,
                                                       null));
    myMethodRadioButton = new JRadioButton();
    myMethodRadioButton.setEnabled(true);
    myMethodRadioButton.setText("Method");
    myMethodRadioButton.setMnemonic('T');
    myMethodRadioButton.setDisplayedMnemonicIndex(2);
    panel2.add(myMethodRadioButton, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                        GridConstraints.SIZEPOLICY_FIXED, null, null,
                                                        null));
    myXMLRadioButton = new JRadioButton();
    myXMLRadioButton.setText("XML file");
    panel2.add(myXMLRadioButton, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                     GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                     GridConstraints.SIZEPOLICY_FIXED, null, null,
                                                     null));
    final Spacer spacer1 = new Spacer();
    panel2.add(spacer1, new GridConstraints(0, 5, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                            GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                            null, null, null));
    final Spacer spacer2 = new Spacer();
    panel1.add(spacer2, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL,
                                            GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                            GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    // The Test Groups tab holds the include/exclude checkbox in row 0 and, below it, a scroll pane
    // that wraps the groups table and takes the remaining space.
    final JPanel panel3 = new JPanel();
    panel3.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myTabbedPanel.addTab("Test Groups", null, panel3, null);
    myGroupsCheckBox = new JCheckBox();
    myGroupsCheckBox.setToolTipText(ResourceBundle.getBundle("messages/PhpBundle").getString("php.unit.groups.tooltip"));
    myGroupsCheckBox.setText("Include/exclude groups");
    myGroupsCheckBox.setMnemonic('I');
    myGroupsCheckBox.setDisplayedMnemonicIndex(0);
    panel3.add(myGroupsCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                                     GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                     GridConstraints.SIZEPOLICY_FIXED, null, null,
                                                     null));
    myGroupsScrollPane = new JBScrollPane();
    panel3.add(myGroupsScrollPane, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                       GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW |
                                                       GridConstraints.SIZEPOLICY_WANT_GROW,
                                                       GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW |
                                                       GridConstraints.SIZEPOLICY_WANT_GROW, null,
                                                       null, null, 1));
    // The table is created after the scroll pane and becomes its viewport view. The constructor
    // later hands this table to PhpUnitGroupsChooser.
    myGroupsTableView = new TableView();
    myGroupsScrollPane.setViewportView(myGroupsTableView);
    final Spacer spacer3 = new Spacer();
    myMainPanel.add(spacer3, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL,
                                                 GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                 GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null,
                                                 null));
    // The extension panel starts empty with a GridBagLayout, in the top row of the root panel.
    myExtensionPanel = new JPanel();
    myExtensionPanel.setLayout(new GridBagLayout());
    myMainPanel.add(myExtensionPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                          GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                          GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                          null, null, null));
    // Linking each label to its field makes the label's mnemonic move focus to that field.
    myDirectoryOrFileOrClassLabel.setLabelFor(myDirectoryOrFileField);
    myClassLabel.setLabelFor(myClassField);
    myMethodLabel.setLabelFor(myMethodField);
    // The button group keeps the five scope radios mutually exclusive. None is selected here,
    // because "All in File" is explicitly set unselected and no other radio is set at all.
    final ButtonGroup buttonGroup;
    buttonGroup = new ButtonGroup();
    buttonGroup.add(myDirectoryRadioButton);
    buttonGroup.add(myFileRadioButton);
    buttonGroup.add(myClassRadioButton);
    buttonGroup.add(myMethodRadioButton);
    buttonGroup.add(myXMLRadioButton);
  }

  /**
   * @noinspection ALL
   */
  public JComponent getRootComponent() {
    // Returns the same root panel as getComponent.
    return myMainPanel;
  }
}
