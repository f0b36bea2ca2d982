/*
 * Edits a PHP project's settings in a tabbed Swing form: the interpreter, language level, include
 * path, runtime extensions and stubs path, analysis options and Composer config files. The
 * constructor builds the layout through setupUI, then wires the sub-forms, tables and listeners.
 * reset copies the stored values from the project's configuration services into the widgets,
 * isModified compares every widget against those services, and apply writes them back. The
 * extension tree is rebuilt from the runtime library roots, so check states are carried across
 * rebuilds as the name-to-boolean map of getExtensions and setExtensions.
 */
package com.jetbrains.php.config;

import com.google.common.collect.ImmutableMap;
import com.intellij.DynamicBundle;
import com.intellij.icons.AllIcons;
import com.intellij.ide.HelpTooltip;
import com.intellij.ide.util.TreeChooser;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.project.DumbAwareToggleAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComponentWithBrowseButton;
import com.intellij.openapi.ui.MessageDialogBuilder;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.TextBrowseFolderListener;
import com.intellij.openapi.ui.TextComponentAccessor;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.ListPopupStep;
import com.intellij.openapi.ui.popup.ListSeparator;
import com.intellij.openapi.ui.popup.PopupStep;
import com.intellij.openapi.ui.popup.util.BaseListPopupStep;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.util.text.Strings;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.IdeFocusManager;
import com.intellij.ui.AnActionButton;
import com.intellij.ui.AnActionButtonRunnable;
import com.intellij.ui.AnActionButtonUpdater;
import com.intellij.ui.CheckboxTree;
import com.intellij.ui.CheckboxTreeListener;
import com.intellij.ui.CheckedTreeNode;
import com.intellij.ui.ColoredTableCellRenderer;
import com.intellij.ui.ContextHelpLabel;
import com.intellij.ui.SimpleColoredComponent;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.TableUtil;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBTabbedPane;
import com.intellij.ui.table.TableView;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.TreeTraversal;
import com.intellij.util.ui.AbstractTableCellEditor;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.JBDimension;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.ListTableModel;
import com.intellij.util.ui.tree.TreeUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.composer.ComposerConfigurationDialog;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.config.include.path.PhpIncludePathsView;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersPhpInfoCacheImpl;
import com.jetbrains.php.config.library.PhpExtensionsDetectorKt;
import com.jetbrains.php.config.library.PhpIncludePathManager;
import com.jetbrains.php.config.library.PhpRuntimeLibraryRootsProvider;
import com.jetbrains.php.config.phpInfo.PhpInfo;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.lang.inspections.PhpThrownExceptionsAnalyzer;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.util.ConfigurableForm;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultRowSorter;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Widgets hold the edited values; project configuration changes only in apply, and reset discards
 * edits by reloading everything from configuration.
 */
public class PhpProjectConfigurableForm implements ConfigurableForm {
  private JPanel myMainPanel;
  private JBTabbedPane myTabbedPane;
  private JPanel myIncludePathPanel;
  private PhpIncludePathsView myIncludePathView;
  private PhpLanguageLevelComboBox myLanguageLevelComboBox;
  private JPanel myInterpreterPanel;
  private final CheckboxTree myExtensionTree;
  final CheckedTreeNode myExtensionTreeRoot;
  /**
   * Each row wraps one fully qualified exception class name; initClassesTable gives it a single
   * editable column.
   */
  private final TableView<Ref<String>> myUncheckedExceptionsTable = new TableView<>();
  private final TableView<PhpCustomFormatFunction> myCustomFormatFunctionsTable = new TableView<>();
  private ContextHelpLabel myLanguageLevelHelpLabel;
  private JPanel phpRuntimePanel;
  private JPanel phpAnalysisPanel;
  private JPanel myComposerConfigsPanel;
  private final PhpComposerFilesView myComposerFilesView;
  final PhpRuntimeTab phpRuntimeTab;
  private final PhpAnalysisTab phpAnalysisTab;

  private final PhpInterpreterConfigurationForm myInterpreterConfigurationForm;
  /**
   * Kept in a field so setCallTreeAnalysisDepthIndexWithoutEvent can detach it and add it back
   * around programmatic selection changes.
   */
  private ItemListener myCallTreeAnalysisDepthItemListener;

  /**
   * Sentinel popup entry meaning "import every remaining path"; it is a distinct String instance
   * recognised by identity through Strings.areSameInstance, so no real path string can be taken
   * for it.
   */
  private static final String IMPORT_ALL_ITEM = new String();

  /**
   * Used for the include path only when the tree-view registry flag is off; rows are mutable Ref
   * cells, so the column's setValue writes edits back in place.
   */
  private final TableView<Ref<String>> myIncludePathTable = new TableView<>();

  @NotNull
  final Project myProject;

  /**
   * Maps each known extension name to the category that lists it; names not found here fall into
   * OTHERS in buildExtensionTree.
   */
  private static final Map<String, PhpExtensionsManager.ExtensionCategory> EXTENSION_TO_CATEGORY;

  static {
    // ImmutableMap.Builder.build rejects duplicate keys, so each extension name must appear under
    // only one category or class initialisation fails.
    ImmutableMap.Builder<String, PhpExtensionsManager.ExtensionCategory> builder = ImmutableMap.builder();
    final PhpExtensionsHolder manager = PhpExtensionsManager.getHolderInstance();
    for (PhpExtensionsManager.ExtensionCategory eCategory : PhpExtensionsManager.ExtensionCategory.values()) {
      for (String extension : manager.getAllExtensionsNames(eCategory)) {
        builder.put(extension, eCategory);
      }
    }
    EXTENSION_TO_CATEGORY = builder.build();
  }

  public PhpProjectConfigurableForm(final @NotNull Project project, boolean restrictSizes, Disposable disposable) {
    // setupUI must run first: it creates the panels, combo box, tabbed pane and help label that
    // every later step of the constructor fills or configures.
    setupUI();

    myProject = project;

    PhpProjectWorkspaceConfiguration.State projectConfig = PhpProjectConfigurationFacade.getInstance(myProject).getProjectConfiguration();

    myInterpreterConfigurationForm = PhpInterpreterFormProvider.createForm(
      project,
      projectConfig);
    myInterpreterPanel.setLayout(new BorderLayout());
    myInterpreterPanel.add(myInterpreterConfigurationForm.getMainComponent(), BorderLayout.CENTER);

    // The flag defaults to true; apply and reset branch on the same flag, so they always talk to
    // whichever include-path editor was built here.
    if (Registry.is("php.include.paths.tree.view", true)) {
      myIncludePathView = new PhpIncludePathsView(project);
      myIncludePathPanel.add(myIncludePathView.getComponent());
    }
    else {
      ToolbarDecorator toolbar = initIncludePathTable();
      myIncludePathPanel.add(toolbar.createPanel(), BorderLayout.CENTER);
    }

    // The root is shown as a visible node; buildExtensionTree adds category nodes under it and
    // extension leaves under those, so the tree is three levels deep.
    myExtensionTreeRoot = new CheckedTreeNode("PHP Runtime");
    myExtensionTree = new CheckboxTree(new CheckboxTree.CheckboxTreeCellRenderer() {
        @Override
        public void customizeRenderer(javax.swing.JTree tree,
                                      Object value,
                                      boolean selected,
                                      boolean expanded,
                                      boolean leaf,
                                      int row,
                                      boolean hasFocus) {
          SimpleColoredComponent component = getTextRenderer();
          if (isNodeEnabled(value)) {
            component.append(value.toString(), SimpleTextAttributes.REGULAR_ATTRIBUTES);
          }
          else {
            component.append(value.toString(), SimpleTextAttributes.GRAY_ATTRIBUTES);
          }
        }

        // Non-leaf nodes are always enabled; a leaf counts as disabled only when its parent is a
        // DefaultMutableTreeNode whose user object equals "Core", and the renderer above then
        // draws it gray.
        public boolean isNodeEnabled(Object value) {
          return !((TreeNode)value).isLeaf() ||
                 !(((TreeNode)value).getParent() instanceof DefaultMutableTreeNode parent && "Core".equals(parent.getUserObject()));
        }
      },
      myExtensionTreeRoot);
    myExtensionTree.setRootVisible(true);
    myExtensionTree.setVisibleRowCount(10);

    phpRuntimeTab = new PhpRuntimeTab(myExtensionTree);
    phpRuntimePanel.add(phpRuntimeTab.panel);

    buildExtensionTree();
    TreeUtil.expand(myExtensionTree, 1);
    // Hidden at start; the checkbox listener below recomputes its visibility from the whole tree
    // on every check change.
    phpRuntimeTab.myExtensionsValidationLabel.setVisible(false);
    myExtensionTree.addCheckboxTreeListener(new CheckboxTreeListener() {
      @Override
      public void nodeStateChanged(final @NotNull CheckedTreeNode node) {
        // The warning is shown while any leaf directly under "Core" is unchecked.
        phpRuntimeTab.myExtensionsValidationLabel.setVisible(
          TreeUtil.treeNodeTraverser(myExtensionTreeRoot).traverse(TreeTraversal.POST_ORDER_DFS).filter(CheckedTreeNode.class)
            .filter(n -> n.isLeaf() && !n.isChecked() && "Core".equals(((DefaultMutableTreeNode)n.getParent()).getUserObject())).isNotEmpty());
      }
    });

    // Does nothing when no phpinfo is cached for the selected interpreter; otherwise
    // PhpExtensionsDetectorKt.detectAndApply receives this form and the button.
    phpRuntimeTab.mySyncExtensionsWithInterpreterButton.addActionListener(e -> {
      final String interpreter = myInterpreterConfigurationForm.getInterpreterName();
      PhpInfo phpInfo = PhpInterpretersPhpInfoCacheImpl.getInstance(project).getPhpInfo(interpreter);
      if (phpInfo != null) {
        PhpExtensionsDetectorKt.detectAndApply(project, this, phpInfo, phpRuntimeTab.mySyncExtensionsWithInterpreterButton);
      }
    });

    // Keeps the sync button enabled only while phpinfo data is cached for the newly selected
    // interpreter, so a click on it has data to work with.
    myInterpreterConfigurationForm.addInterpreterListener(e -> {
      final String interpreter = myInterpreterConfigurationForm.getInterpreterName();
      PhpInfo phpInfo = PhpInterpretersPhpInfoCacheImpl.getInstance(project).getPhpInfo(interpreter);
      phpRuntimeTab.mySyncExtensionsWithInterpreterButton.setEnabled(phpInfo != null);
    });

    final FileChooserDescriptor stubsDescriptor = FileChooserDescriptorFactory.createSingleFolderDescriptor()
      .withTitle(PhpBundle.message("PhpProjectConfigurable.select.default.stubs.path.title"))
      .withDescription(PhpBundle.message("PhpProjectConfigurable.select.default.stubs.path.description"));

    // Browse opens a single-folder chooser and writes the chosen path as the whole text of the
    // stubs field.
    phpRuntimeTab.myDefaultStubsPath.addActionListener(new ComponentWithBrowseButton.BrowseFolderActionListener<>(
      phpRuntimeTab.myDefaultStubsPath,
      project,
      stubsDescriptor,
      TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT));

    // Logs the tab shown at startup; the change listener below logs every later switch.
    logSelectedTab();
    myTabbedPane.addChangeListener(e -> {
      logSelectedTab();

      // Index 1 is the PHP Runtime tab, the second tab added in setupUI.
      if (myTabbedPane.getSelectedIndex() == 1 && phpRuntimeTab.myDefaultStubsPath.getText().isEmpty()) {
        // keep the default stubs path group collapsed while no path is set
        phpRuntimeTab.defaultStubsPathRow.setExpanded(false);
      }
    });

    // The class chooser for this table offers only classes that PhpThrownExceptionsAnalyzer
    // reports as exceptions, looked up in the project's PhpIndex.
    ToolbarDecorator toolbar = initClassesTable(myProject, myUncheckedExceptionsTable,
                                                phpClass -> PhpThrownExceptionsAnalyzer.isException(phpClass.getFQN(),
                                                                                                    PhpIndex.getInstance(myProject)));

    myUncheckedExceptionsTable.setShowGrid(false);
    // An empty table means no exception is treated as unchecked, which this placeholder text tells
    // the user.
    myUncheckedExceptionsTable.getEmptyText().setText(PhpBundle.message("all.exceptions.considered.checked"));

    phpAnalysisTab = new PhpAnalysisTab(toolbar.createPanel(),
                                        createCustomFormatFunctionPanel());
    phpAnalysisPanel.add(phpAnalysisTab.panel);

    final FileChooserDescriptor rootDescriptor = FileChooserDescriptorFactory.createSingleFolderDescriptor()
      .withTitle(PhpBundle.message("PhpProjectConfigurable.select.document.root.path.title"))
      .withDescription(PhpBundle.message("PhpProjectConfigurable.select.document.root.path.description"));

    // Unlike the stubs field, a relative path typed here is resolved against the project base
    // directory by doExpandPath before the chooser opens on it.
    phpAnalysisTab.myDocumentRootPath.addActionListener(new ComponentWithBrowseButton.BrowseFolderActionListener<>(
      phpAnalysisTab.myDocumentRootPath,
      project,
      rootDescriptor,
      TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT
    ) {
      @Override
      protected @NotNull String expandPath(@NotNull String path) {
        return doExpandPath(path, project);
      }
    });

    // Must run after phpAnalysisTab exists, since it sets the model of that tab's depth combo.
    initCallTreeAnalysisDepthCombo();

    myComposerFilesView = new PhpComposerFilesView(myProject, disposable);
    myComposerConfigsPanel.add(myComposerFilesView.getComponent());

    myLanguageLevelComboBox.setMinimumAndPreferredWidth(350);

    // Narrows the interpreter field and fixes the tabs' preferred height at 250 scaled units; the
    // width of -1 leaves the width to the layout.
    if (restrictSizes) {
      myInterpreterConfigurationForm.myInterpreterComboBox.setTextFieldPreferredWidth(38);
      myTabbedPane.setPreferredSize(new JBDimension(-1, 250));
    }

    JComponent mainComponent = getComponent();
    // Hiding the form ends any cell edit still open in the include-path table, so its text is not
    // left sitting in a live editor.
    final ComponentAdapter componentAdapter = new ComponentAdapter() {
      @Override
      public void componentHidden(ComponentEvent e) {
        TableUtil.stopEditing(myIncludePathTable);
      }
    };
    mainComponent.addComponentListener(componentAdapter);

    // When the owning Disposable is disposed, this listener is removed, the interpreter sub-form
    // is disposed and the language level label's tooltip is released.
    Disposer.register(disposable, () -> {
      mainComponent.removeComponentListener(componentAdapter);
    });

    Disposer.register(disposable, myInterpreterConfigurationForm);
    Disposer.register(disposable, () -> HelpTooltip.dispose(myLanguageLevelHelpLabel));
  }

  /**
   * Builds the one-column, headerless include-path table and its toolbar: add offers the selected
   * interpreter's include-path entries or a folder chooser, move up and down work only while
   * unsorted, and an extra toggle sorts rows by path.
   */
  private ToolbarDecorator initIncludePathTable() {
    myIncludePathTable.setModelAndUpdateColumns(new ListTableModel<>(
      new ColumnInfo<Ref<String>, String>("") {
        // One renderer instance is shared by all rows; each row is drawn as its 1-based number
        // followed by the quoted path.
        final TableCellRenderer myRenderer = new ColoredTableCellRenderer() {
          @Override
          protected void customizeCellRenderer(@NotNull JTable table, Object value, boolean selected, boolean hasFocus, int row, int column) {
            append(row + 1 + ". ");
            if (value instanceof @NlsSafe String) {
              String path = (String)value;
              boolean hasError;
              // Absolute paths are shown in error colour when the local file system has no such
              // file; relative paths only when empty or whitespace. For example "lib" renders
              // normally, while "  " renders as an error.
              if (FileUtil.isAbsolute(path)) {
                VirtualFile file = LocalFileSystem.getInstance().findFileByPath(path);
                hasError = file == null;
              }
              else {
                hasError = StringUtil.isEmptyOrSpaces(path);
              }
              append("\"" + path + "\"", hasError ? SimpleTextAttributes.ERROR_ATTRIBUTES : SimpleTextAttributes.REGULAR_ATTRIBUTES);
            }
          }
        };

        @Override
        public String valueOf(Ref<String> stringRef) {
          return stringRef.get();
        }

        @Override
        public boolean isCellEditable(Ref<String> s) {
          return true;
        }

        @Override
        public void setValue(Ref<String> stringRef, String value) {
          stringRef.set(value);
        }

        @Override
        public TableCellRenderer getRenderer(Ref<String> path) {
          return myRenderer;
        }

        @Override
        public TableCellEditor getEditor(Ref<String> ref) {
          // A new editor is created per edit request; its browse button expands a relative path
          // against the project base directory before the folder chooser opens.
          return new AbstractTableCellEditor() {
            final TextFieldWithBrowseButton myComponent = new TextFieldWithBrowseButton();

            {
              myComponent.addBrowseFolderListener(
                new TextBrowseFolderListener(FileChooserDescriptorFactory.createSingleFolderDescriptor(), myProject) {
                  @Override
                  protected @NotNull String expandPath(final @NotNull String path) {
                    return doExpandPath(path, PhpProjectConfigurableForm.this.myProject);
                  }
                });
            }

            @Override
            public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
              // The value is the plain path string, because the column's valueOf unwraps the Ref.
              myComponent.getChildComponent().setText((String)value);
              return myComponent;
            }

            @Override
            public Object getCellEditorValue() {
              // The column's setValue then stores this text back into the row's Ref.
              return getText(myComponent.getChildComponent());
            }

            @NlsSafe
            private static String getText(JTextField component) {
              return component.getText();
            }
          };
        }
      }));
    myIncludePathTable.setShowGrid(false);
    myIncludePathTable.setTableHeader(null);
    myIncludePathTable.getEmptyText().setText(PhpBundle.message("PhpProjectConfigurable.provide.include.path"));

    final ToolbarDecorator toolbar = ToolbarDecorator.createDecorator(myIncludePathTable, null);
    toolbar.setAddAction(new AnActionButtonRunnable() {
      @Override
      public void run(AnActionButton anActionButton) {
        // Three cases fall back to the plain folder chooser: no selected interpreter, no cached
        // phpinfo for it, or no absolute phpinfo include-path entry that the table lacks yet.
        final PhpInterpreter interpreter = findSelectedInterpreter();
        if (interpreter == null) {
          doSpecifyOther();
          return;
        }

        final PhpInfo phpInfo = PhpInterpretersPhpInfoCacheImpl.getInstance(myProject).getPhpInfo(interpreter.getName());
        if (phpInfo == null) {
          doSpecifyOther();
          return;
        }
        final List<String> cachedIncludePath = phpInfo.getIncludePath();
        final List<String> alreadyAddedPaths = ContainerUtil.map(
          myIncludePathTable.getItems(),
          stringRef -> stringRef.get()
        );
        // Relative phpinfo entries are dropped, and entries already in the table are skipped by
        // exact string equality.
        final List<String> notAddedIncludePath =
          ContainerUtil.filter(cachedIncludePath, path -> !alreadyAddedPaths.contains(path) && FileUtil.isAbsolute(path));
        if (notAddedIncludePath.size() == 0) {
          doSpecifyOther();
          return;
        }
        // Popup layout: index 0 is null, shown as "specify other"; with two or more candidates
        // index 1 is the import-all sentinel, followed by the paths. Example: candidates [a, b]
        // give [null, ALL, a, b], while a single candidate [a] gives [null, a].
        final ArrayList<String> popupList = new ArrayList<>(notAddedIncludePath);
        popupList.add(0, null);
        if (notAddedIncludePath.size() > 1) {
          popupList.add(1, IMPORT_ALL_ITEM);
        }
        final ListPopupStep phpHomeSteps = new BaseListPopupStep<String>(null, popupList) {
          @Override
          public @NotNull String getTextFor(@NlsSafe final String value) {
            if (value == null) {
              return PhpBundle.message("PhpProjectConfigurable.specify.other");
            }
            if (Strings.areSameInstance(value, IMPORT_ALL_ITEM)) {
              return PhpBundle.message("PhpProjectConfigurable.all");
            }
            return "\"" + value + "\"";
          }

          @Override
          public PopupStep<?> onChosen(final String selectedValue, boolean finalChoice) {
            // Deferred with invokeLater, so the chooser dialog or the new table rows are handled
            // after onChosen has returned FINAL_CHOICE to the popup.
            SwingUtilities.invokeLater(() -> {
              if (selectedValue == null) {
                doSpecifyOther();
              }
              else if (Strings.areSameInstance(selectedValue, IMPORT_ALL_ITEM)) {
                addPathToIncludePathTable(notAddedIncludePath);
              }
              else {
                addPathToIncludePathTable(selectedValue);
              }
            });

            return FINAL_CHOICE;
          }

          @Override
          public ListSeparator getSeparatorAbove(String value) {
            // The separator naming the interpreter always sits above index 1, which holds either
            // the import-all item or the single candidate path.
            if (popupList.indexOf(value) == 1) {
              return new ListSeparator(PhpBundle.message("PhpProjectConfigurable.0.interpreter.include.path", interpreter.getName()));
            }
            return super.getSeparatorAbove(value);
          }
        };

        JBPopupFactory.getInstance().createListPopup(phpHomeSteps).show(anActionButton.getPreferredPopupPoint());
      }
    });
    // Row moves are allowed only while no sort key is active, because with a sorter the view order
    // can differ from the model order that moving rows changes.
    AnActionButtonUpdater moveUpDownUpdater = e -> {
      RowSorter<? extends TableModel> sorter = myIncludePathTable.getRowSorter();
      if (sorter == null) {
        return true;
      }
      List<? extends RowSorter.SortKey> keys = sorter.getSortKeys();
      if (keys == null) {
        return true;
      }
      for (RowSorter.SortKey key : keys) {
        if (key.getSortOrder() != SortOrder.UNSORTED) {
          return false;
        }
      }
      return true;
    };
    toolbar.setMoveUpActionUpdater(moveUpDownUpdater);
    toolbar.setMoveDownActionUpdater(moveUpDownUpdater);
    // Toggle that sorts the table view ascending by the path column or returns it to model order;
    // its own state lives in isSorted.
    toolbar.addExtraAction(new DumbAwareToggleAction("", null, AllIcons.ObjectBrowser.Sorted) {
      private boolean isSorted = false;

      @Override
      public @NotNull ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.EDT;
      }

      @Override
      public void update(@NotNull AnActionEvent e) {
        super.update(e);
        // Sorting fewer than two rows changes nothing, so the toggle is disabled below two rows.
        e.getPresentation().setEnabled(myIncludePathTable.getRowCount() > 1);
      }

      @Override
      public boolean isSelected(@NotNull AnActionEvent e) {
        return isSorted;
      }

      @Override
      public void setSelected(@NotNull AnActionEvent e, boolean state) {
        isSorted = state;
        Ref<String> selectedObject = myIncludePathTable.getSelectedObject();
        // The open edit is ended before a sorter is installed and applied, so no editor stays
        // attached to a row that moves.
        myIncludePathTable.stopEditing();
        // The cast below expects the sorter installed by this call to be a DefaultRowSorter.
        myIncludePathTable.setAutoCreateRowSorter(true);

        DefaultRowSorter<?, ?> sorter = (DefaultRowSorter<?, ?>)myIncludePathTable.getRowSorter();
        List<RowSorter.SortKey> list = new ArrayList<>();
        // The table has only column 0; UNSORTED restores model order when the toggle is turned
        // off.
        list.add(new RowSorter.SortKey(0, isSorted ? SortOrder.ASCENDING : SortOrder.UNSORTED));
        sorter.setSortKeys(list);
        sorter.sort();
        // Selection is restored by object because its row index may change after sorting; a Ref
        // holding null is not reselected.
        if (selectedObject != null && !selectedObject.isNull()) {
          myIncludePathTable.setSelection(Collections.singleton(selectedObject));
        }
      }
    });
    return toolbar;
  }

  /**
   * The tab's index picks the enum constant at the same position in
   * PhpProjectConfigurableFormCollector.Tabs; indexes at or past the enum's length are not logged.
   */
  private void logSelectedTab() {
    PhpProjectConfigurableFormCollector.Tabs[] values = PhpProjectConfigurableFormCollector.Tabs.values();
    int selectedIndex = myTabbedPane.getSelectedIndex();
    if (selectedIndex < values.length) {
      PhpProjectConfigurableFormCollector.logSelectedTab(values[selectedIndex]);
    }
  }

  /**
   * Looks a tab up by exact title; when no title matches, the selection stays as it was.
   */
  public void openTab(@NotNull @Nls String tabName) {
    int n = myTabbedPane.getTabCount();
    for (int i = 0; i < n; ++i) {
      if (tabName.equals(myTabbedPane.getTitleAt(i))) {
        myTabbedPane.setSelectedIndex(i);
        return;
      }
    }
  }

  /**
   * Sets up a headerless one-column table of class names and returns a toolbar without up and down
   * actions. In the default project add inserts a "\\" row opened for editing; otherwise add opens
   * a class chooser that hides classes already listed and those rejected by classFilter, then
   * appends the chosen class's FQN.
   */
  public static @NotNull ToolbarDecorator initClassesTable(
    @NotNull Project project,
    @NotNull TableView<Ref<String>> table,
    @NotNull TreeChooser.Filter<? super PhpClass> classFilter
  ) {
    table.setModelAndUpdateColumns(new ListTableModel<>(
      new ColumnInfo<Ref<String>, String>("") {
        final TableCellRenderer myRenderer = new ColoredTableCellRenderer() {
          @Override
          protected void customizeCellRenderer(@NotNull JTable table, Object value, boolean selected, boolean hasFocus, int row, int column) {
            if (value instanceof String) {
              append((String)value);
            }
          }
        };

        @Override
        public String valueOf(Ref<String> stringRef) {
          return stringRef.get();
        }

        @Override
        public boolean isCellEditable(Ref<String> s) {
          return true;
        }

        @Override
        public void setValue(Ref<String> stringRef, String s) {
          stringRef.set(s);
        }

        @Override
        public TableCellRenderer getRenderer(Ref<String> s) {
          return myRenderer;
        }
      }));
    table.setTableHeader(null);

    ToolbarDecorator tableToolbarDecorator = ToolbarDecorator.createDecorator(table, null).disableUpDownActions();
    if (project.isDefault()) {
      tableToolbarDecorator.setAddAction(button -> addToTable("\\", table));
    }
    else {
      tableToolbarDecorator.setAddAction(button -> {
        // The set of listed FQNs is captured when add is pressed, so every class in the table at
        // that moment is hidden from the chooser.
        final Set<String> classFqns = getClassFqns(table);
        final TreeChooser.Filter<PhpClass> filter = phpClass -> !classFqns.contains(phpClass.getFQN())
                                                                && classFilter.isAccepted(phpClass);
        PhpTreeClassChooserDialog chooser = new PhpTreeClassChooserDialog(PhpBundle.message("choose.class"), project, filter);
        if (chooser.showAndGet()) {
          addToTable(chooser.getSelected().getFQN(), table);
        }
      }).setAddActionName(PhpBundle.message("add.class")).setAddIcon(AllIcons.General.Add);
    }
    return tableToolbarDecorator;
  }

  /**
   * Builds the custom format function table and its toolbar. Rows are PhpCustomFormatFunction
   * objects rendered as namespace, optional class, function name and a bold index suffix, with a
   * method or function icon; add and edit both go through PhpCustomFormatFunctionsChooserDialog.
   */
  private JPanel createCustomFormatFunctionPanel() {
    myCustomFormatFunctionsTable.setShowGrid(false);
    myCustomFormatFunctionsTable.setTableHeader(null);
    myCustomFormatFunctionsTable.setIntercellSpacing(JBUI.emptySize());
    myCustomFormatFunctionsTable.setModelAndUpdateColumns(new ListTableModel<>(
      new ColumnInfo<PhpCustomFormatFunction, PhpCustomFormatFunction>("") {
        final TableCellRenderer myRenderer = new ColoredTableCellRenderer() {
          @Override
          protected void customizeCellRenderer(@NotNull JTable table,
                                               Object value,
                                               boolean selected,
                                               boolean hasFocus,
                                               int row,
                                               int column) {
            if (value instanceof PhpCustomFormatFunction formatFunction) {
              append(formatFunction.getNamespaceName());
              if (formatFunction.getClassName() != null) {
                append(PhpBundle.message("02", formatFunction.getClassName()));
              }
              append(formatFunction.getFunctionName());
              // An index of 0 or less adds no suffix; an index of 2 appends ":2" in bold.
              if (formatFunction.getFormatParameterIndex() > 0) {
                append(":" + formatFunction.getFormatParameterIndex(), SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES);
              }
              setIcon(formatFunction.isMethod() ? PhpIcons.METHOD : PhpIcons.FUNCTION);
            }
          }
        };

        @Override
        public @NotNull PhpCustomFormatFunction valueOf(PhpCustomFormatFunction object) {
          return object;
        }

        @Override
        public @NotNull TableCellRenderer getRenderer(PhpCustomFormatFunction item) {
          return myRenderer;
        }
      }));

    return ToolbarDecorator.createDecorator(myCustomFormatFunctionsTable, null)
      .disableUpDownActions()
      .setAddActionName(PhpBundle.message("add.custom.format.function"))
      .setAddAction(button -> {
        PhpCustomFormatFunctionsChooserDialog dialog = new PhpCustomFormatFunctionsChooserDialog(myProject, PhpBundle.message(
          "add.custom.format.function1"));
        if (dialog.showAndGet()) {
          PhpCustomFormatFunction function = dialog.getSelected();
          // The dialog's result is checked for null; only a non-null function is appended and
          // selected as the new last row.
          if (function != null) {
            ListTableModel<PhpCustomFormatFunction> tableModel = myCustomFormatFunctionsTable.getListTableModel();
            tableModel.addRow(function);
            myCustomFormatFunctionsTable.setRowSelectionInterval(tableModel.getRowCount() - 1, tableModel.getRowCount() - 1);
          }
        }
      }).setEditAction(button -> {
        PhpCustomFormatFunction existingItem = myCustomFormatFunctionsTable.getSelectedObject();
        int selectedRow = myCustomFormatFunctionsTable.getSelectedRow();
        PhpCustomFormatFunctionsChooserDialog dialog = new PhpCustomFormatFunctionsChooserDialog(myProject,
                                                                                                 PhpBundle.message("edit.custom.format.function"),
                                                                                                 existingItem);
        if (dialog.showAndGet()) {
          // Replaces the selected row in place: the new item is appended, swapped with the
          // selected row, and the old item, now last, is removed. Example: rows [A, B, C] with B
          // selected and result B2 become [A, B, C, B2], then [A, B2, C, B], then [A, B2, C].
          ListTableModel<PhpCustomFormatFunction> tableModel = myCustomFormatFunctionsTable.getListTableModel();
          tableModel.addRow(dialog.getSelected());
          int lastRow = tableModel.getRowCount() - 1;
          tableModel.exchangeRows(selectedRow, lastRow);
          tableModel.removeRow(lastRow);
          myCustomFormatFunctionsTable.setRowSelectionInterval(selectedRow, selectedRow);
        }
      })
      .createPanel();
  }

  /**
   * Absolute paths pass through unchanged, as does every path when the project has no base
   * directory; otherwise the path is appended to the base directory and canonicalised. Example:
   * base "/work/app" and "lib/../src" give "/work/app/src".
   */
  static @NotNull @NlsSafe String doExpandPath(@NotNull String path, @NotNull Project project) {
    if (FileUtil.isAbsolute(path)) return path;

    final VirtualFile baseDir = project.getBaseDir();
    if (baseDir == null) return path;

    return FileUtil.toCanonicalPath(baseDir.getPath() + "/" + path);
  }

  /**
   * While Composer synchronises the language level the combo box is disabled and the help label
   * explaining why is shown; with sync off the combo is enabled and the label hidden.
   */
  final void validate() {
    boolean synchronize = ComposerDataService.getInstance(myProject).syncLanguageLevel();
    myLanguageLevelComboBox.setEnabled(!(synchronize));
    myLanguageLevelHelpLabel.setVisible(synchronize);
  }

  /**
   * Rebuilds every category and extension node from scratch, which drops all check states; callers
   * that need to keep them read them with getExtensions first and restore them with setExtensions.
   */
  private void buildExtensionTree() {
    myExtensionTreeRoot.removeAllChildren();

    // The LinkedHashMap keeps categories in enum declaration order, which becomes their order in
    // the tree.
    Map<PhpExtensionsManager.ExtensionCategory, CheckedTreeNode> categoryToNode = new LinkedHashMap<>();
    Arrays.stream(PhpExtensionsManager.ExtensionCategory.values())
      .forEach(ext -> categoryToNode.put(ext, new CheckedTreeNode(ext.getName())));

    Set<VirtualFile> extensions = PhpRuntimeLibraryRootsProvider.getLibraryRootsBeforeFiltering(myProject);
    // Roots are sorted by file name ignoring case, so the leaves inside each category appear
    // alphabetically.
    for (VirtualFile file : ContainerUtil.sorted(extensions, Comparator.comparing(VirtualFile::getName, String::compareToIgnoreCase))) {
      final String extensionName = file.getName();
      PhpExtensionsManager.ExtensionCategory category =
        EXTENSION_TO_CATEGORY.getOrDefault(extensionName, PhpExtensionsManager.ExtensionCategory.OTHERS);

      categoryToNode.get(category).add(new CheckedTreeNode(extensionName));
    }

    // A category that received no extension is still a leaf and is left out of the tree, so only
    // populated categories appear.
    categoryToNode.values().forEach(node -> {
      if (!node.isLeaf()) {
        myExtensionTreeRoot.add(node);
      }
    });

    ((DefaultTreeModel)myExtensionTree.getModel()).reload();
  }

  /**
   * Fills the depth combo with 0 to 3, so each value equals its index, and creates the listener
   * that asks for confirmation before the depth is raised;
   * setCallTreeAnalysisDepthIndexWithoutEvent attaches it in its finally block.
   */
  private void initCallTreeAnalysisDepthCombo() {
    Integer[] items = IntStream.rangeClosed(0, 3)
      .boxed().toArray(Integer[]::new);
    phpAnalysisTab.myCallTreeAnalysisDepth.setModel(new DefaultComboBoxModel<>(items));
    myCallTreeAnalysisDepthItemListener = new ItemListener() {
      private int prev;

      @Override
      public void itemStateChanged(ItemEvent event) {
        // Swing fires DESELECTED for the old item before SELECTED for the new one, so prev holds
        // the value being left by the time the selection event arrives.
        int item = (int)event.getItem();
        if (event.getStateChange() == ItemEvent.DESELECTED) {
          prev = item;
        }
        else if (event.getStateChange() == ItemEvent.SELECTED &&
                 item > prev &&
                 item > 1 &&
                 !MessageDialogBuilder.okCancel(PhpBundle.message("phpdoc.code.style.throws.analysis.depth.performance.note.title"),
                                                PhpBundle.message("phpdoc.code.style.throws.analysis.depth.performance.note.message"))
                   .yesText(PhpBundle.message("proceed"))
                   .icon(Messages.getWarningIcon())
                   .ask(myProject)) {
          // A cancel restores the previous value without firing this listener again. Example:
          // moving from 1 to 3 records prev = 1, asks because 3 is above both 1 and prev, and a
          // cancel puts index 1 back; moving from 3 to 2 or from 0 to 1 asks nothing.
          setCallTreeAnalysisDepthIndexWithoutEvent(prev);
        }
      }
    };
  }

  @Override
  public @NotNull JComponent getComponent() {
    return myMainPanel;
  }

  public @Nullable String getInterpreterName() {
    return myInterpreterConfigurationForm.getInterpreterName();
  }

  public @NotNull PhpLanguageLevel getLanguageLevel() {
    return myLanguageLevelComboBox.getLanguageLevel();
  }

  /**
   * Reads the table model even when the tree view edits the include path; apply uses this only in
   * table mode.
   */
  public @NotNull List<String> getIncludePath() {
    //noinspection UnnecessaryLocalVariable
    List<String> result = PhpDebugUtil.unwrap(myIncludePathTable.getListTableModel().getItems());
    return result;
  }

  public @NotNull String getDefaultStubsPath() {
    return phpRuntimeTab.myDefaultStubsPath.getText();
  }

  public @NotNull String getDocumentRootPath() {
    return phpAnalysisTab.myDocumentRootPath.getText();
  }

  private @Nullable PhpInterpreter findSelectedInterpreter() {
    return myInterpreterConfigurationForm.findSelectedInterpreter();
  }

  /**
   * Opens a folder chooser; on cancel an empty row is still added and, like any new row, opened in
   * the cell editor so a path can be typed.
   */
  private void doSpecifyOther() {
    VirtualFile dir = FileChooser.chooseFile(
      FileChooserDescriptorFactory.createSingleFolderDescriptor(), myProject, null);
    if (dir == null) {
      addPathToIncludePathTable("");
    }
    else {
      addPathToIncludePathTable(dir.getPresentableUrl());
    }
  }

  private void addPathToIncludePathTable(final @NotNull String path) {
    addPathToIncludePathTable(Collections.singletonList(path));
  }

  private void addPathToIncludePathTable(final @NotNull List<String> paths) {
    addToTable(paths, myIncludePathTable);
  }

  private static void addToTable(@NotNull String path, @NotNull TableView<Ref<String>> table) {
    addToTable(Collections.singletonList(path), table);
  }

  /**
   * Appends the given paths, opens the editor on the last new row, selects all new rows and
   * scrolls to the editor. Example: with 2 rows and 3 added paths, index is 4 and rows 2 to 4 are
   * selected. When the row count does not change, as with an empty list, it returns at once.
   */
  private static void addToTable(@NotNull List<String> paths, @NotNull TableView<Ref<String>> table) {
    final ListTableModel<Ref<String>> model = table.getListTableModel();
    // Editing is stopped before rows are added, so an open editor's value is committed to its own
    // row first.
    TableUtil.stopEditing(table);

    int rowCount = table.getRowCount();
    model.addRows(PhpDebugUtil.wrap(paths));
    if (rowCount == table.getRowCount()) {
      return;
    }
    int index = model.getRowCount() - 1;
    table.editCellAt(index, 0);
    table.setRowSelectionInterval(index - paths.size() + 1, index);
    table.setColumnSelectionInterval(0, 0);

    table.getParent().repaint();

    final Component editor = table.getEditorComponent();
    if (editor != null) {
      final Rectangle cellRect = editor.getBounds();
      table.scrollRectToVisible(cellRect);
      // Focus moves to the cell editor only after pending focus requests settle.
      IdeFocusManager.getGlobalInstance().doWhenFocusSettlesDown(() -> IdeFocusManager.getGlobalInstance().requestFocus(editor, true));
    }
  }


  /**
   * Compares each widget with its stored value and returns true at the first difference; the order
   * of checks decides only which one runs first, not the result.
   */
  @Override
  public boolean isModified() {

    if (myInterpreterConfigurationForm.isModified()) return true;

    final PhpRuntimeConfiguration runtimeConfiguration = PhpRuntimeConfiguration.getInstance(myProject);

    // Both maps go through the same getExtensionsWithoutDefault filter, so entries that filter
    // drops never count as a change.
    if (!PhpRuntimeConfiguration.getExtensionsWithoutDefault(getExtensions())
      .equals(PhpRuntimeConfiguration.getExtensionsWithoutDefault(runtimeConfiguration.getExtensions()))) {
      return true;
    }

    if (!getDefaultStubsPath().equals(runtimeConfiguration.getDefaultStubsPath())) {
      return true;
    }

    if (!getDocumentRootPath().equals(runtimeConfiguration.getDocumentRootPath())) {
      return true;
    }

    PhpProjectConfigurationFacade configuration = PhpProjectConfigurationFacade.getInstance(myProject);
    if (myLanguageLevelComboBox.getSelectedItem() != configuration.getLanguageLevel()) return true;

    // This reads the same flag as the constructor with the same default of true, so the tree view
    // has been created whenever this branch reads it.
    if (Registry.is("php.include.paths.tree.view", true)) {
      if (myIncludePathView.isModified()) return true;
    }
    else {
      final PhpIncludePathManager includePathConfiguration = PhpIncludePathManager.getInstance(myProject);
      // Lists are compared element by element, so reordering the include path counts as a
      // modification.
      if (!PhpDebugUtil.unwrap(myIncludePathTable.getListTableModel().getItems())
        .equals(includePathConfiguration.getIncludePath())) {
        return true;
      }
    }

    final PhpAnalysisConfiguration phpDocTypeConfiguration = PhpAnalysisConfiguration.getInstance(myProject);
    if (phpDocTypeConfiguration.getCallTreeAnalysisDepth() != getCallTreeAnalysisDepth()) return true;
    // Unchecked exceptions are compared as sets, so table order and duplicate rows never count as
    // changes.
    if (!getUncheckedExceptions().equals(phpDocTypeConfiguration.getUncheckedExceptions())) return true;
    if (getSkipConstantParams() != phpDocTypeConfiguration.getSkipConstantParams()) return true;
    if (!getCustomFormatFunctions().equals(PhpCustomFormatFunctionsConfiguration.getInstance(myProject).getFunctions())) {
      return true;
    }

    if (myComposerFilesView.isModified()) return true;

    return false;
  }

  /**
   * Writes every widget to configuration. When the stubs path field differs from the stored one,
   * the path is stored first and the tree rebuilt, with check states saved before and restored
   * after so the rebuild does not lose them; the extensions written below then come from the
   * rebuilt tree.
   */
  @Override
  public void apply() {
    myInterpreterConfigurationForm.apply();
    PhpProjectConfigurationFacade configuration = PhpProjectConfigurationFacade.getInstance(myProject);
    configuration.setLanguageLevel(getLanguageLevel());
    final PhpRuntimeConfiguration withoutNone = PhpRuntimeConfiguration.getInstance(myProject);

    if (!getDefaultStubsPath().equals(withoutNone.getDefaultStubsPath())) {
      Map<String, Boolean> extensions = getExtensions();
      withoutNone.setDefaultStubsPath(getDefaultStubsPath());
      buildExtensionTree();
      // Leaves whose names the saved map lacks end up checked, because setExtensions defaults
      // missing names to true.
      setExtensions(extensions);
    }

    withoutNone.setExtensions(getExtensions());
    withoutNone.setDefaultStubsPath(getDefaultStubsPath());
    withoutNone.setDocumentRootPath(getDocumentRootPath());

    if (Registry.is("php.include.paths.tree.view", true)) {
      myIncludePathView.apply();
    }
    else {
      PhpIncludePathManager.getInstance(myProject).setIncludePath(getIncludePath());
    }

    final PhpAnalysisConfiguration phpDocTypeConfiguration = PhpAnalysisConfiguration.getInstance(myProject);

    phpDocTypeConfiguration.setCallTreeAnalysisDepth(getCallTreeAnalysisDepth());
    phpDocTypeConfiguration.setUncheckedExceptions(getUncheckedExceptions());
    phpDocTypeConfiguration.setSkipConstantParams(getSkipConstantParams());

    final PhpCustomFormatFunctionsConfiguration formatFunctionsConfiguration = PhpCustomFormatFunctionsConfiguration.getInstance(myProject);
    formatFunctionsConfiguration.setCustomFormatFunctions(getCustomFormatFunctions());

    myComposerFilesView.apply();
  }

  private @NotNull List<PhpCustomFormatFunction> getCustomFormatFunctions() {
    return myCustomFormatFunctionsTable.getListTableModel().getItems();
  }

  /**
   * Collects the check state of every leaf by name; category nodes are skipped since they have
   * children. If two leaves share a name, the one visited last in post-order wins.
   */
  public @NotNull Map<String, Boolean> getExtensions() {
    Map<String, Boolean> result = new HashMap<>();

    TreeUtil.treeNodeTraverser(myExtensionTreeRoot)
      .traverse(TreeTraversal.POST_ORDER_DFS)
      .processEach(node -> {
        CheckedTreeNode checkedNode = (CheckedTreeNode)node;
        if (checkedNode.isLeaf()) {
          result.put((String)checkedNode.getUserObject(), checkedNode.isChecked());
        }
        return true;
      });

    return result;
  }

  public int getCallTreeAnalysisDepth() {
    // Unboxes the selected Integer; with items 0 to 3 the value equals the selected index.
    return (int)phpAnalysisTab.myCallTreeAnalysisDepth.getSelectedItem();
  }

  public boolean getSkipConstantParams() {
    return phpAnalysisTab.mySkipConstantParams.isSelected();
  }

  public @NotNull Set<String> getUncheckedExceptions() {
    return getClassFqns(myUncheckedExceptionsTable);
  }

  /**
   * Returns the rows' strings as a set, so duplicates collapse and order is lost.
   */
  private static @NotNull Set<String> getClassFqns(@NotNull TableView<Ref<String>> table) {
    return StreamEx.of(table.getListTableModel().getItems()).map(Ref::get).toSet();
  }

  /**
   * Loads every widget from configuration. The extension tree is rebuilt only when the stubs field
   * differs from the stored path, a check that must run before the field is overwritten below; the
   * stored check states are applied after any rebuild.
   */
  @Override
  public void reset() {
    myInterpreterConfigurationForm.reset();
    PhpProjectConfigurationFacade configuration = PhpProjectConfigurationFacade.getInstance(myProject);
    myLanguageLevelComboBox.setLanguageLevel(configuration.getLanguageLevel());
    final PhpRuntimeConfiguration withoutNone = PhpRuntimeConfiguration.getInstance(myProject);

    if (!getDefaultStubsPath().equals(withoutNone.getDefaultStubsPath())) {
      buildExtensionTree();
    }

    setExtensions(withoutNone.getExtensions());
    phpRuntimeTab.myDefaultStubsPath.setText(withoutNone.getDefaultStubsPath());
    phpAnalysisTab.myDocumentRootPath.setText(withoutNone.getDocumentRootPath());

    if (Registry.is("php.include.paths.tree.view", true)) {
      myIncludePathView.reset();
    }
    else {
      List<String> includePath = PhpIncludePathManager.getInstance(myProject).getIncludePath();
      final List<Ref<String>> paths = PhpDebugUtil.wrap(includePath);
      myIncludePathTable.getListTableModel().setItems(paths.isEmpty() ? new ArrayList<>() : paths);
    }

    final PhpAnalysisConfiguration phpDocTypeConfiguration = PhpAnalysisConfiguration.getInstance(myProject);

    // Clamps the stored depth to 3 so it is a valid index into the 0 to 3 combo; going through the
    // no-event setter means loading a depth never shows the warning.
    setCallTreeAnalysisDepthIndexWithoutEvent(Integer.min(phpDocTypeConfiguration.getCallTreeAnalysisDepth(), 3));
    setSkipConstantParams(phpDocTypeConfiguration.getSkipConstantParams());

    myUncheckedExceptionsTable.getListTableModel().setItems(new ArrayList<>(PhpDebugUtil.wrap(
      phpDocTypeConfiguration.getUncheckedExceptions())));

    final List<PhpCustomFormatFunction> items = new ArrayList<>(PhpCustomFormatFunctionsConfiguration.getInstance(myProject).getFunctions());
    myCustomFormatFunctionsTable.getListTableModel().setItems(items);
    // The custom format function group starts expanded only when at least one function is
    // configured.
    phpAnalysisTab.customFormatFunctionsRow.setExpanded(!items.isEmpty());

    myComposerFilesView.reset();
  }

  /**
   * Sets every leaf's check state from the map by name; a leaf whose name the map lacks is
   * checked.
   */
  public void setExtensions(@NotNull Map<String, Boolean> extensions) {
    TreeUtil.treeNodeTraverser(myExtensionTreeRoot)
      .traverse(TreeTraversal.POST_ORDER_DFS)
      .processEach(node -> {
        CheckedTreeNode checkedNode = (CheckedTreeNode)node;
        if (checkedNode.isLeaf()) {
          myExtensionTree.setNodeState(checkedNode, extensions.getOrDefault((String)checkedNode.getUserObject(), true));
        }
        return true;
      });
  }

  /**
   * Detaching the listener keeps the confirmation dialog away from programmatic changes; the
   * finally block reattaches it even when setSelectedIndex throws, as it does for an index outside
   * -1 to size minus one.
   */
  private void setCallTreeAnalysisDepthIndexWithoutEvent(int index) {
    try {
      phpAnalysisTab.myCallTreeAnalysisDepth.removeItemListener(myCallTreeAnalysisDepthItemListener);
      phpAnalysisTab.myCallTreeAnalysisDepth.setSelectedIndex(index);
    }
    finally {
      phpAnalysisTab.myCallTreeAnalysisDepth.addItemListener(myCallTreeAnalysisDepthItemListener);
    }
  }

  private void setSkipConstantParams(boolean skipConstantParams) {
    phpAnalysisTab.mySkipConstantParams.setSelected(skipConstantParams);
  }

  /**
   * Must run before setupUI configures the help label. Its link opens the Composer dialog and, on
   * OK, calls validate so the combo box and label follow the new sync setting.
   */
  private void createUIComponents() {
    String title = PhpBundle.message("action.detect.settings.sync.turned.on.title");
    String description = PhpBundle.message("action.detect.settings.sync.turned.on");
    String link = PhpBundle.message("actions.detect.common.setting.from.composer.show.settings");
    myLanguageLevelHelpLabel = ContextHelpLabel.createWithLink(
      title,
      description,
      link,
      () -> {
        ComposerDataService service = ComposerDataService.getInstance(myProject);
        ComposerConfigurationDialog dialog = new ComposerConfigurationDialog(myProject, service, true, false);
        if (dialog.showAndGet()) validate();
      }
    );
  }

  /**
   * Selects the runtime tab, optionally expands the stubs group, and selects every leaf whose name
   * equals extensionName; category nodes never match, since only leaves are compared.
   */
  public void openPhpRuntimeTab(boolean openDefaultStubsPanel, @Nullable String extensionName) {
    // Index 1 is the PHP Runtime tab; this depends on the order the tabs are added in
    // setupUI.
    myTabbedPane.setSelectedIndex(1);
    if (openDefaultStubsPanel) {
      phpRuntimeTab.defaultStubsPathRow.setExpanded(true);
    }
    if (extensionName != null) {
      TreeUtil.treeNodeTraverser(myExtensionTreeRoot)
        .traverse(TreeTraversal.POST_ORDER_DFS)
        .processEach(node -> {
          CheckedTreeNode checkedNode = (CheckedTreeNode)node;
          if (checkedNode.isLeaf() && extensionName.equals(checkedNode.getUserObject())) {
            final TreePath path = TreeUtil.getPath(myExtensionTreeRoot, checkedNode);
            TreeUtil.selectPath(myExtensionTree, path);
          }
          return true;
        });
    }
  }

  /**
   * Returns the shared immutable map built in the static initialiser, so callers cannot change it.
   */
  public static @NotNull Map<String, PhpExtensionsManager.ExtensionCategory> getExtensionToCategory() {
    return EXTENSION_TO_CATEGORY;
  }

  // Builds the form layout: language level row, interpreter panel and the settings tabs
  private void setupUI() {
    // createUIComponents runs first because the help label it builds is placed in this layout
    // further down.
    createUIComponents();
    JPanel mainPanel = new JPanel();
    myMainPanel = mainPanel;
    mainPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    mainPanel.putClientProperty("BorderFactoryClass", "");
    JPanel headerPanel = new JPanel();
    headerPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    headerPanel.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
    mainPanel.add(headerPanel, new GridConstraints(0, 0, 1, 1, 1, 1, 3, 0, null, null, null));
    JPanel interpreterPanel = new JPanel();
    myInterpreterPanel = interpreterPanel;
    interpreterPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    headerPanel.add(interpreterPanel, new GridConstraints(1, 0, 1, 2, 0, 3, 3, 3, null, null, null, 0, true));
    JPanel languageLevelPanel = new JPanel();
    languageLevelPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    languageLevelPanel.putClientProperty("BorderFactoryClass", "");
    headerPanel.add(languageLevelPanel, new GridConstraints(0, 0, 1, 2, 0, 3, 3, 3, null, null, null, 0, true));
    JLabel languageLevelLabel = new JBLabel();
    // The bundle text may carry an '&' marker, which loadLabelText turns into the label's
    // mnemonic.
    loadLabelText(languageLevelLabel,
                        DynamicBundle.getBundle("messages/PhpBundle", PhpProjectConfigurableForm.class)
                          .getString("PhpProjectConfigurable.language.level"));
    languageLevelPanel.add(languageLevelLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    Container languageLevelComboPanel = new JPanel();
    languageLevelComboPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    languageLevelPanel.add(languageLevelComboPanel, new GridConstraints(0, 1, 1, 1, 0, 3, 3, 3, null, null, null));
    PhpLanguageLevelComboBox languageLevelComboBox = new PhpLanguageLevelComboBox();
    myLanguageLevelComboBox = languageLevelComboBox;
    languageLevelComboPanel.add(languageLevelComboBox, new GridConstraints(0, 0, 1, 1, 0, 1, 7, 3, null, null, null));
    ContextHelpLabel helpLabel = myLanguageLevelHelpLabel;
    helpLabel.setAlignmentY(0.0F);
    helpLabel.setHorizontalAlignment(2);
    helpLabel.setIconTextGap(0);
    languageLevelComboPanel.add(helpLabel, new GridConstraints(0, 1, 1, 1, 8, 2, 0, 3, null, null, null));
    // Tabs are added in the order include path, PHP runtime, analysis, Composer configs, giving
    // indexes 0 to 3 that the tab change listener, openPhpRuntimeTab and logSelectedTab rely on.
    JBTabbedPane tabbedPane = new JBTabbedPane();
    myTabbedPane = tabbedPane;
    mainPanel.add(tabbedPane, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    Container includePathTab = new JPanel();
    includePathTab.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    tabbedPane.addTab(DynamicBundle.getBundle("messages/PhpBundle", PhpProjectConfigurableForm.class)
                        .getString("PhpProjectConfigurable.include.path"), null, includePathTab, null);
    JPanel includePathPanel = new JPanel();
    myIncludePathPanel = includePathPanel;
    includePathPanel.setLayout(new BorderLayout(0, 0));
    includePathTab.add(includePathPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 7, null, null, null));
    JPanel runtimePanel = new JPanel();
    phpRuntimePanel = runtimePanel;
    runtimePanel.setLayout(new BorderLayout(0, 0));
    tabbedPane.addTab(DynamicBundle.getBundle("messages/PhpBundle", PhpProjectConfigurableForm.class)
                        .getString("PhpProjectConfigurable.php.runtime"), null, runtimePanel, null);
    JPanel analysisPanel = new JPanel();
    phpAnalysisPanel = analysisPanel;
    analysisPanel.setLayout(new BorderLayout(0, 0));
    tabbedPane.addTab(DynamicBundle.getBundle("messages/PhpBundle", PhpProjectConfigurableForm.class)
                        .getString("PhpProjectConfigurable.analysis"), null, analysisPanel, null);
    JPanel composerConfigsPanel = new JPanel();
    myComposerConfigsPanel = composerConfigsPanel;
    composerConfigsPanel.setLayout(new BorderLayout(0, 0));
    tabbedPane.addTab(DynamicBundle.getBundle("messages/PhpBundle", PhpProjectConfigurableForm.class)
                        .getString("php.project.configurable.composer.configs.tab.name"), null, composerConfigsPanel, null);
    // Links the label to the combo box, so its mnemonic moves focus to the combo.
    languageLevelLabel.setLabelFor(languageLevelComboBox);
  }

  public JComponent getRootComponent() {
    return myMainPanel;
  }

  // Sets the label text, taking the first single '&' as the mnemonic marker
  private void loadLabelText(JLabel label, String text) {
    // Example: "Language &level" gives "Language level" with mnemonic 'l' at index 9; "A&&B" gives
    // "A&B" with no mnemonic; a trailing '&' is dropped by the break.
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        i++;
        if (i == text.length()) {
          break;
        }
        // Only the first qualifying marker sets the mnemonic; a later "&x" just contributes x to
        // the text.
        if (!haveMnemonic && text.charAt(i) != '&') {
          haveMnemonic = true;
          mnemonic = text.charAt(i);
          mnemonicIndex = result.length();
        }
      }
      result.append(text.charAt(i));
    }
    label.setText(result.toString());
    if (haveMnemonic) {
      label.setDisplayedMnemonic(mnemonic);
      label.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }
}
