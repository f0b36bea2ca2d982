/*
 * Builds and drives the PHP project settings form: a header with the language level and
 * interpreter selector, and tabs for include paths, PHP runtime extensions and stubs, analysis
 * options, and Composer configuration files. reset() copies stored project settings into the
 * widgets, isModified() compares widget state against those settings field by field, and apply()
 * writes widget state back. The extension checkbox tree is rebuilt from the runtime library roots
 * whenever the stubs path changes, and checked states are carried across the rebuild. The
 * constructor must run the layout setup first, because every later step fills panels that the
 * layout creates.
 */
package com.jetbrains.php.config;

import com.google.common.collect.ImmutableMap;
import com.intellij.DynamicBundle;
import com.intellij.icons.AllIcons;
import com.intellij.ide.HelpTooltip;
import com.intellij.ide.util.TreeChooser;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.ui.ComponentWithBrowseButton;
import com.intellij.openapi.ui.MessageDialogBuilder;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.TextComponentAccessor;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.IdeFocusManager;
import com.intellij.ui.AnActionButton;
import com.intellij.ui.AnActionButtonRunnable;
import com.intellij.ui.AnActionButtonUpdater;
import com.intellij.ui.CheckboxTree;
import com.intellij.ui.CheckboxTreeAdapter;
import com.intellij.ui.CheckedTreeNode;
import com.intellij.ui.ColoredTableCellRenderer;
import com.intellij.ui.ContextHelpLabel;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.TableUtil;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBTabbedPane;
import com.intellij.ui.table.TableView;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.TreeTraversal;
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
import com.jetbrains.php.composer.configData.ComposerConfigManager;
import com.jetbrains.php.config.PhpExtensionsManager.ExtensionCategory;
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
import java.awt.Insets;
import java.awt.Point;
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
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpProjectConfigurableForm implements ConfigurableForm {
  private JPanel myMainPanel;
  private JBTabbedPane myTabbedPane;
  private JPanel myIncludePathPanel;
  private PhpLanguageLevelComboBox myLanguageLevelComboBox;
  private JPanel myInterpreterPanel;
  private final CheckboxTree myExtensionTree;
  final CheckedTreeNode myExtensionTreeRoot;
  private final TableView<Ref<String>> myUncheckedExceptionsTable = new TableView<>();
  private final TableView<PhpCustomFormatFunction> myCustomFormatFunctionsTable = new TableView<>();
  private ContextHelpLabel myLanguageLevelHelpLabel;
  private JPanel phpRuntimePanel;
  final PhpRuntimeTab phpRuntimeTab;
  private JPanel phpAnalysisPanel;
  private final PhpAnalysisTab phpAnalysisTab;
  private JPanel myComposerConfigsPanel;
  private final TableView<VirtualFile> myComposerConfigsTable;

  private final PhpInterpreterConfigurationForm myInterpreterConfigurationForm;

  private ItemListener myCallTreeAnalysisDepthItemListener;

  /**
   * A separate String instance, so an identity comparison tells it apart from any other string
   * with equal content.
   */
  static final String IMPORT_ALL_ITEM = new String();

  final TableView<Ref<String>> myIncludePathTable = new TableView<>();

  final @NotNull Project myProject;

  private final Disposable myParentDisposable;
  private static final Map<String, ExtensionCategory> EXTENSION_TO_CATEGORY;

  static {
    // Maps each known extension name to its category across every category; Guava's builder throws
    // on a repeated key at build time, so a name listed under two categories makes class
    // initialisation fail.
    ImmutableMap.Builder<String, ExtensionCategory> builder = ImmutableMap.builder();
    PhpExtensionsHolder manager = PhpExtensionsManager.getHolderInstance();
    for (ExtensionCategory category : ExtensionCategory.values()) {
      for (String name : manager.getAllExtensionsNames(category)) {
        builder.put(name, category);
      }
    }
    EXTENSION_TO_CATEGORY = builder.build();
  }

  /**
   * restrictSizes narrows the interpreter field and caps the tab pane height; parentDisposable
   * owns the listeners, balloons, tooltip and interpreter subform registered here.
   */
  public PhpProjectConfigurableForm(@NotNull Project project, boolean restrictSizes, Disposable parentDisposable) {
    // Creates the panels (myInterpreterPanel, myIncludePathPanel, phpRuntimePanel and the rest)
    // that the following steps fill, so it has to come before any of them.
    $$$setupUI$$$();
    myProject = project;
    myParentDisposable = parentDisposable;

    PhpProjectWorkspaceConfiguration.State projectConfig =
      PhpProjectConfigurationFacade.getInstance(myProject).getProjectConfiguration();
    myInterpreterConfigurationForm = PhpInterpreterFormProvider.createForm(project, projectConfig);

    // The interpreter panel is created with a grid layout; switching it to BorderLayout lets the
    // subform fill it through CENTER.
    myInterpreterPanel.setLayout(new BorderLayout());
    myInterpreterPanel.add(myInterpreterConfigurationForm.getMainComponent(), BorderLayout.CENTER);

    // A single editable column whose cells read and write the String held by each Ref row, so
    // edits change the row objects in place.
    myIncludePathTable.setModelAndUpdateColumns(new ListTableModel(new ColumnInfo<Ref<String>, String>("") {
      @Override
      public String valueOf(Ref<String> stringRef) {
        return stringRef.get();
      }

      @Override
      public boolean isCellEditable(Ref<String> aptRef) {
        return true;
      }

      @Override
      public void setValue(Ref<String> stringRef, String value) {
        stringRef.set(value);
      }
    }));
    myIncludePathTable.setShowGrid(false);
    myIncludePathTable.setTableHeader(null);
    myIncludePathTable.getEmptyText().setText(PhpBundle.message("PhpProjectConfigurable.provide.include.path"));

    // No table-specific add handler is passed here; the add action is set just below and the
    // remove and move buttons keep their default behaviour.
    final ToolbarDecorator toolbarDecorator = ToolbarDecorator.createDecorator(myIncludePathTable, null);
    toolbarDecorator.setAddAction(new AnActionButtonRunnable() {
      public void run(AnActionButton anActionButton) {
        final FileChooserDescriptor fileChooserDescriptor = FileChooserDescriptorFactory.createSingleFolderDescriptor();
        // The chooser opens at the project base directory; if it is cancelled, an empty row is
        // still added and opened for typing so a path can be entered by hand.
        final VirtualFile newRoot = FileChooser.chooseFile(fileChooserDescriptor, myIncludePathTable, project, myProject.getBaseDir());
        final String newRootPath;
        if (newRoot == null) {
          newRootPath = "";
        }
        else {
          newRootPath = newRoot.getPresentableUrl();
        }
        addPathToIncludePathTable(newRootPath);
      }
    });
    // Enables moving rows up or down only when there is no sorter, no sort keys, or every key is
    // UNSORTED; with any active sort order the buttons are disabled.
    final AnActionButtonUpdater moveUpDownUpdater = e -> {
      final RowSorter<? extends TableModel> sorter = myIncludePathTable.getRowSorter();
      if (sorter == null) return true;
      final List<? extends RowSorter.SortKey> keys = sorter.getSortKeys();
      if (keys == null) return true;
      for (RowSorter.SortKey key : keys) {
        if (key.getSortOrder() != SortOrder.UNSORTED) {
          return false;
        }
      }
      return true;
    };
    toolbarDecorator.setMoveUpActionUpdater(moveUpDownUpdater);
    toolbarDecorator.setMoveDownActionUpdater(moveUpDownUpdater);
    // Extra toolbar button that sorts the list in place; it has an empty text supplier and shows
    // only the sorted icon.
    toolbarDecorator.addExtraAction(new AnActionButton(() -> "", AllIcons.ObjectBrowser.Sorted) {
      @Override
      public void actionPerformed(@NotNull AnActionEvent e) {
        // sort the include paths alphabetically
        TableUtil.stopEditing(myIncludePathTable);
        // Editing is stopped first so text still in the cell editor is committed before the rows
        // are copied; sorting is case-insensitive with null entries placed first, for example "b",
        // "A", "c" becomes "A", "b", "c".
        List<Ref<String>> items = new ArrayList<>(myIncludePathTable.getListTableModel().getItems());
        items.sort(Comparator.comparing(Ref::get, Comparator.nullsFirst(String::compareToIgnoreCase)));
        myIncludePathTable.getListTableModel().setItems(items);
      }
    });
    myIncludePathPanel.add(toolbarDecorator.createPanel(), BorderLayout.CENTER);

    // The root label is shown because the root is visible; the category and extension nodes below
    // it are added by buildExtensionTree().
    myExtensionTreeRoot = new CheckedTreeNode("PHP Runtime");
    // The renderer draws each node's user object as text, so category nodes show the category name
    // and leaves show the extension file name.
    myExtensionTree = new CheckboxTree(new CheckboxTree.CheckboxTreeCellRenderer() {
      @Override
      public void customizeRenderer(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        if (value instanceof CheckedTreeNode node) {
          getTextRenderer().append(String.valueOf(node.getUserObject()));
        }
      }
    }, myExtensionTreeRoot);
    myExtensionTree.setRootVisible(true);
    myExtensionTree.setVisibleRowCount(10);

    // The runtime tab takes the tree and places it in its own layout; its panel is then hosted in
    // the runtime tab container from the layout setup.
    phpRuntimeTab = new PhpRuntimeTab(myExtensionTree);
    phpRuntimePanel.add(phpRuntimeTab.panel);

    // Expanding to depth 1 after building shows the category nodes under the root while their
    // extension leaves stay collapsed.
    buildExtensionTree();
    TreeUtil.expand(myExtensionTree, 1);
    // The warning label starts hidden and is shown again only by the checkbox listener below.
    phpRuntimeTab.myExtensionsValidationLabel.setVisible(false);

    myExtensionTree.addCheckboxTreeListener(new CheckboxTreeAdapter() {
      @Override
      public void nodeStateChanged(@NotNull final CheckedTreeNode node) {
        // The warning is visible exactly when no leaf in the tree is checked; getExtensions() is
        // recomputed on every checkbox change.
        boolean treeHasCheckedNodes = getExtensions().containsValue(true);
        phpRuntimeTab.myExtensionsValidationLabel.setVisible(!treeHasCheckedNodes);
      }
    });
    // Sync does nothing unless phpinfo data for the selected interpreter is already in the cache;
    // detection then updates this form with the found extensions.
    phpRuntimeTab.mySyncExtensionsWithInterpreterButton.addActionListener((e) -> {
      String interpreterName = myInterpreterConfigurationForm.getInterpreterName();
      PhpInfo phpInfo = PhpInterpretersPhpInfoCacheImpl.getInstance(project).getPhpInfo(interpreterName);
      if (phpInfo != null) {
        PhpExtensionsDetectorKt.detectAndApply(project, this, phpInfo,
                                               phpRuntimeTab.mySyncExtensionsWithInterpreterButton);
      }
    });
    // Keeps the sync button enabled only while the newly selected interpreter has cached phpinfo
    // data, matching the null check in the sync handler.
    myInterpreterConfigurationForm.addInterpreterListener((e) -> {
      String interpreterName = myInterpreterConfigurationForm.getInterpreterName();
      PhpInfo phpInfo = PhpInterpretersPhpInfoCacheImpl.getInstance(project).getPhpInfo(interpreterName);
      phpRuntimeTab.mySyncExtensionsWithInterpreterButton.setEnabled(phpInfo != null);
    });

    // Browse button for the default stubs folder; the chosen folder replaces the whole text of the
    // field.
    phpRuntimeTab.myDefaultStubsPath.addActionListener(
      new ComponentWithBrowseButton.BrowseFolderActionListener<>(PhpBundle.message("PhpProjectConfigurable.select.default.stubs.path.title"),
                                       PhpBundle.message("PhpProjectConfigurable.select.default.stubs.path.description"),
                                       phpRuntimeTab.myDefaultStubsPath, project, FileChooserDescriptorFactory.createSingleFolderDescriptor(),
                                       TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT));

    // Index 1 is the PHP runtime tab, the second tab added during layout setup; when it is opened
    // with an empty stubs path the stubs row is collapsed.
    myTabbedPane.addChangeListener(e -> {
      if (myTabbedPane.getSelectedIndex() == 1 && phpRuntimeTab.myDefaultStubsPath.getText().isEmpty()) {
        phpRuntimeTab.defaultStubsPathRow.setExpanded(false);
      }
    });

    // The unchecked-exceptions table only offers classes the PHP index reports as exceptions, and
    // it hides classes already listed.
    ToolbarDecorator uncheckedExceptionsToolbarDecorator = initClassesTable(myProject, myUncheckedExceptionsTable,
                                                                            phpClass -> PhpThrownExceptionsAnalyzer.isException(phpClass.getFQN(), PhpIndex.getInstance(myProject)));
    myUncheckedExceptionsTable.setShowGrid(false);
    myUncheckedExceptionsTable.getEmptyText().setText(PhpBundle.message("all.exceptions.considered.checked"));

    // The analysis tab hosts two prepared panels: the exceptions table with its toolbar and the
    // custom format functions table with its toolbar.
    phpAnalysisTab = new PhpAnalysisTab(uncheckedExceptionsToolbarDecorator.createPanel(), createCustomFormatFunctionPanel());
    phpAnalysisPanel.add(phpAnalysisTab.panel);

    phpAnalysisTab.myDocumentRootPath.addActionListener(
      new ComponentWithBrowseButton.BrowseFolderActionListener<>(PhpBundle.message("PhpProjectConfigurable.select.document.root.path.title"),
                                       PhpBundle.message("PhpProjectConfigurable.select.document.root.path.description"),
                                       phpAnalysisTab.myDocumentRootPath, project, FileChooserDescriptorFactory.createSingleFolderDescriptor(),
                                       TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT));

    // Fills the depth combo and creates its warning listener; the listener is attached later by
    // setCallTreeAnalysisDepthIndexWithoutEvent.
    initCallTreeAnalysisDepthCombo();

    myComposerConfigsTable = initComposerConfigsTab(project);

    myLanguageLevelComboBox.setMinimumAndPreferredWidth(350);

    // JBDimension scales the 250 height for the current UI scale; -1 leaves the preferred width
    // unconstrained.
    if (restrictSizes) {
      myInterpreterConfigurationForm.myInterpreterComboBox.setTextFieldPreferredWidth(38);
      //noinspection MagicNumber
      myTabbedPane.setPreferredSize(new JBDimension(-1, 250));
    }

    // Each time the form becomes visible, validate() re-reads the Composer language-level sync
    // flag, so the combo's enabled state follows changes made outside the form.
    var component = getComponent();
    var componentAdapter = new ComponentAdapter() {
      @Override
      public void componentShown(ComponentEvent e) {
        validate();
      }
    };
    component.addComponentListener(componentAdapter);
    // Both registrations tie cleanup to the parent: the show listener is removed and the
    // interpreter subform is disposed when the parent goes away.
    Disposer.register(parentDisposable, () -> component.removeComponentListener(componentAdapter));
    Disposer.register(parentDisposable, myInterpreterConfigurationForm);

    Disposer.register(parentDisposable, () -> HelpTooltip.dispose(myLanguageLevelHelpLabel));
  }

  /**
   * Builds the Composer table: row 0 holds the main config and later rows hold sub-project
   * configs, each shown by its project-relative path.
   */
  private TableView<VirtualFile> initComposerConfigsTab(@NotNull Project project) {
    TableView<VirtualFile> newTable = new TableView<>();
    // projectDir may be null; getRelativePath then falls back to absolute paths.
    VirtualFile projectDir = ProjectUtil.guessProjectDir(project);

    newTable.setModelAndUpdateColumns(new ListTableModel(new ColumnInfo<VirtualFile, String>("") {
      private final TableCellRenderer myRenderer = new ColoredTableCellRenderer() {
        @Override
        protected void customizeCellRenderer(@NotNull JTable table, @Nullable Object value,
                                             boolean selected, boolean hasFocus, int row, int column) {
          // The cell value is the relative path string; the first row also gets a grey suffix
          // marking it as the main configuration.
          if (value instanceof @NlsSafe String path) {
            append(path);
          if (row == 0) {
            append(" " + PhpBundle.message("php.project.configurable.composer.main"), SimpleTextAttributes.GRAY_ATTRIBUTES);
            }
          }
        }
      };

      @Override
      public @NotNull String valueOf(VirtualFile item) {
        return getRelativePath(item, projectDir);
      }

      @Override
      public @NotNull TableCellRenderer getRenderer(VirtualFile ref) {
        return myRenderer;
      }
    }));

    newTable.setShowGrid(false);

    // Rows cannot be moved, so the main config stays at row 0 unless it is replaced through the
    // edit action.
    final ToolbarDecorator composerTabDecorator = ToolbarDecorator.createDecorator(newTable, null);

    // Adding appends the chosen file as a sub-project config; a cancelled chooser or a duplicate
    // file adds nothing.
    composerTabDecorator.setAddAction(new AnActionButtonRunnable() {
      @Override
      public void run(AnActionButton anActionButton) {
        VirtualFile newComposer = chooseComposerFile(projectDir);
        if (newComposer != null) {
          newTable.getListTableModel().addRow(newComposer);
        }
      }
    });
    composerTabDecorator.disableUpDownActions();

    // Edit replaces the main config: row 0 is removed and the chosen file is inserted in its
    // place, leaving the other rows untouched.
    composerTabDecorator.setEditAction(new AnActionButtonRunnable() {
      @Override
      public void run(AnActionButton button) {
        VirtualFile newComposer = chooseComposerFile(projectDir);
        if (newComposer != null) {
          newTable.getListTableModel().removeRow(0);
          newTable.getListTableModel().insertRow(0, newComposer);
        }
      }
    });
    // Edit is enabled only while row 0 is selected, so the replace-at-0 logic above always targets
    // the selected row.
    composerTabDecorator.setEditActionUpdater(e -> newTable.getSelectedRow() == 0);
    myComposerConfigsPanel.add(composerTabDecorator.createPanel(), BorderLayout.CENTER);

    // Fills the table from stored settings so a new form starts with the saved configs before
    // reset() is called.
    resetComposerConfigs(newTable, projectDir);
    return newTable;
  }

  /**
   * Puts the main config first when one exists, then the sub-project configs sorted by relative
   * path, for example "./a/composer.json" before "./b/composer.json".
   */
  private void resetComposerConfigs(TableView<VirtualFile> table, VirtualFile projectDir) {
    ComposerConfigManager composerConfigManager = ComposerConfigManager.getInstance(myProject);
    VirtualFile mainConfig = composerConfigManager.getMainConfig();
    List<VirtualFile> subProjectConfigs = ContainerUtil.sorted(composerConfigManager.getSubProjectConfigs(),
                                                               Comparator.comparing(v -> getRelativePath(v, projectDir)));
    ArrayList<VirtualFile> items = new ArrayList<>();
    if (mainConfig != null) {
      items.add(mainConfig);
    }
    items.addAll(subProjectConfigs);
    table.getListTableModel().setItems(items);
  }

  /**
   * Lets the user pick one file with a json extension, starting in the project folder; null means
   * cancelled or already listed.
   */
  private @Nullable VirtualFile chooseComposerFile(VirtualFile projectDir) {
    FileChooserDescriptor fileChooserDescriptor = FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor().withFileFilter(
      file -> "json".equals(file.getExtension()));
    VirtualFile chosenFile = FileChooser.chooseFile(fileChooserDescriptor, myComposerConfigsTable, myProject, projectDir);

    if (chosenFile == null) return null;

    // Duplicates are rejected by VirtualFile equality against all current rows, and an error
    // balloon is shown over the Composer panel.
    if (getComposerConfigs().contains(chosenFile)) {
      showErrorBalloon(PhpBundle.message("php.project.configurable.composer.duplicate.configurations"), myComposerConfigsPanel);
      return null;
    }

    return chosenFile;
  }

  /**
   * Returns "./" plus the path under projectDir when the file lies inside it, for example
   * "./sub/composer.json"; otherwise the absolute path, and an empty string for a null file.
   */
  @NotNull
  private static String getRelativePath(@Nullable VirtualFile file, @Nullable VirtualFile projectDir) {
    if (file == null) return "";
    // VfsUtilCore returns null when the file is not under projectDir, which selects the
    // absolute-path fallback.
    String relativePath = projectDir != null ? VfsUtilCore.getRelativePath(file, projectDir) : null;
    return relativePath != null ? "./" + relativePath : file.getPath();
  }

  /**
   * Shows an error balloon anchored at the top-left corner of the component, placed below it; it
   * fades after 5000 ms and closes with the parent disposable.
   */
  private void showErrorBalloon(@NotNull @Nls String message, JPanel component) {
    JBPopupFactory.getInstance().createHtmlTextBalloonBuilder(message,
                                                              MessageType.ERROR,
                                                              null)
      .setDisposable(myParentDisposable)
      .setFadeoutTime(5000)
      .createBalloon()
      .show(new RelativePoint(component, new Point(0, 0)), Balloon.Position.below);
  }

  /**
   * Selects the first tab whose title equals label exactly; when no title matches, the selection
   * is left unchanged.
   */
  public void openTab(@NotNull @Nls String label) {
    final int count = myTabbedPane.getTabCount();
    for (int i = 0; i < count; i++) {
      if (label.equals(myTabbedPane.getTitleAt(i))) {
        myTabbedPane.setSelectedIndex(i);
        return;
      }
    }
  }

  /**
   * Configures a one-column editable table of class names and returns its toolbar decorator, so
   * callers can add the panel wherever they need it.
   */
  @NotNull
  public static ToolbarDecorator initClassesTable(@NotNull Project project, @NotNull TableView<Ref<String>> table,
                                                  @NotNull TreeChooser.Filter<? super PhpClass> classFilter) {
    // Rows are Refs holding fully qualified names; the renderer appends only String values and
    // leaves other cell values blank.
    table.setModelAndUpdateColumns(new ListTableModel(new ColumnInfo<Ref<String>, String>("") {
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
      public boolean isCellEditable(Ref<String> stringRef) {
        return true;
      }

      @Override
      public void setValue(Ref<String> stringRef, String value) {
        stringRef.set(value);
      }

      @Override
      public TableCellRenderer getRenderer(Ref<String> stringRef) {
        return myRenderer;
      }
    }));
    table.setTableHeader(null);

    // The list has no order meaning, so move up and down are disabled.
    final ToolbarDecorator tableToolbarDecorator = ToolbarDecorator.createDecorator(table, null).disableUpDownActions();

    // A default project gets a row holding a single backslash that opens for editing, instead of
    // the class chooser dialog.
    if (project.isDefault()) {
      tableToolbarDecorator.setAddAction(button -> addToTable("\\", table));
    }
    else {
      tableToolbarDecorator
        .setAddAction(button -> {
          // The set of names already listed is taken once when the chooser opens; the chooser
          // filter then hides those classes and any class that classFilter rejects.
          Set<String> classFqns = getClassFqns(table);

          TreeChooser.Filter<PhpClass> filter =
            phpClass -> !classFqns.contains(phpClass.getFQN()) && classFilter.isAccepted(phpClass);
          PhpTreeClassChooserDialog chooser = new PhpTreeClassChooserDialog(PhpBundle.message("choose.class"), project, filter);
          // Only a confirmed selection is added, through addToTable, which also starts editing the
          // new row.
          if (chooser.showAndGet()) {
            addToTable(chooser.getSelected().getFQN(), table);
          }
        })
        .setAddActionName(PhpBundle.message("add.class"))
        .setAddIcon(AllIcons.General.Add);
    }

    return tableToolbarDecorator;
  }

  /**
   * Builds the custom format functions table, where each row is a PhpCustomFormatFunction object
   * shown as a whole, and returns its panel with add and edit actions.
   */
  private JPanel createCustomFormatFunctionPanel() {
    myCustomFormatFunctionsTable.setShowGrid(false);
    myCustomFormatFunctionsTable.setTableHeader(null);
    myCustomFormatFunctionsTable.setIntercellSpacing(JBUI.emptySize());
    // The column value is the row object itself, so the renderer reads its namespace, class,
    // function name and parameter index directly.
    myCustomFormatFunctionsTable.setModelAndUpdateColumns(new ListTableModel(
      new ColumnInfo<PhpCustomFormatFunction, PhpCustomFormatFunction>("") {
        final TableCellRenderer myRenderer = new ColoredTableCellRenderer() {
          @Override
          protected void customizeCellRenderer(@NotNull JTable table, Object value, boolean selected, boolean hasFocus, int row,
                                               int column) {
            if (value instanceof PhpCustomFormatFunction) {
              PhpCustomFormatFunction formatFunction = (PhpCustomFormatFunction)value;
              append(formatFunction.getNamespaceName());
              if (formatFunction.getClassName() != null) {
                append(PhpBundle.message("02", formatFunction.getClassName()));
              }
              append(formatFunction.getFunctionName());
              // The format parameter index is appended in bold after a colon only when it is above
              // zero, for example ":2"; zero or negative shows no suffix.
              if (formatFunction.getFormatParameterIndex() > 0) {
                append(":" + formatFunction.getFormatParameterIndex(), SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES);
              }
              setIcon(formatFunction.isMethod() ? PhpIcons.METHOD : PhpIcons.FUNCTION);
            }
          }
        };

        @Override
        public @NotNull PhpCustomFormatFunction valueOf(PhpCustomFormatFunction s) {
          return s;
        }

        @Override
        public @NotNull TableCellRenderer getRenderer(PhpCustomFormatFunction s) {
          return myRenderer;
        }
      }));
    // Rows are not reorderable; add appends the chosen function and selects the new last row,
    // while a cancelled dialog or a null selection changes nothing.
    return ToolbarDecorator.createDecorator(myCustomFormatFunctionsTable, null).disableUpDownActions()
      .setAddActionName(PhpBundle.message("add.custom.format.function"))
      .setAddAction(button -> {
        PhpCustomFormatFunctionsChooserDialog dialog = new PhpCustomFormatFunctionsChooserDialog(myProject, PhpBundle.message(
          "add.custom.format.function1"));
        if (dialog.showAndGet()) {
          PhpCustomFormatFunction selected = dialog.getSelected();
          if (selected != null) {
            ListTableModel<PhpCustomFormatFunction> model = myCustomFormatFunctionsTable.getListTableModel();
            model.addRow(selected);
            myCustomFormatFunctionsTable.setRowSelectionInterval(model.getRowCount() - 1, model.getRowCount() - 1);
          }
        }
      }).setEditAction(button -> {
        // Edit opens the dialog on the selected item; on OK the edited function takes the selected
        // row's position by being appended, swapped with that row, and the old entry removed from
        // the end.
        PhpCustomFormatFunction item = myCustomFormatFunctionsTable.getSelectedObject();
        int selectedRow = myCustomFormatFunctionsTable.getSelectedRow();
        PhpCustomFormatFunctionsChooserDialog dialog =
          new PhpCustomFormatFunctionsChooserDialog(myProject, PhpBundle.message("edit.custom.format.function"), item);
        if (dialog.showAndGet()) {
          ListTableModel<PhpCustomFormatFunction> model = myCustomFormatFunctionsTable.getListTableModel();
          model.addRow(dialog.getSelected());
          int lastRow = model.getRowCount() - 1;
          // Example: with rows 0..2 and row 1 selected, the new item goes to row 3, swaps with row
          // 1, and the old item now in row 3 is removed.
          model.exchangeRows(selectedRow, lastRow);
          model.removeRow(lastRow);
          myCustomFormatFunctionsTable.setRowSelectionInterval(selectedRow, selectedRow);
        }
      }).createPanel();
  }

  /**
   * Resolves a path against the project base dir: absolute paths and projects without a base dir
   * return the input, and relative paths are joined and canonicalised, for example "lib/../src"
   * under "/p" becomes "/p/src".
   */
  @NotNull
  @NlsSafe
  static String doExpandPath(@NotNull String path, @NotNull Project project) {
    if (FileUtil.isAbsolute(path)) {
      return path;
    }
    final VirtualFile baseDir = project.getBaseDir();
    if (baseDir == null) {
      return path;
    }
    return FileUtil.toCanonicalPath(baseDir.getPath() + "/" + path);
  }

  /**
   * When Composer sync of the language level is on, the combo is disabled and the help label with
   * the settings link is shown; when it is off, the reverse.
   */
  final void validate() {
    boolean synchronize = ComposerDataService.getInstance(myProject).syncLanguageLevel();
    myLanguageLevelComboBox.setEnabled(!synchronize);
    myLanguageLevelHelpLabel.setVisible(synchronize);
  }

  /**
   * Rebuilds the tree from scratch: category nodes are made in enum order, each library root file
   * is placed under its category by file name, and unknown names go to OTHERS.
   */
  private void buildExtensionTree() {
    myExtensionTreeRoot.removeAllChildren();

    // LinkedHashMap keeps categories in enum declaration order when they are attached to the root.
    Map<ExtensionCategory, CheckedTreeNode> categories = new LinkedHashMap<>();
    Arrays.stream(ExtensionCategory.values()).forEach((category) -> categories.put(category, new CheckedTreeNode(category.getName())));

    Set<VirtualFile> extensions = PhpRuntimeLibraryRootsProvider.getLibraryRootsBeforeFiltering(myProject);
    // File names are sorted case-insensitively, so leaves within each category appear in that
    // order.
    for (VirtualFile extensionFile : ContainerUtil.sorted(extensions,
                                                          Comparator.comparing(VirtualFile::getName,
                                                                               String::compareToIgnoreCase))) {
      String extension = extensionFile.getName();
      ExtensionCategory category = EXTENSION_TO_CATEGORY.getOrDefault(extension, ExtensionCategory.OTHERS);
      categories.get(category).add(new CheckedTreeNode(extension));
    }

    // Categories without any extension are left out; the model is then reloaded so the tree shows
    // the new children after removeAllChildren.
    for (CheckedTreeNode category : categories.values()) {
      if (!category.isLeaf()) {
        myExtensionTreeRoot.add(category);
      }
    }

    ((DefaultTreeModel)myExtensionTree.getModel()).reload();
  }

  /**
   * Offers depths 0 to 3, so each combo index equals its depth value, which reset() and the revert
   * step rely on.
   */
  private void initCallTreeAnalysisDepthCombo() {
    final Integer[] items = IntStream.rangeClosed(0, 3).boxed().toArray(Integer[]::new);
    phpAnalysisTab.myCallTreeAnalysisDepth.setModel(new DefaultComboBoxModel<>(items));

    // Warns before the depth is raised above 1; prev remembers the value that was deselected just
    // before, because Swing reports the old item's DESELECTED before the new item's SELECTED.
    myCallTreeAnalysisDepthItemListener = new ItemListener() {
      private int prev;

      @Override
      public void itemStateChanged(final ItemEvent e) {
        final int item = (Integer) e.getItem();
        if (e.getStateChange() == ItemEvent.DESELECTED) {
          prev = item;
          return;
        }
        // Example: going from 1 to 2 prompts, 2 to 3 prompts, 3 to 1 does not, and 0 to 1 does not
        // because the new value is not above 1.
        if (e.getStateChange() == ItemEvent.SELECTED && item > prev && item > 1) {
          final boolean proceed = MessageDialogBuilder
            .okCancel(PhpBundle.message("phpdoc.code.style.throws.analysis.depth.performance.note.title"),
                      PhpBundle.message("phpdoc.code.style.throws.analysis.depth.performance.note.message"))
            .yesText(PhpBundle.message("proceed"))
            .icon(Messages.getWarningIcon())
            .ask(myProject);
          // On Cancel the combo returns to the previous depth with the listener detached, so the
          // revert does not trigger another prompt.
          if (!proceed) {
            setCallTreeAnalysisDepthIndexWithoutEvent(prev);
          }
        }
      }
    };
  }

  @NotNull
  public JComponent getComponent() {
    return myMainPanel;
  }

  @Nullable
  public String getInterpreterName() {
    return myInterpreterConfigurationForm.getInterpreterName();
  }

  @NotNull
  public PhpLanguageLevel getLanguageLevel() {
    final PhpLanguageLevel languageLevel = myLanguageLevelComboBox.getLanguageLevel();
    return languageLevel;
  }

  /**
   * Unwraps the Refs into plain strings in table order, including any blank rows.
   */
  public @NotNull List<String> getIncludePath() {
    return PhpDebugUtil.unwrap(myIncludePathTable.getListTableModel().getItems());
  }

  @NotNull
  public String getDefaultStubsPath() {
    return phpRuntimeTab.myDefaultStubsPath.getText();
  }

  public @NotNull String getDocumentRootPath() {
    return phpAnalysisTab.myDocumentRootPath.getText();
  }

  @Nullable
  final PhpInterpreter findSelectedInterpreter() {
    return myInterpreterConfigurationForm.findSelectedInterpreter();
  }

  /**
   * Same flow as the include-path add button, but the chooser has no parent component or start
   * folder; cancelling still adds an empty editable row.
   */
  final void doSpecifyOther() {
    final VirtualFile newRoot = FileChooser.chooseFile(FileChooserDescriptorFactory.createSingleFolderDescriptor(), myProject, null);
    final String newRootPath;
    if (newRoot == null) {
      newRootPath = "";
    }
    else {
      newRootPath = newRoot.getPresentableUrl();
    }
    addPathToIncludePathTable(newRootPath);
  }

  private void addPathToIncludePathTable(@NotNull String newRootPath) {
    addPathToIncludePathTable(Collections.singletonList(newRootPath));
  }

  private void addPathToIncludePathTable(@NotNull List<String> newRootPaths) {
    addToTable(newRootPaths, myIncludePathTable);
  }

  /**
   * Single-value convenience overload that wraps the string in a one-element list.
   */
  private static void addToTable(@NotNull String newRootPath, @NotNull TableView<Ref<String>> table) {
    addToTable(Collections.singletonList(newRootPath), table);
  }

  /**
   * Appends the given strings as rows, selects all of them and opens the last one for editing,
   * then moves focus into that editor.
   */
  @SuppressWarnings({"unchecked"})
  private static void addToTable(@NotNull List<String> newRootPaths, @NotNull TableView<Ref<String>> table) {
    final ListTableModel<Ref<String>> tableModel = table.getListTableModel();

    // Stops an ongoing cell edit first so its value is committed before row positions change.
    TableUtil.stopEditing(table);

    final int oldRowCount = table.getRowCount();
    tableModel.addRows(PhpDebugUtil.wrap(newRootPaths));
    final int rowCount = table.getRowCount();

    // An empty list adds no rows, so there is nothing to select or edit.
    if (oldRowCount == rowCount) {
      return;
    }

    final int row = tableModel.getRowCount() - 1;
    table.editCellAt(row, 0);
    // Selection runs from the first new row to the last; for example, adding 2 paths to a 3-row
    // table selects rows 3 to 4 and edits row 4.
    table.setRowSelectionInterval(row - newRootPaths.size() + 1, row);
    table.setColumnSelectionInterval(0, 0);
    table.getParent().repaint();

    // The editor exists only if editCellAt started editing; focus is requested after pending focus
    // changes settle so the text field keeps it.
    final Component editor = table.getEditorComponent();
    if (editor != null) {
      final Rectangle bounds = editor.getBounds();
      table.scrollRectToVisible(bounds);

      IdeFocusManager.getGlobalInstance().doWhenFocusSettlesDown(() ->
        IdeFocusManager.getGlobalInstance().requestFocus(editor, true)
      );
    }
  }

  /**
   * Returns true at the first difference, checking the interpreter subform, extensions, stubs and
   * document root paths, language level, include path, analysis options, format functions and
   * Composer configs in turn.
   */
  public boolean isModified() {
    if (myInterpreterConfigurationForm.isModified()) {
      return true;
    }

    final PhpRuntimeConfiguration runtimeConfiguration = PhpRuntimeConfiguration.getInstance(myProject);
    // Both sides pass through getExtensionsWithoutDefault before comparing, so entries that match
    // the default state do not count as changes.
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

    final PhpProjectConfigurationFacade configurationFacade = PhpProjectConfigurationFacade.getInstance(myProject);
    if (myLanguageLevelComboBox.getSelectedItem() != configurationFacade.getLanguageLevel()) {
      return true;
    }

    // The include path is compared as an ordered list, so reordering the rows counts as a change.
    final PhpIncludePathManager includePathManager = PhpIncludePathManager.getInstance(myProject);
    if (!PhpDebugUtil.unwrap(myIncludePathTable.getListTableModel().getItems()).equals(includePathManager.getIncludePath())) {
      return true;
    }

    final PhpAnalysisConfiguration analysisConfiguration = PhpAnalysisConfiguration.getInstance(myProject);

    if (analysisConfiguration.getCallTreeAnalysisDepth() != getCallTreeAnalysisDepth()) {
      return true;
    }

    if (!getUncheckedExceptions().equals(analysisConfiguration.getUncheckedExceptions())) {
      return true;
    }

    if (getSkipConstantParams() != analysisConfiguration.getSkipConstantParams()) {
      return true;
    }

    if (!getCustomFormatFunctions().equals(PhpCustomFormatFunctionsConfiguration.getInstance(myProject).getFunctions())) {
      return true;
    }

    // Composer files are compared as a set by equal size and full containment, so the stored list
    // and the table rows must hold the same files.
    List<VirtualFile> configuredConfigs = ComposerConfigManager.getInstance(myProject).getAllConfigs();
    Set<VirtualFile> currentConfigs = new HashSet<>(getComposerConfigs());
    if (configuredConfigs.size() != currentConfigs.size() || !currentConfigs.containsAll(configuredConfigs)) {
      return true;
    }

    return false;
  }

  /**
   * Writes form state into the project services; the interpreter subform applies first, then
   * language level, runtime, include path, analysis, format functions and Composer settings.
   */
  public void apply() {
    myInterpreterConfigurationForm.apply();
    PhpProjectConfigurationFacade projectConfigurationFacade = PhpProjectConfigurationFacade.getInstance(myProject);
    projectConfigurationFacade.setLanguageLevel(getLanguageLevel());

    PhpRuntimeConfiguration runtimeConfiguration = PhpRuntimeConfiguration.getInstance(myProject);
    // When the stubs path changed, the current check states are saved, the new path is stored, the
    // tree is rebuilt from the new library roots, and the saved states are put back onto matching
    // leaves.
    if (!getDefaultStubsPath().equals(runtimeConfiguration.getDefaultStubsPath())) {
      Map<String, Boolean> extensions = getExtensions();
      runtimeConfiguration.setDefaultStubsPath(getDefaultStubsPath());
      buildExtensionTree();
      setExtensions(extensions);
    }
    // The extensions are read after any rebuild so the stored map reflects the leaves that exist
    // for the new stubs path.
    runtimeConfiguration.setExtensions(getExtensions());
    runtimeConfiguration.setDefaultStubsPath(getDefaultStubsPath());
    runtimeConfiguration.setDocumentRootPath(getDocumentRootPath());

    PhpIncludePathManager.getInstance(myProject).setIncludePath(getIncludePath());

    final PhpAnalysisConfiguration analysisConfiguration = PhpAnalysisConfiguration.getInstance(myProject);
    analysisConfiguration.setCallTreeAnalysisDepth(getCallTreeAnalysisDepth());
    analysisConfiguration.setUncheckedExceptions(getUncheckedExceptions());
    analysisConfiguration.setSkipConstantParams(getSkipConstantParams());
    PhpCustomFormatFunctionsConfiguration formatFunctionsConfiguration =
      PhpCustomFormatFunctionsConfiguration.getInstance(myProject);
    formatFunctionsConfiguration.setCustomFormatFunctions(getCustomFormatFunctions());

    // Row 0 becomes the main config path, or null when the table is empty; the library update flag
    // keeps its current value.
    List<VirtualFile> allConfigs = getComposerConfigs();
    VirtualFile mainConfig = ContainerUtil.getFirstItem(allConfigs);
    String mainConfigPath = mainConfig != null ? mainConfig.getPath() : null;

    ComposerDataService composerDataService = ComposerDataService.getInstance(myProject);
    composerDataService.setConfigPathAndLibraryUpdateStatus(mainConfigPath, composerDataService.isUpdateLibrary());
    // All rows after the first are stored as sub-project configs, in table order.
    List<VirtualFile> subProjectConfigs = allConfigs.stream().skip(1).toList();
    ComposerConfigManager.getInstance(myProject).setSubProjectConfigs(subProjectConfigs);
  }

  private @NotNull List<VirtualFile> getComposerConfigs() {
    return myComposerConfigsTable.getListTableModel().getItems();
  }

  private @NotNull List<PhpCustomFormatFunction> getCustomFormatFunctions() {
    return myCustomFormatFunctionsTable.getListTableModel().getItems();
  }

  /**
   * Collects each leaf's name and checked state through a post-order walk; category nodes and the
   * root are skipped while they have children.
   */
  @NotNull
  public Map<String, Boolean> getExtensions() {
    Map<String, Boolean> extensions = new HashMap<>();
    TreeUtil.treeNodeTraverser(myExtensionTreeRoot).traverse(TreeTraversal.POST_ORDER_DFS).processEach(node -> {
      CheckedTreeNode leaf = (CheckedTreeNode)node;
      // If the root has no category children it is itself a leaf, and its label is then recorded
      // like an extension name.
      if (leaf.isLeaf()) {
        extensions.put((String)leaf.getUserObject(), leaf.isChecked());
      }
      return true;
    });
    return extensions;
  }

  /**
   * The selected item is an Integer from the 0 to 3 model and is unboxed to its depth value.
   */
  public int getCallTreeAnalysisDepth() {
    return (int) phpAnalysisTab.myCallTreeAnalysisDepth.getSelectedItem();
  }

  public boolean getSkipConstantParams() {
    return phpAnalysisTab.mySkipConstantParams.isSelected();
  }

  @NotNull
  public Set<String> getUncheckedExceptions() {
    return getClassFqns(myUncheckedExceptionsTable);
  }

  /**
   * Collects the names in the table as a set, so duplicate rows collapse into one entry.
   */
  @NotNull
  private static Set<String> getClassFqns(@NotNull TableView<Ref<String>> table) {
    return StreamEx.of(table.getListTableModel().getItems()).map(Ref::get).toSet();
  }

  /**
   * Loads stored project settings into every widget, the reverse of apply().
   */
  public void reset() {
    myInterpreterConfigurationForm.reset();

    PhpProjectConfigurationFacade configurationFacade = PhpProjectConfigurationFacade.getInstance(myProject);
    myLanguageLevelComboBox.setLanguageLevel(configurationFacade.getLanguageLevel());

    PhpRuntimeConfiguration runtimeConfiguration = PhpRuntimeConfiguration.getInstance(myProject);
    // Rebuilds the tree only when the stubs path in the field differs from the stored one, because
    // the leaves depend on that path; the field is updated just after.
    if (!getDefaultStubsPath().equals(runtimeConfiguration.getDefaultStubsPath())) {
      buildExtensionTree();
    }
    // Leaves missing from the stored map are checked by setExtensions, which defaults to true.
    setExtensions(runtimeConfiguration.getExtensions());
    phpRuntimeTab.myDefaultStubsPath.setText(runtimeConfiguration.getDefaultStubsPath());
    phpAnalysisTab.myDocumentRootPath.setText(runtimeConfiguration.getDocumentRootPath());

    final List<Ref<String>> paths = PhpDebugUtil.wrap(PhpIncludePathManager.getInstance(myProject).getIncludePath());
    myIncludePathTable.getListTableModel().setItems(paths.isEmpty() ? new ArrayList<>() : paths);

    final PhpAnalysisConfiguration analysisConfiguration = PhpAnalysisConfiguration.getInstance(myProject);
    // Values above 3 are clamped to 3, the last index, and set without firing the warning
    // listener.
    setCallTreeAnalysisDepthIndexWithoutEvent(Integer.min(analysisConfiguration.getCallTreeAnalysisDepth(), 3));
    setSkipConstantParams(analysisConfiguration.getSkipConstantParams());
    myUncheckedExceptionsTable.getListTableModel().setItems(new ArrayList<>(PhpDebugUtil.wrap(analysisConfiguration.getUncheckedExceptions())));
    List<PhpCustomFormatFunction> functions = new ArrayList<>(PhpCustomFormatFunctionsConfiguration.getInstance(myProject).getFunctions());
    myCustomFormatFunctionsTable.getListTableModel().setItems(functions);
    // The format functions row is expanded only when at least one function is configured.
    phpAnalysisTab.customFormatFunctionsRow.setExpanded(!functions.isEmpty());
    // The project directory is looked up again here, so the relative paths follow the project's
    // current folder.
    resetComposerConfigs(myComposerConfigsTable, ProjectUtil.guessProjectDir(myProject));
  }

  /**
   * Sets every leaf's checkbox from the map by name; names absent from the map are set to checked,
   * and map keys with no matching leaf are ignored.
   */
  public void setExtensions(@NotNull Map<String, Boolean> extensions) {
    TreeUtil.treeNodeTraverser(myExtensionTreeRoot).traverse(TreeTraversal.POST_ORDER_DFS).processEach(node -> {
      CheckedTreeNode leaf = (CheckedTreeNode)node;
      if (leaf.isLeaf()) {
        myExtensionTree.setNodeState(leaf, extensions.getOrDefault((String)leaf.getUserObject(), true));
      }
      return true;
    });
  }

  /**
   * Detaching the listener keeps programmatic selection from showing the performance prompt; the
   * finally block re-attaches it even if setSelectedIndex throws.
   */
  private void setCallTreeAnalysisDepthIndexWithoutEvent(final int level) {
    try {
      // Removing a listener that was never added does nothing, so the first call here is what
      // first attaches it; later calls do not add it twice.
      phpAnalysisTab.myCallTreeAnalysisDepth.removeItemListener(myCallTreeAnalysisDepthItemListener);
      phpAnalysisTab.myCallTreeAnalysisDepth.setSelectedIndex(level);
    }
    finally {
      phpAnalysisTab.myCallTreeAnalysisDepth.addItemListener(myCallTreeAnalysisDepthItemListener);
    }
  }

  private void setSkipConstantParams(boolean value) {
    phpAnalysisTab.mySkipConstantParams.setSelected(value);
  }

  /**
   * Creates the help label before the layout setup uses it; its link opens the Composer settings
   * dialog and re-runs validate() after OK, so the combo reflects a changed sync flag.
   */
  private void createUIComponents() {
    String showSettings = PhpBundle.message("actions.detect.common.setting.from.composer.show.settings");
    myLanguageLevelHelpLabel = ContextHelpLabel.createWithLink(PhpBundle.message("action.detect.settings.sync.turned.on.title"), PhpBundle.message("action.detect.settings.sync.turned.on"), showSettings, () -> {
      ComposerDataService service = ComposerDataService.getInstance(myProject);
      ComposerConfigurationDialog dialog = new ComposerConfigurationDialog(myProject, service, true, false);
      boolean ok = dialog.showAndGet();
      if (ok) {
        validate();
      }
    } );
  }

  /**
   * Switches to the runtime tab at index 1, can expand the stubs row, and selects each leaf whose
   * name equals extension; a null extension selects nothing.
   */
  public void openPhpRuntimeTab(boolean expandDefaultStubs, @Nullable String extension) {
    myTabbedPane.setSelectedIndex(1);
    if (expandDefaultStubs) {
      phpRuntimeTab.defaultStubsPathRow.setExpanded(true);
    }
    if (extension != null) {
      // The walk continues after a match, so if several leaves share the name, each is selected in
      // turn and the last one stays selected.
      TreeUtil.treeNodeTraverser(myExtensionTreeRoot).traverse(TreeTraversal.POST_ORDER_DFS).processEach(node -> {
        CheckedTreeNode leaf = (CheckedTreeNode)node;
        CheckedTreeNode root = myExtensionTreeRoot;
        if (leaf.isLeaf() && extension.equals(leaf.getUserObject())) {
          TreePath path = TreeUtil.getPath(root, leaf);
          TreeUtil.selectPath(myExtensionTree, path);
        }
        return true;
      });
    }
  }

  /**
   * Returns the shared immutable name-to-category map built once at class load.
   */
  public static @NotNull Map<String, ExtensionCategory> getExtensionToCategory() {
    return EXTENSION_TO_CATEGORY;
  }

  /**
   * Lays out the form: a top panel with the language level row and the interpreter panel, and
   * beneath it a tab pane with include path, PHP runtime, analysis and Composer tabs in that
   * order.
   */
  private void $$$setupUI$$$() {
    // Creates the help label first because it is placed into the language level row further down.
    createUIComponents();
    JPanel panel1 = new JPanel();
    myMainPanel = panel1;
    // Two rows: row 0 holds the fixed-height header panel and row 1 holds the tab pane that grows
    // to fill the rest.
    panel1.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel1.putClientProperty("BorderFactoryClass", "");
    final JPanel panel2 = new JPanel();
    panel2.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel2.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
    panel1.add(panel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JPanel panel3 = new JPanel();
    myInterpreterPanel = panel3;
    panel3.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel2.add(panel3, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, true));
    final JPanel panel4 = new JPanel();
    panel4.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel4.putClientProperty("BorderFactoryClass", "");
    panel2.add(panel4, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, true));
    final JBLabel jBLabel1 = new JBLabel();
    // The label text comes from the bundle and may carry an ampersand mnemonic marker, which
    // $$$loadLabelText$$$ turns into a keyboard mnemonic.
    this.$$$loadLabelText$$$(jBLabel1, DynamicBundle.getBundle("messages/PhpBundle", PhpProjectConfigurableForm.class).getString("PhpProjectConfigurable.language.level"));
    panel4.add(jBLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JPanel panel5 = new JPanel();
    panel5.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel4.add(panel5, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final PhpLanguageLevelComboBox phpLanguageLevelComboBox1 = new PhpLanguageLevelComboBox();
    myLanguageLevelComboBox = phpLanguageLevelComboBox1;
    panel5.add(phpLanguageLevelComboBox1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    // Reuses the label made by createUIComponents and places it to the right of the combo, aligned
    // left with no gap between icon and text.
    final ContextHelpLabel contextHelpLabel1 = myLanguageLevelHelpLabel;
    contextHelpLabel1.setAlignmentY(0.0f);
    contextHelpLabel1.setHorizontalAlignment(2);
    contextHelpLabel1.setIconTextGap(0);
    panel5.add(contextHelpLabel1, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final JBTabbedPane jBTabbedPane1 = new JBTabbedPane();
    myTabbedPane = jBTabbedPane1;
    panel1.add(jBTabbedPane1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final JPanel panel6 = new JPanel();
    panel6.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    // Tab order fixes the indices used elsewhere: include path is 0, PHP runtime is 1, analysis is
    // 2 and Composer is 3.
    jBTabbedPane1.addTab(DynamicBundle.getBundle("messages/PhpBundle", PhpProjectConfigurableForm.class).getString("PhpProjectConfigurable.include.path"), null, panel6, null);
    final JPanel panel7 = new JPanel();
    myIncludePathPanel = panel7;
    panel7.setLayout(new BorderLayout(0, 0));
    panel6.add(panel7, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    final JPanel panel8 = new JPanel();
    phpRuntimePanel = panel8;
    panel8.setLayout(new BorderLayout(0, 0));
    jBTabbedPane1.addTab(DynamicBundle.getBundle("messages/PhpBundle", PhpProjectConfigurableForm.class).getString("PhpProjectConfigurable.php.runtime"), null, panel8, null);
    final JPanel panel9 = new JPanel();
    phpAnalysisPanel = panel9;
    panel9.setLayout(new BorderLayout(0, 0));
    jBTabbedPane1.addTab(DynamicBundle.getBundle("messages/PhpBundle", PhpProjectConfigurableForm.class).getString("PhpProjectConfigurable.analysis"), null, panel9, null);
    final JPanel panel10 = new JPanel();
    panel10.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    jBTabbedPane1.addTab(DynamicBundle.getBundle("messages/PhpBundle", PhpProjectConfigurableForm.class).getString("php.project.configurable.composer.configs.tab.name"), null, panel10, null);
    final JPanel panel11 = new JPanel();
    myComposerConfigsPanel = panel11;
    panel11.setLayout(new BorderLayout(0, 0));
    panel10.add(panel11, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    // Links the label to the combo so its mnemonic moves focus to the language level selector.
    jBLabel1.setLabelFor(phpLanguageLevelComboBox1);
  }

  /**
   * @noinspection ALL
   */
  private void $$$loadLabelText$$$(javax.swing.JLabel component, String text) {
    // An ampersand marks the next character as the mnemonic and is dropped; a double ampersand
    // gives one literal ampersand, and only the first marker counts, for example "Language &level"
    // shows "Language level" with mnemonic 'l' at index 9.
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        i++;
        // A trailing ampersand with no following character is dropped and ends the scan.
        if (i == text.length()) break;
        // After the first mnemonic, later single markers are still removed but their following
        // character is kept as plain text.
        if (!haveMnemonic && text.charAt(i) != '&') {
          haveMnemonic = true;
          mnemonic = text.charAt(i);
          mnemonicIndex = result.length();
        }
      }
      result.append(text.charAt(i));
    }
    component.setText(result.toString());
    if (haveMnemonic) {
      component.setDisplayedMnemonic(mnemonic);
      component.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    // Returns the same main panel as getComponent().
    return myMainPanel;
  }
}
