/*
 * Builds and drives the project-level PHP settings form: an embedded interpreter sub-form, a
 * language level combo, an editable include path table, a checkbox tree of runtime extensions
 * grouped by category, a default stubs folder and the exception analysis settings (call tree depth
 * and unchecked exception classes). The constructor only lays out widgets and wires listeners.
 * reset() loads every value from the project services, isModified() compares the widgets against
 * those same services, and apply() writes the widgets back. The extension tree root is shared
 * state that buildExtensionTree rebuilds from the project's runtime library roots, so any caller
 * that rebuilds must save and restore the check states by extension name. The depth combo's
 * confirmation listener is attached only by setCallTreeAnalysisDepthIndexWithoutEvent, which
 * reset() calls.
 */
package com.jetbrains.php.config;

import com.google.common.collect.ImmutableMap;
import com.intellij.icons.AllIcons;
import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComponentWithBrowseButton;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.TextComponentAccessor;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.IdeFocusManager;
import com.intellij.ui.AnActionButton;
import com.intellij.ui.AnActionButtonRunnable;
import com.intellij.ui.AnActionButtonUpdater;
import com.intellij.ui.CheckboxTree;
import com.intellij.ui.CheckboxTreeListener;
import com.intellij.ui.CheckedTreeNode;
import com.intellij.ui.ContextHelpLabel;
import com.intellij.ui.HideableTitledPanel;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.TableUtil;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.components.JBTabbedPane;
import com.intellij.ui.table.TableView;
import com.intellij.util.containers.TreeTraversal;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.JBDimension;
import com.intellij.util.ui.ListTableModel;
import com.intellij.util.ui.UIUtil;
import com.intellij.util.ui.tree.TreeUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.composer.ComposerConfigurationDialog;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersPhpInfoCacheImpl;
import com.jetbrains.php.config.library.PhpExtensionsDetectorKt;
import com.jetbrains.php.config.library.PhpIncludePathManager;
import com.jetbrains.php.config.library.PhpRuntimeLibraryRootsProvider;
import com.jetbrains.php.config.phpInfo.PhpInfo;
import com.jetbrains.php.util.ConfigurableForm;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.util.containers.ContainerUtil.list;
import static com.intellij.util.containers.ContainerUtil.newArrayList;
import static com.intellij.util.containers.ContainerUtil.newLinkedHashMap;
import static com.intellij.util.containers.ContainerUtil.newTroveMap;
import static com.intellij.util.containers.ContainerUtil.sorted;
import static com.jetbrains.php.config.PhpRuntimeConfiguration.getExtensionsWithoutDefault;
import static com.jetbrains.php.debug.PhpDebugUtil.unwrap;
import static com.jetbrains.php.debug.PhpDebugUtil.wrap;
import static java.lang.Integer.min;
import static java.util.Comparator.comparing;

/**
 * Many widget fields, such as myMainPanel and myTabbedPane, are not assigned anywhere in this
 * class. myAdvancedSettingsPanel and myLanguageLevelHelpLabel are assigned only in
 * createUIComponents, which the constructor does not call. The constructor dereferences all of
 * them, so they must already be set before its body runs.
 */
public class PhpProjectConfigurableForm implements ConfigurableForm {

  private JPanel myMainPanel;
  private JBTabbedPane myTabbedPane;
  private JPanel myIncludePathPanel;
  private HideableTitledPanel myAdvancedSettingsPanel;
  private JPanel myDefaultStubsPanel;
  private TextFieldWithBrowseButton myDefaultStubsPath;
  private PhpLanguageLevelComboBox myLanguageLevelComboBox;
  private JPanel myInterpreterPanel;
  private JBScrollPane myExtensionTreePanel;
  /**
   * Checkbox tree with a visible root, one inner node per non-empty category, and one leaf per
   * extension name; leaf check states are what getExtensions and setExtensions read and write.
   */
  private final CheckboxTree myExtensionTree;
  /**
   * Root node labelled "PHP Runtime"; buildExtensionTree clears and refills its children, so node
   * objects do not survive a rebuild.
   */
  final CheckedTreeNode myExtensionTreeRoot;
  /**
   * Warning label that is visible only while at least one leaf in the Core category is unchecked.
   */
  JBLabel myExtensionsValidationLabel;
  private JButton mySyncExtensionsWithInterpreterButton;
  private JPanel myThrowsTagAnalysis;
  /**
   * Holds the integers 0 to 3, so each item's value equals its index, which the listener and reset
   * rely on when they pass a value to setSelectedIndex.
   */
  private JComboBox<Integer> myCallTreeAnalysisDepth;
  private JPanel myUncheckedExceptionsPanel;
  /**
   * Each row is a Ref holding one exception class name, so a cell edit replaces the string inside
   * the existing row object.
   */
  private final TableView<Ref<String>> myUncheckedExceptionsTable = new TableView<>();
  private ContextHelpLabel myLanguageLevelHelpLabel;
  private final PhpInterpreterConfigurationForm myInterpreterConfigurationForm;
  /**
   * Kept in a field so setCallTreeAnalysisDepthIndexWithoutEvent can remove it and add it back
   * around programmatic selections.
   */
  private ItemListener myCallTreeAnalysisDepthItemListener;
  static final String IMPORT_ALL_ITEM = new String();
  /**
   * Each row is a Ref holding one include path; the row order is the order saved by apply and
   * compared by isModified.
   */
  final TableView<Ref<String>> myIncludePathTable = new TableView<>();

  @NotNull final Project myProject;

  /**
   * restrictSizes caps the widths of the language level combo and the interpreter field and fixes
   * the tab pane height; the stored settings are loaded by reset(), not here.
   */
  public PhpProjectConfigurableForm(@NotNull Project project, boolean restrictSizes) {
    myProject = project;

    // The workspace state is passed to the provider so the interpreter sub-form can start from the
    // project's current interpreter choice.
    PhpProjectWorkspaceConfiguration.State projectConfig =
      PhpProjectConfigurationFacade.getInstance(myProject).getProjectConfiguration();
    myInterpreterConfigurationForm = PhpInterpreterFormProvider.createForm(project, projectConfig);
    myInterpreterPanel.setLayout(new BorderLayout());
    myInterpreterPanel.add(myInterpreterConfigurationForm.getMainComponent(), BorderLayout.CENTER);

    // Single unnamed column whose cells are editable; setValue writes through Ref.set, so edits
    // change the row in place instead of replacing it.
    myIncludePathTable.setModelAndUpdateColumns(new ListTableModel(new ColumnInfo<Ref<String>, String>(StringUtil.EMPTY) {
      @Nullable
      @Override
      public String valueOf(Ref<String> item) {
        return item.get();
      }

      @Nullable
      @Override
      public String getMaxStringValue() {
        // Returns the longest entry so the column can size itself to it. For "/a" and "/usr/share"
        // it yields "/usr/share"; because the test is strictly greater, the first of several
        // equally long entries wins.
        String maxString = "";
        for (Ref<String> ref : myIncludePathTable.getListTableModel().getItems()) {
          if ((ref.get()).length() > maxString.length()) {
            maxString = ref.get();
          }
        }
        return maxString;
      }

      @Override
      public int getAdditionalWidth() {
        return 0;
      }

      @Override
      public void setValue(Ref<String> item, String value) {
        item.set(value);
      }

      @Override
      public boolean isCellEditable(Ref<String> item) {
        return true;
      }
    }));

    // The header is removed because the table has only one unnamed column.
    myIncludePathTable.setTableHeader(null);
    myIncludePathTable.getEmptyText().setText(PhpBundle.message("PhpProjectConfigurable.provide.include.path"));
    // The add button does not add a row directly; it shows a speed-search popup whose single
    // "Other..." action calls doSpecifyOther.
    ToolbarDecorator toolbarDecorator =
      ToolbarDecorator.createDecorator(myIncludePathTable, null).setAddAction(new AnActionButtonRunnable() {
        @Override
        public void run(AnActionButton button) {
          final DefaultActionGroup group = new DefaultActionGroup();
          group.add(new AnAction("Other...") {
            @Override
            public void actionPerformed(@NotNull AnActionEvent e) {
              doSpecifyOther();
            }
          });

          // The data context is taken from the include path panel so the popup is tied to this
          // form's component hierarchy.
          final DataContext context = DataManager.getInstance().getDataContext(myIncludePathPanel);
          JBPopupFactory.getInstance()
            .createActionGroupPopup("Select Include Path", group, context, JBPopupFactory.ActionSelectionAid.SPEEDSEARCH, false)
            .showUnderneathOf(button.getContextComponent());
        }
      });
    // Move up and move down are enabled only when the selected row holds non-blank text; a freshly
    // added empty or all-space row cannot be moved.
    AnActionButtonUpdater moveUpDownUpdater = new AnActionButtonUpdater() {
      @Override
      public boolean isEnabled(AnActionEvent e) {
        final Ref<String> selectedItem = myIncludePathTable.getSelectedObject();
        return selectedItem != null && !StringUtil.isEmptyOrSpaces(selectedItem.get());
      }
    };
    toolbarDecorator.setMoveUpActionUpdater(moveUpDownUpdater);
    toolbarDecorator.setMoveDownActionUpdater(moveUpDownUpdater);
    toolbarDecorator.addExtraAction(new AnActionButton("", AllIcons.ObjectBrowser.Sorted) {
      @Override
      public void actionPerformed(@NotNull AnActionEvent e) {
        // sorts the include path entries alphabetically
        List<Ref<String>> items = new ArrayList<>(myIncludePathTable.getListTableModel().getItems());
        // Sorts a copy with a case-insensitive comparison and hands it back through setItems so
        // the model replaces its list and notifies the table. For example, "Zend", "apc" becomes
        // "apc", "Zend". isModified compares order, so a sort alone counts as a change.
        items.sort(comparing(Ref::get, String::compareToIgnoreCase));
        myIncludePathTable.getListTableModel().setItems(items);
      }
    });
    myIncludePathPanel.add(toolbarDecorator.createPanel(), BorderLayout.CENTER);

    //region php runtime tab

    myExtensionTreeRoot = new CheckedTreeNode("PHP Runtime");
    // The renderer casts every node's user object to String, which holds because the root, the
    // category nodes and the extension leaves are all built from strings.
    myExtensionTree = new CheckboxTree(new CheckboxTree.CheckboxTreeCellRenderer() {
      @Override
      public void customizeRenderer(JTree tree,
                                    Object value,
                                    boolean selected,
                                    boolean expanded,
                                    boolean leaf,
                                    int row,
                                    boolean hasFocus) {
        CheckedTreeNode node = (CheckedTreeNode)value;
        String extension = (String)node.getUserObject();
        getTextRenderer().append(extension);
      }
    }, myExtensionTreeRoot) {
    };
    // The root stays visible so the "PHP Runtime" label is shown above the category nodes.
    myExtensionTree.setRootVisible(true);
    myExtensionTreePanel.setViewportView(myExtensionTree);

    // The tree has to be filled before it is expanded, otherwise there would be nothing to expand.
    buildExtensionTree();

    TreeUtil.expand(myExtensionTree, 1);

    // Hidden at start; only the checkbox listener below turns it on.
    myExtensionsValidationLabel.setVisible(false);
    myExtensionsValidationLabel.setIcon(UIUtil.getBalloonWarningIcon());
    myExtensionsValidationLabel
      .setText("<html>Note: core extensions are part of the PHP core and cannot be left out of a PHP binary with compilation options." +
               "</html>");
    myExtensionTree.addCheckboxTreeListener(new CheckboxTreeListener() {
      @Override
      public void nodeStateChanged(@NotNull CheckedTreeNode node) {
        // Unchecking a core extension shows the warning; the label is hidden again once no core extension is left unchecked.
        if ("Core".equals(PhpProjectConfigurableForm.EXTENSION_TO_CATEGORY.get(node.getUserObject()))) {
          // Runs the full scan only when the toggled node maps to Core. The "Core" category node
          // also triggers it, because "Core" is itself a key in EXTENSION_TO_CATEGORY. The scan is
          // limited to leaves, so category nodes never count as unchecked extensions.
          myExtensionsValidationLabel.setVisible(
            TreeUtil.treeNodeTraverser(myExtensionTreeRoot).traverse(TreeTraversal.POST_ORDER_DFS).filter(CheckedTreeNode.class)
              .filter(n -> n.isLeaf() && !n.isChecked() &&
                           "Core".equals(PhpProjectConfigurableForm.EXTENSION_TO_CATEGORY.get(n.getUserObject())))
              .isNotEmpty());
        }
      }
    });

    // Uses only the cached phpinfo for the selected interpreter; when nothing is cached for it the
    // click does nothing.
    mySyncExtensionsWithInterpreterButton.addActionListener(e -> {
      String interpreterName = myInterpreterConfigurationForm.getInterpreterName();
      PhpInfo phpInfo = PhpInterpretersPhpInfoCacheImpl.getInstance(project).getPhpInfo(interpreterName);
      if (phpInfo != null) {
        PhpExtensionsDetectorKt.detectAndApply(project, this, phpInfo, mySyncExtensionsWithInterpreterButton);
      }
    });
    // Whenever the interpreter selection changes, the sync button is enabled only if phpinfo is
    // already cached for the new interpreter.
    myInterpreterConfigurationForm.addInterpreterListener(e -> {
      String interpreterName = myInterpreterConfigurationForm.getInterpreterName();
      PhpInfo phpInfo = PhpInterpretersPhpInfoCacheImpl.getInstance(project).getPhpInfo(interpreterName);
      mySyncExtensionsWithInterpreterButton.setEnabled(phpInfo != null);
    });

    // The browse button picks a single folder and replaces the whole text of the field with its
    // path.
    myDefaultStubsPath.addActionListener(new ComponentWithBrowseButton.BrowseFolderActionListener(
      PhpBundle.message("PhpProjectConfigurable.select.default.stubs.path.title"),
      PhpBundle.message("PhpProjectConfigurable.select.default.stubs.path.description"), myDefaultStubsPath, project,
      FileChooserDescriptorFactory.createSingleFolderDescriptor(), TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT));

    // The advanced panel starts expanded. Selecting the tab at index 1 collapses it while the
    // stubs path is empty, which is why openPhpRuntimeTab selects the tab before reopening the
    // panel.
    myAdvancedSettingsPanel.setContentComponent(myDefaultStubsPanel);
    myAdvancedSettingsPanel.setOn(true);
    myTabbedPane.addChangeListener(e -> {
      if (myTabbedPane.getSelectedIndex() == 1 && myDefaultStubsPath.getText().isEmpty()) {
        myAdvancedSettingsPanel.setOn(false);
      }
    });

    //endregion
    //region code analysis tab

    myThrowsTagAnalysis.setBorder(IdeBorderFactory.createTitledBorder(PhpBundle.message("PhpProjectConfigurable.exception.analysis")));

    // Fills the depth combo and builds its listener, but does not register the listener.
    initCallTreeAnalysisDepthCombo();

    // Same single editable column as the include path table, without a longest-value width hint.
    myUncheckedExceptionsTable.setModelAndUpdateColumns(new ListTableModel(new ColumnInfo<Ref<String>, String>(StringUtil.EMPTY) {
      @Nullable
      @Override
      public String valueOf(Ref<String> item) {
        return item.get();
      }

      @Override
      public int getAdditionalWidth() {
        return 0;
      }

      @Override
      public void setValue(Ref<String> item, String value) {
        item.set(value);
      }

      @Override
      public boolean isCellEditable(Ref<String> item) {
        return true;
      }
    }));
    myUncheckedExceptionsTable.setTableHeader(null);
    myUncheckedExceptionsTable.getEmptyText().setText("All exceptions considered checked");
    final ToolbarDecorator uncheckedExceptionsToolbarDecorator =
      ToolbarDecorator.createDecorator(myUncheckedExceptionsTable, null).disableUpDownActions();
    // Both branches add an empty row that is opened for editing. Only a non-default project gets
    // the "Add Class..." label and class icon on the button.
    if (myProject.isDefault()) {
      uncheckedExceptionsToolbarDecorator.setAddAction(b -> addToUncheckedExceptionsTable(""));
    }
    else {
      uncheckedExceptionsToolbarDecorator.setAddAction(b -> addToUncheckedExceptionsTable(""))
        .setAddActionName("Add Class...").setAddIcon(PhpIcons.ADD_CLASS_ICON);
    }

    myUncheckedExceptionsPanel.add(uncheckedExceptionsToolbarDecorator.createPanel(), BorderLayout.CENTER);
    myUncheckedExceptionsPanel.setBorder(IdeBorderFactory.createTitledBorder(
      PhpBundle.message("PhpProjectConfigurable.exception.analysis.unchecked.exceptions"),
      false));

    //endregion

    if (restrictSizes) {
      // Fixed sizes for hosts that pass restrictSizes; the tab pane height is set to 250 and its
      // width is left as -1.
      myLanguageLevelComboBox.setMinimumAndPreferredWidth(350);
      myInterpreterConfigurationForm.myInterpreterComboBox.setTextFieldPreferredWidth(38);
      myTabbedPane.setPreferredSize(new JBDimension(-1, 250));
    }

    // Rechecks the Composer synchronization state each time the panel is shown, so the language
    // level combo is disabled whenever Composer currently drives it.
    getComponent().addComponentListener(new ComponentAdapter() {
      @Override
      public void componentShown(ComponentEvent e) {
        validate();
      }
    });

    // Ties the interpreter sub-form's lifetime to the project, so it is disposed with the project
    // rather than with this form.
    Disposer.register(project, myInterpreterConfigurationForm);
  }

  /**
   * When Composer's config is well configured and its state is SYNCHRONIZE, the language level
   * comes from Composer. The combo is then disabled and the help label with a link to the Composer
   * settings is shown in its place; otherwise the reverse.
   */
  final void validate() {
    ComposerDataService dataService = ComposerDataService.getInstance(myProject);
    boolean synchronize = dataService.isConfigWellConfigured() &&
                          dataService.getSynchronizationState().equals(ComposerDataService.SynchronizationState.SYNCHRONIZE);
    myLanguageLevelComboBox.setEnabled(!synchronize);
    myLanguageLevelHelpLabel.setVisible(synchronize);
  }

  /**
   * Maps exact, case-sensitive extension names to one of four categories. Guava's ImmutableMap
   * keeps insertion order, so the first appearance of each category value fixes the order of
   * category nodes: Core, Bundled, External, PECL. build() throws on a duplicate key, so every
   * name may be added only once.
   */
  private static final Map<String, String> EXTENSION_TO_CATEGORY;

  static {
    ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();

    // Core
    builder.put("Core", "Core");
    builder.put("csprng", "Core");
    builder.put("date", "Core");
    builder.put("regex", "Core");
    builder.put("filter", "Core");
    builder.put("hash", "Core");
    builder.put("Phar", "Core");
    builder.put("password", "Core");
    builder.put("Reflection", "Core");
    builder.put("session", "Core");
    builder.put("SPL", "Core");
    builder.put("standard", "Core");
    builder.put("superglobals", "Core");
    builder.put("tokenizer", "Core");
    builder.put("apache", "Core");
    builder.put("meta", "Core");

    // Bundled
    builder.put("bcmath", "Bundled");
    builder.put("calendar", "Bundled");
    builder.put("ctype", "Bundled");
    builder.put("dba", "Bundled");
    builder.put("exif", "Bundled");
    builder.put("fileinfo", "Bundled");
    builder.put("ftp", "Bundled");
    builder.put("gd", "Bundled");
    builder.put("iconv", "Bundled");
    builder.put("intl", "Bundled");
    builder.put("json", "Bundled");
    builder.put("mbstring", "Bundled");
    builder.put("pcntl", "Bundled");
    builder.put("pcre", "Bundled");
    builder.put("PDO", "Bundled");
    builder.put("posix", "Bundled");
    builder.put("shmop", "Bundled");
    builder.put("sysvmsg", "Bundled");
    builder.put("sysvsem", "Bundled");
    builder.put("sysvshm", "Bundled");
    builder.put("sockets", "Bundled");
    builder.put("sqlite3", "Bundled");
    builder.put("xmlrpc", "Bundled");
    builder.put("zlib", "Bundled");

    // External
    builder.put("bz2", "External");
    builder.put("curl", "External");
    builder.put("dom", "External");
    builder.put("enchant", "External");
    builder.put("gettext", "External");
    builder.put("gmp", "External");
    builder.put("imap", "External");
    builder.put("interbase", "External");
    builder.put("ldap", "External");
    builder.put("libxml", "External");
    builder.put("mcrypt", "External");
    builder.put("mssql", "External");
    builder.put("mysql", "External");
    builder.put("mysqli", "External");
    builder.put("oci8", "External");
    builder.put("odbc", "External");
    builder.put("Zend OPcache", "External");
    builder.put("openssl", "External");
    builder.put("pdo_ibm", "External");
    builder.put("pdo_mysql", "External");
    builder.put("pdo_pgsql", "External");
    builder.put("pdo_sqlite", "External");
    builder.put("pgsql", "External");
    builder.put("pspell", "External");
    builder.put("readline", "External");
    builder.put("recode", "External");
    builder.put("SimpleXML", "External");
    builder.put("snmp", "External");
    builder.put("soap", "External");
    builder.put("sodium", "External");
    builder.put("sybase", "External");
    builder.put("tidy", "External");
    builder.put("wddx", "External");
    builder.put("xml", "External");
    builder.put("xmlreader", "External");
    builder.put("xmlwriter", "External");
    builder.put("xsl", "External");
    builder.put("zip", "External");

    // PECL
    builder.put("apc", "PECL");
    builder.put("apcu", "PECL");
    builder.put("cubrid", "PECL");
    builder.put("gearman", "PECL");
    builder.put("geoip", "PECL");
    builder.put("gmagick", "PECL");
    builder.put("http", "PECL");
    builder.put("ibm_db2", "PECL");
    builder.put("imagick", "PECL");
    builder.put("inotify", "PECL");
    builder.put("libevent", "PECL");
    builder.put("mailparse", "PECL");
    builder.put("memcache", "PECL");
    builder.put("memcached", "PECL");
    builder.put("mime_magic", "PECL");
    builder.put("ming", "PECL");
    builder.put("mongo", "PECL");
    builder.put("mongodb", "PECL");
    builder.put("ncurses", "PECL");
    builder.put("oauth", "PECL");
    builder.put("Parle", "PECL");
    builder.put("pthreads", "PECL");
    builder.put("SplType", "PECL");
    builder.put("SQLite", "PECL");
    builder.put("sqlsrv", "PECL");
    builder.put("ssh2", "PECL");
    builder.put("solr", "PECL");
    builder.put("svn", "PECL");
    builder.put("sync", "PECL");
    builder.put("wincache", "PECL");
    builder.put("xhprof", "PECL");
    builder.put("yaml", "PECL");
    builder.put("yaf", "PECL");

    EXTENSION_TO_CATEGORY = builder.build();
  }

  /**
   * Rebuilds the category and extension nodes from scratch, so all check states are lost. apply
   * keeps them by calling getExtensions before the rebuild and setExtensions after it, and reset
   * follows a rebuild with setExtensions.
   */
  private void buildExtensionTree() {
    myExtensionTreeRoot.removeAllChildren();

    Map<String, CheckedTreeNode> categories = newLinkedHashMap();
    for (String category : EXTENSION_TO_CATEGORY.values()) {
      if (!categories.containsKey(category)) {
        categories.put(category, new CheckedTreeNode(category));
      }
    }
    // Keyed by null because EXTENSION_TO_CATEGORY.get returns null for any name it lacks, and
    // LinkedHashMap accepts a null key. For example, a root named "xdebug" lands under "Others",
    // which is always the last category.
    categories.put(null, new CheckedTreeNode("Others")); //category for unknown extensions

    final Set<VirtualFile> extensions = PhpRuntimeLibraryRootsProvider.getLibraryRootsBeforeFiltering(myProject);
    // Leaves are added in case-insensitive name order; for example, SPL, apcu, bcmath becomes
    // apcu, bcmath, SPL.
    for (VirtualFile extensionFile : sorted(extensions, comparing(VirtualFile::getName, String::compareToIgnoreCase))) {
      String extension = extensionFile.getName();
      String category = EXTENSION_TO_CATEGORY.get(extension);
      categories.get(category).add(new CheckedTreeNode(extension));
    }

    // A category with no extensions is a leaf. It is skipped so that empty categories do not
    // appear, and so that getExtensions, which treats every leaf as an extension, does not report
    // it.
    for (CheckedTreeNode category : categories.values()) {
      if (!category.isLeaf()) {
        myExtensionTreeRoot.add(category);
      }
    }

    ((DefaultTreeModel)myExtensionTree.getModel()).reload();
  }

  /**
   * Returns the same immutable map, so callers cannot alter the categories.
   */
  @NotNull
  public static Map<String, String> getExtensionToCategory() {
    return EXTENSION_TO_CATEGORY;
  }

  private void initCallTreeAnalysisDepthCombo() {
    // Values 0, 1, 2, 3, so index and value always match.
    Integer[] items = IntStream.rangeClosed(0, 3).boxed().toArray(Integer[]::new);
    myCallTreeAnalysisDepth.setModel(new DefaultComboBoxModel<>(items));
    // The listener remembers the last deselected value. A new selection that is both higher than
    // that value and above 1 needs a confirmation; refusing restores the previous value. For
    // example, 1 to 2 asks, 0 to 1 does not, and 3 to 2 does not.
    myCallTreeAnalysisDepthItemListener = new ItemListener() {
      private int prev;

      @Override
      public void itemStateChanged(ItemEvent item) {
        int currentItem = (Integer)item.getItem();
        if (item.getStateChange() == ItemEvent.DESELECTED) {
          // Swing sends DESELECTED for the old item before SELECTED for the new one, so prev holds
          // the value being left by the time the selection event arrives.
          prev = currentItem;
        }
        else if (item.getStateChange() == ItemEvent.SELECTED) {
          if (currentItem > prev &&
              currentItem > 1 &&
              Messages.showYesNoDialog(
                PhpBundle.message("phpdoc.code.style.throws.analysis.depth.performance.note.message"),
                PhpBundle.message("phpdoc.code.style.throws.analysis.depth.performance.note.title"),
                "Proceed", "Cancel", Messages.getWarningIcon()) != Messages.YES) {
            // prev is a value from 0 to 3 and therefore also a valid index. The revert runs with
            // the listener detached, so it neither asks again nor overwrites prev.
            setCallTreeAnalysisDepthIndexWithoutEvent(prev);
          }
        }
      }
    };
  }

  @Override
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
    return myLanguageLevelComboBox.getLanguageLevel();
  }

  @NotNull
  public List<String> getIncludePath() {
    // Unwraps the row Refs into plain strings in table order, including any empty rows.
    return unwrap(myIncludePathTable.getListTableModel().getItems());
  }

  @NotNull
  public String getDefaultStubsPath() {
    return myDefaultStubsPath.getText();
  }

  @Nullable
  final PhpInterpreter findSelectedInterpreter() {
    return myInterpreterConfigurationForm.findSelectedInterpreter();
  }

  final void doSpecifyOther() {
    // Cancelling the folder chooser still adds an empty row, opened for editing, so a path can be
    // typed by hand.
    final VirtualFile file = FileChooser.chooseFile(FileChooserDescriptorFactory.createSingleFolderDescriptor(), myProject, null);
    if (file == null) {
      addPathToIncludePathTable("");
    }
    else {
      addPathToIncludePathTable(file.getPresentableUrl());
    }
  }

  private void addPathToIncludePathTable(@NotNull String path) {
    addPathToIncludePathTable(list(path));
  }

  private void addPathToIncludePathTable(@NotNull List<String> paths) {
    addToTable(paths, myIncludePathTable);
  }

  final void addToUncheckedExceptionsTable(@NotNull String fqn) {
    addToTable(list(fqn), myUncheckedExceptionsTable);
  }

  /**
   * Appends the given strings as rows, selects the new rows, opens the last one for editing and
   * moves focus into its editor. An empty list adds nothing and returns before touching the
   * selection.
   */
  private static void addToTable(@NotNull List<String> paths, @NotNull TableView<Ref<String>> table) {
    ListTableModel<Ref<String>> tableModel = table.getListTableModel();
    // Any edit in progress is committed or cancelled first, so it is not lost when rows are added
    // and editing moves to a new cell.
    TableUtil.stopEditing(table);
    int rowCount = table.getRowCount();
    tableModel.addRows(wrap(paths));
    if (rowCount == table.getRowCount()) return; // nothing was added

    // For example, with 3 rows and 2 paths added, the model has 5 rows: row 4 is edited and rows 3
    // to 4 are selected.
    final int modelRowIndex = tableModel.getRowCount() - 1;
    table.editCellAt(modelRowIndex, 0);
    table.setRowSelectionInterval(modelRowIndex - paths.size() + 1, modelRowIndex);
    table.setColumnSelectionInterval(0, 0);
    table.getParent().repaint();

    // The editor component is non-null only if editCellAt actually started editing. Focus is
    // requested after pending focus changes settle, so the new cell can be typed into at once.
    final Component editorComponent = table.getEditorComponent();
    if (editorComponent != null) {
      final Rectangle cellRect = editorComponent.getBounds();
      table.scrollRectToVisible(cellRect);
      IdeFocusManager.getGlobalInstance()
        .doWhenFocusSettlesDown(() -> IdeFocusManager.getGlobalInstance().requestFocus(editorComponent, true));
    }
  }

  @Override
  public boolean isModified() {
    // Checks run from cheapest to most specific and stop at the first difference; the interpreter
    // sub-form decides for itself whether it changed.
    if (myInterpreterConfigurationForm.isModified()) {
      return true;
    }
    final PhpRuntimeConfiguration runtimeConfiguration = PhpRuntimeConfiguration.getInstance(myProject);
    // Both sides pass through getExtensionsWithoutDefault before comparing, so entries that call
    // drops cannot by themselves mark the form modified.
    if (!getExtensionsWithoutDefault(getExtensions()).equals(getExtensionsWithoutDefault(runtimeConfiguration.getExtensions()))) {
      return true;
    }
    if (!getDefaultStubsPath().equals(runtimeConfiguration.getDefaultStubsPath())) {
      return true;
    }
    PhpProjectConfigurationFacade facade = PhpProjectConfigurationFacade.getInstance(myProject);
    // Reference comparison between the combo's selected item and the stored level.
    if (myLanguageLevelComboBox.getSelectedItem() != facade.getLanguageLevel()) {
      return true;
    }
    PhpIncludePathManager includePathManager = PhpIncludePathManager.getInstance(myProject);
    // List equality is order-sensitive, so reordering or sorting the include path counts as a
    // change.
    if (!unwrap(myIncludePathTable.getListTableModel().getItems()).equals(includePathManager.getIncludePath())) {
      return true;
    }
    final PhpAnalysisConfiguration analysisConfiguration = PhpAnalysisConfiguration.getInstance(myProject);
    if (analysisConfiguration.getCallTreeAnalysisDepth() != getCallTreeAnalysisDepth()) {
      return true;
    }
    // Compared as sets, so duplicate rows and row order are ignored.
    if (!getUncheckedExceptions().equals(analysisConfiguration.getUncheckedExceptions())) {
      return true;
    }
    return false;
  }

  @Override
  public void apply() {
    // The interpreter sub-form applies itself first, then each service gets the widget values.
    myInterpreterConfigurationForm.apply();
    PhpProjectConfigurationFacade facade = PhpProjectConfigurationFacade.getInstance(myProject);
    facade.setLanguageLevel(getLanguageLevel());
    PhpRuntimeConfiguration runtimeConfiguration = PhpRuntimeConfiguration.getInstance(myProject);
    // When the stubs path differs from the stored one, the tree is rebuilt and the current check
    // states are restored by name. Extensions that no longer appear are dropped, and new ones come
    // in checked because setExtensions defaults missing names to true.
    if (!getDefaultStubsPath().equals(runtimeConfiguration.getDefaultStubsPath())) {
      Map<String, Boolean> extensions = getExtensions();
      buildExtensionTree();
      setExtensions(extensions);
    }
    // Saved from the tree after any rebuild, so only the names present in the tree are stored.
    runtimeConfiguration.setExtensions(getExtensions());
    runtimeConfiguration.setDefaultStubsPath(getDefaultStubsPath());

    PhpIncludePathManager includePathManager = PhpIncludePathManager.getInstance(myProject);
    includePathManager.setIncludePath(getIncludePath());

    final PhpAnalysisConfiguration analysisConfiguration = PhpAnalysisConfiguration.getInstance(myProject);
    analysisConfiguration.setCallTreeAnalysisDepth(getCallTreeAnalysisDepth());
    analysisConfiguration.setUncheckedExceptions(getUncheckedExceptions());

  }

  @NotNull
  public Map<String, Boolean> getExtensions() {
    // Maps each leaf's name to its checked state; category nodes with children are skipped. If two
    // leaves share a name, the one visited last decides the value.
    Map<String, Boolean> extensions = newTroveMap();
    TreeUtil.treeNodeTraverser(myExtensionTreeRoot).traverse(TreeTraversal.POST_ORDER_DFS).processEach(node -> {
      CheckedTreeNode leaf = (CheckedTreeNode)node;
      if (leaf.isLeaf()) {
        extensions.put((String)leaf.getUserObject(), leaf.isChecked());
      }
      return true;
    });
    return extensions;
  }

  public int getCallTreeAnalysisDepth() {
    // Unboxes the selected item, a value from 0 to 3.
    return (Integer)myCallTreeAnalysisDepth.getSelectedItem();
  }

  @NotNull
  public Set<String> getUncheckedExceptions() {
    // Collected into a set, so duplicate rows collapse; an empty row contributes the empty string.
    return StreamEx.of(myUncheckedExceptionsTable.getListTableModel().getItems()).map(Ref::get).toSet();
  }

  @Override
  public void reset() {
    myInterpreterConfigurationForm.reset();
    PhpProjectConfigurationFacade facade = PhpProjectConfigurationFacade.getInstance(myProject);
    myLanguageLevelComboBox.setLanguageLevel(facade.getLanguageLevel());
    PhpRuntimeConfiguration runtimeConfiguration = PhpRuntimeConfiguration.getInstance(myProject);
    // Compares the field's current text with the stored path before the field is overwritten
    // below. The tree is rebuilt only when they differ, and the stored states are then applied in
    // either case.
    if (!getDefaultStubsPath().equals(runtimeConfiguration.getDefaultStubsPath())) {
      buildExtensionTree();
    }
    setExtensions(runtimeConfiguration.getExtensions());
    myDefaultStubsPath.setText(runtimeConfiguration.getDefaultStubsPath());

    PhpIncludePathManager includePathManager = PhpIncludePathManager.getInstance(myProject);
    final List<Ref<String>> items = wrap(includePathManager.getIncludePath());
    myIncludePathTable.getListTableModel().setItems(items.isEmpty() ? new ArrayList<>() : items);

    final PhpAnalysisConfiguration analysisConfiguration = PhpAnalysisConfiguration.getInstance(myProject);
    // Clamped to 3 because the combo only has indices 0 to 3; a stored 5 selects 3. It is set
    // without an event, so no confirmation appears during a reset.
    setCallTreeAnalysisDepthIndexWithoutEvent(min(analysisConfiguration.getCallTreeAnalysisDepth(), 3));
    // Copies the stored set into a new list for the model; the row order follows the set's
    // iteration order.
    myUncheckedExceptionsTable.getListTableModel().setItems(newArrayList(wrap(analysisConfiguration.getUncheckedExceptions())));
  }

  public void setExtensions(@NotNull Map<String, Boolean> extensions) {
    // Every leaf is set from the map by name, and a name missing from the map is checked. Inner
    // nodes are not looked up.
    TreeUtil.treeNodeTraverser(myExtensionTreeRoot).traverse(TreeTraversal.POST_ORDER_DFS).processEach(node -> {
      CheckedTreeNode leaf = (CheckedTreeNode)node;
      if (leaf.isLeaf()) {
        myExtensionTree.setNodeState(leaf, extensions.getOrDefault(leaf.getUserObject(), true));
      }
      return true;
    });
  }

  //region custom listeners

  private void setCallTreeAnalysisDepthIndexWithoutEvent(int index) {
    // Detaching the listener keeps programmatic selections from prompting or changing prev. The
    // finally block adds it back even if setSelectedIndex throws. This is also where the listener
    // is first registered, because Swing ignores removing a listener that was never added.
    try {
      myCallTreeAnalysisDepth.removeItemListener(myCallTreeAnalysisDepthItemListener);
      myCallTreeAnalysisDepth.setSelectedIndex(index);
    }
    finally {
      myCallTreeAnalysisDepth.addItemListener(myCallTreeAnalysisDepthItemListener);
    }
  }


  //endregion

  //region gui tab

  private void createUIComponents() {
    // Creates the two custom-built components that the constructor uses.
    myAdvancedSettingsPanel = new HideableTitledPanel(PhpBundle.message("PhpProjectConfigurable.advanced.settings"), false);
    String title = PhpBundle.message("action.detect.settings.sync.turned.on.title");
    String description = PhpBundle.message("action.detect.settings.sync.turned.on");
    String description2 = PhpBundle.message("actions.detect.common.setting.from.composer.show.settings");
    // The help label's link opens the Composer configuration dialog. If the user applies it,
    // validate() reruns so the language level combo follows the new synchronization state.
    myLanguageLevelHelpLabel = ContextHelpLabel.createWithLink(title, description, description2, () -> {
      ComposerDataService composerDataService = ComposerDataService.getInstance(myProject);
      boolean applied = new ComposerConfigurationDialog(myProject, composerDataService, true, false).showAndGet();
      if (applied) {
        validate();
      }
    });
  }

  public void openPhpRuntimeTab(boolean openDefaultStubsPanel, @Nullable String extension) {
    // Tab index 1 is selected first, because the tab change listener may collapse the advanced
    // panel when the stubs path is empty; reopening it afterwards wins.
    myTabbedPane.setSelectedIndex(1);
    if (openDefaultStubsPanel) {
      myAdvancedSettingsPanel.setOn(true);
    }
    if (extension != null) {
      // Finds leaves whose name equals the given extension exactly, then expands the parent
      // category, selects the leaf and scrolls it into view. If no leaf matches, only the tab
      // switch happens; if several match, the last one visited stays selected.
      TreeUtil.treeNodeTraverser(myExtensionTreeRoot).traverse(TreeTraversal.POST_ORDER_DFS).processEach(node -> {
        CheckedTreeNode leaf = (CheckedTreeNode)node;
        if (leaf.isLeaf() && extension.equals(leaf.getUserObject())) {
          TreePath path = TreeUtil.getPath(myExtensionTreeRoot, leaf);
          myExtensionTree.expandPath(path.getParentPath());
          myExtensionTree.setSelectionPath(path);
          myExtensionTree.scrollPathToVisible(path);
        }
        return true;
      });
    }
  }

  //endregion
}
