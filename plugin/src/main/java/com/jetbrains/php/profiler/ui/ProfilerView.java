/*
 * Shows one profiler snapshot as an editor: an execution statistics table and a call tree sit in
 * the upper tabs, and callees and callers trees for the selected callable sit in the lower tabs. A
 * selection in either upper view goes through MyListSelectionListener into onCallableSelected.
 * That method waits 200 ms for selections to settle, then multicasts the callable to the callees
 * and callers views, and each rebuilds its tree model rooted at that callable. All views read data
 * and the current time unit through this object as their ProfilerViewFacade, so renderers see a
 * unit change after a plain repaint. The tree nodes are lazy and ask the wrapped ProfilerModel for
 * callees or callers only when a node is expanded.
 */
package com.jetbrains.php.profiler.ui;

import com.intellij.execution.ui.RunnerLayoutUi;
import com.intellij.execution.ui.layout.PlaceInGrid;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.CommonShortcuts;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.actionSystem.ShortcutSet;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.ui.ColoredTableCellRenderer;
import com.intellij.ui.ColoredTreeCellRenderer;
import com.intellij.ui.PopupHandler;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.SimpleColoredComponent;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.TableSpeedSearch;
import com.intellij.ui.TreeTableSpeedSearch;
import com.intellij.ui.components.JBTabbedPane;
import com.intellij.ui.content.Content;
import com.intellij.ui.table.TableView;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.Alarm;
import com.intellij.util.EventDispatcher;
import com.intellij.util.containers.Convertor;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.ListTableModel;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.servers.PhpServer;
import com.jetbrains.php.profiler.ProfilerModelWrapper;
import com.jetbrains.php.profiler.ProfilerSnapshotFileEditor;
import com.jetbrains.php.profiler.ProfilerUtil;
import com.jetbrains.php.profiler.model.ProfilerModel;
import com.jetbrains.php.profiler.model.ProfilerModel.Call;
import com.jetbrains.php.profiler.model.ProfilerModel.Callable;
import com.jetbrains.php.profiler.model.ProfilerModel.SourceCallable;
import com.jetbrains.php.ui.PhpServerComboBox;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EventListener;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @see ProfilerViewFacade
 */
public class ProfilerView extends ProfilerSnapshotFileEditor implements ProfilerViewFacade {

  /**
   * Takes the node at the end of the path and hands its user object to the table converter. A root
   * whose user object is not a Callable therefore yields "" and never matches. The table converter
   * is declared later but is read only inside convert, after class initialization has set both
   * fields.
   */
  private static final Convertor<TreePath, String> TREE_SPEED_SEARCH_CONVERTOR = new Convertor<TreePath, String>() {
    @Override
    public String convert(TreePath path) {
      final DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
      if (node != null) {
        return TABLE_SPEED_SEARCH_CONVERTOR.convert(node.getUserObject());
      }
      return "";
    }
  };
  /**
   * Turns a row value into the text typed speed search matches against; anything other than a
   * Callable maps to "" so it never matches.
   */
  private static final Convertor<Object, String> TABLE_SPEED_SEARCH_CONVERTOR = new Convertor<Object, String>() {
    @Override
    public String convert(Object object) {
      if (object instanceof Callable) {
        return ((Callable)object).getSearchKey();
      }
      return "";
    }
  };
  /**
   * Orders callables by their search key with String.compareTo, so sorting is lexicographic and
   * case-sensitive. Both the flat table's callable column and the tree table's callable column use
   * it.
   */
  private static final Comparator<Callable> TABLE_CALLABLE_SEARCH_KEY_COMPARATOR = new Comparator<Callable>() {
    @Override
    public int compare(final Callable o1, final Callable o2) {
      final String first = o1.getSearchKey();
      final String second = o2.getSearchKey();
      return first.compareTo(second);
    }
  };
  /**
   * Orders callables by the file path ProfilerUtil reports for them, ignoring case (the false
   * argument).
   */
  private static final Comparator<Callable> CALLABLE_FILE_PATH_COMPARATOR = new Comparator<Callable>() {
    @Override
    public int compare(@NotNull final Callable o1, @NotNull final Callable o2) {
      return StringUtil.compare(ProfilerUtil.getFilePath(o1), ProfilerUtil.getFilePath(o2), false);
    }
  };

  /**
   * Ids under which each view is registered with the runner layout in buildContents.
   */
  private static final String SUMMARY_CONTENT = "SummaryContent";
  private static final String EXECUTION_STATISTICS_CONTENT = "ExecutionStatisticsContent";
  private static final String CALL_TREE_CONTENT = "CallTreeContent";
  private static final String CALLEES_TREE_CONTENT = "CalleesContent";
  private static final String CALLERS_TREE_CONTENT = "CallersContent";

  /**
   * Assigned only inside setupUI, which the constructor runs first, so these cannot be final.
   */
  private JPanel myMainPanel;
  private JTabbedPane myGlobalViewsTabbedPane;
  private JPanel myExecutionStatisticsPanel;
  private JPanel myCallTreePanel;
  private JTabbedPane myLocalViewsTabbedPane;
  private JPanel myCalleesPanel;
  private JPanel myCallersPanel;
  private PhpServerComboBox myServerComboBox;
  private ProfilerTimeMeasurementComboBox myProfilerTimeMeasurementComboBox;

  /**
   * Debounces selection changes; it runs its requests on the Swing thread, where the callees and
   * callers views may safely replace their models.
   */
  private final Alarm myAlarm;
  /**
   * Multicasts a selected callable to every registered CallableSelectedListener, here the callees
   * and callers views.
   */
  private final EventDispatcher<CallableSelectedListener> myDispatcher;

  @NotNull private final RunnerLayoutUi myUi;
  private final SummaryView mySummaryView;
  private final ExecutionStatisticView myExecutionStatisticsView;
  private final CallTreeView myCallTreeView;
  private final CalleesTreeView myCalleesTreeView;
  private final CallersTreeView myCallersTreeView;
  @NotNull private final ProfilerModelWrapper myModelWrapper;

  /**
   * Receives the callable chosen in an upper view; null means nothing is selected.
   */
  private interface CallableSelectedListener extends EventListener {
    void onCallableSelected(@Nullable Callable callable);
  }

  public ProfilerView(@NotNull final Project project, @NotNull final VirtualFile file, @NotNull final ProfilerModelWrapper modelWrapper) {
    super(project, file);
    // setupUI must run before anything else, because the combo boxes and panels used below are
    // created there.
    setupUI();

    myAlarm = new Alarm(Alarm.ThreadToUse.SWING_THREAD);
    myDispatcher = EventDispatcher.create(CallableSelectedListener.class);
    // Must be set before the views are built: their column infos call getModelWrapper on this
    // object during construction.
    myModelWrapper = modelWrapper;

    // The runner layout is filled by buildContents but is never added to myMainPanel. getComponent
    // returns the form panel built by setupUI.
    myUi = RunnerLayoutUi.Factory.getInstance(project).create("", "", "", project);
    mySummaryView = new SummaryView();
    myExecutionStatisticsView = new ExecutionStatisticView(this);
    myCallTreeView = new CallTreeView(this);
    myCalleesTreeView = new CalleesTreeView(this);
    myCallersTreeView = new CallersTreeView(this);

    // Registered with this editor as parent disposable, so the listeners are removed when the
    // editor is disposed.
    myDispatcher.addListener(myCalleesTreeView, this);
    myDispatcher.addListener(myCallersTreeView, this);

    // Only the two upper views feed selection; each listener reads the selected callable from its
    // own table.
    myExecutionStatisticsView.getSelectionModel().addListSelectionListener(new MyListSelectionListener(myExecutionStatisticsView));
    myCallTreeView.getSelectionModel().addListSelectionListener(new MyListSelectionListener(myCallTreeView));

    // Time renderers query getTimeMeasurementUnit while painting, so a unit change needs only a
    // repaint, not new models.
    myProfilerTimeMeasurementComboBox.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        repaintViews();
      }
    });

    buildContents();
    buildUi();
    registerShortcuts();
    installPopups();
  }

  /**
   * Repaints all four views so cells rendered with the time unit pick up the current choice.
   */
  final void repaintViews() {
    myExecutionStatisticsView.repaint();
    myCallTreeView.repaint();
    myCalleesTreeView.repaint();
    myCallersTreeView.repaint();
  }

  /**
   * Registers the five views with the runner layout as pinned, non-closeable contents: statistics
   * and call tree on the left and callees and callers at the bottom of grid cell 0, and the
   * summary in the centre of cell 1.
   */
  private void buildContents() {
    final Content summaryContent =
      myUi.createContent(SUMMARY_CONTENT, mySummaryView, "Summary", null, null);
    summaryContent.setCloseable(false);
    summaryContent.setPinned(true);
    myUi.addContent(summaryContent, 1, PlaceInGrid.center, false);

    final Content executionStatisticsContent = myUi.createContent(EXECUTION_STATISTICS_CONTENT,
                                                                  ScrollPaneFactory.createScrollPane(myExecutionStatisticsView),
                                                                  "Execution statistics", null,
                                                                  null);
    executionStatisticsContent.setCloseable(false);
    executionStatisticsContent.setPinned(true);
    myUi.addContent(executionStatisticsContent, 0, PlaceInGrid.left, false);

    final Content callTreeContent =
      myUi.createContent(CALL_TREE_CONTENT, ScrollPaneFactory.createScrollPane(myCallTreeView),
                         "Call tree", null, null);
    callTreeContent.setCloseable(false);
    callTreeContent.setPinned(true);
    myUi.addContent(callTreeContent, 0, PlaceInGrid.left, false);

    final Content calleesTreeContent =
      myUi.createContent(CALLEES_TREE_CONTENT, ScrollPaneFactory.createScrollPane(myCalleesTreeView),
                         "Callees", null, null);
    calleesTreeContent.setCloseable(false);
    calleesTreeContent.setPinned(true);
    myUi.addContent(calleesTreeContent, 0, PlaceInGrid.bottom, false);

    final Content callersTreeContent =
      myUi.createContent(CALLERS_TREE_CONTENT, ScrollPaneFactory.createScrollPane(myCallersTreeView),
                         "Callers", null, null);
    callersTreeContent.setCloseable(false);
    callersTreeContent.setPinned(true);
    myUi.addContent(callersTreeContent, 0, PlaceInGrid.bottom, false);
  }


  /**
   * Places each view inside a fresh scroll pane in its form panel. A Swing component has only one
   * parent, so these scroll panes take over the views from the ones created in buildContents; that
   * call order decides where the views end up.
   */
  private void buildUi() {
    myServerComboBox.reset(getProject());
    myExecutionStatisticsPanel.add(ScrollPaneFactory.createScrollPane(myExecutionStatisticsView), BorderLayout.CENTER);
    myCallTreePanel.add(ScrollPaneFactory.createScrollPane(myCallTreeView), BorderLayout.CENTER);
    myCalleesPanel.add(ScrollPaneFactory.createScrollPane(myCalleesTreeView), BorderLayout.CENTER);
    myCallersPanel.add(ScrollPaneFactory.createScrollPane(myCallersTreeView), BorderLayout.CENTER);
  }

  /**
   * Binds the edit-source shortcut to the action registered as "ProfilerJumpToSource" on each
   * view, owned by this editor. Every view answers PSI_ELEMENT through getData, which is how the
   * selection reaches code that asks for the data context.
   */
  private void registerShortcuts() {
    final ActionManager actionManager = ActionManager.getInstance();
    final ShortcutSet editSourceShortcutSet = CommonShortcuts.getEditSource();
    final AnAction jumpToSourceAction = actionManager.getAction("ProfilerJumpToSource");

    jumpToSourceAction.registerCustomShortcutSet(editSourceShortcutSet, myExecutionStatisticsView, this);
    jumpToSourceAction.registerCustomShortcutSet(editSourceShortcutSet, myCallTreeView, this);
    jumpToSourceAction.registerCustomShortcutSet(editSourceShortcutSet, myCalleesTreeView, this);
    jumpToSourceAction.registerCustomShortcutSet(editSourceShortcutSet, myCallersTreeView, this);
  }

  /**
   * Installs the shared "ProfilerPopupActions" group on each view under its own place name, so
   * actions can tell which view the menu came from.
   */
  private void installPopups() {
    PopupHandler.installPopupHandler(myExecutionStatisticsView, "ProfilerPopupActions", "ExecutionStatisticsViewPopup");
    PopupHandler.installPopupHandler(myCallTreeView, "ProfilerPopupActions", "CallTreeViewPopup");
    PopupHandler.installPopupHandler(myCalleesTreeView, "ProfilerPopupActions", "CalleesTreeViewPopup");
    PopupHandler.installPopupHandler(myCallersTreeView, "ProfilerPopupActions", "CallersTreeViewPopup");
  }

  /**
   * Cancels any pending delivery before scheduling a new one, so only the last of a quick series
   * of selections reaches the listeners. For example, selections at 0 ms and 100 ms deliver once,
   * at 300 ms, with the second callable. Passing the current modality state lets the request run
   * even while a modal dialog is open.
   */
  public void onCallableSelected(@Nullable final Callable callable) {
    myAlarm.cancelAllRequests();
    myAlarm.addRequest(new Runnable() {
      @Override
      public void run() {
        myDispatcher.getMulticaster().onCallableSelected(callable);
      }
    }, 200, ModalityState.current());
  }

  /**
   * Returns the form panel built by setupUI.
   */
  @NotNull
  @Override
  public JComponent getComponent() {
    return myMainPanel;
  }

  /**
   * The statistics table gets focus first because it is the view from which selections start.
   */
  @Override
  public JComponent getPreferredFocusedComponent() {
    return myExecutionStatisticsView;
  }

  @NotNull
  @Override
  public ProfilerModelWrapper getModelWrapper() {
    return myModelWrapper;
  }

  @Nullable
  @Override
  public PhpServer getServer() {
    return myServerComboBox.getSelectedServer();
  }

  @Override
  @NotNull
  public ProfilerTimeMeasurementUnit getTimeMeasurementUnit() {
    return myProfilerTimeMeasurementComboBox.getTimeMeasurementUnit();
  }

  /**
   * Resolves a callable to its PSI element for navigation; a null callable, such as an empty
   * selection or a root without a callable, gives null. The lookup uses the facade's project and a
   * file locator built from the same facade.
   */
  @Nullable
  public static PsiElement findElement(@NotNull final ProfilerViewFacade viewFacade, @Nullable final Callable callable) {
    if (callable == null) {
      return null;
    }

    final Project project = viewFacade.getProject();
    return callable.findElement(project, ProfilerUtil.createFileLocator(viewFacade));
  }

  /**
   * Returns the callable behind the selected row, or null when no row is selected or the value is
   * of another type.
   */
  @Nullable
  private static Callable getSelectedCallable(@NotNull final JTable table) {
    final int index = table.getSelectedRow();
    if (index > -1) {
      // Sorting makes view rows differ from model rows, so the view index must be converted before
      // reading the model.
      final int modelIndex = table.convertRowIndexToModel(index);
      // Flat tables hold a Callable in column 0. When column 0 holds a tree node, the node is
      // unwrapped, and a caller root may give null.
      final Object object = table.getModel().getValueAt(modelIndex, 0);
      if (object instanceof Callable) {
        return (Callable)object;
      }
      else if (object instanceof CallTreeNode) {
        return ((CallTreeNode)object).getCallee();
      }
      else if (object instanceof CalleeTreeNode) {
        return ((CalleeTreeNode)object).getCallee();
      }
      else if (object instanceof CallerTreeNode) {
        return ((CallerTreeNode)object).getCaller();
      }
    }
    return null;
  }

  // Builds the component tree that the GUI form describes
  private void setupUI() {
    final JPanel mainPanel = new JPanel();
    myMainPanel = mainPanel;
    // Two rows: the toolbar in row 0 and the split pane with both tab groups in row 1.
    mainPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));

    final JSplitPane splitPane = new JSplitPane();
    splitPane.setContinuousLayout(true);
    splitPane.setDoubleBuffered(true);
    splitPane.setOneTouchExpandable(false);
    // A weight of 0.5 shares extra height equally between the upper (global) and lower (local) tab
    // groups.
    splitPane.setResizeWeight(0.5);
    splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
    mainPanel.add(splitPane, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 7, null, new Dimension(200, 200), null));
    splitPane.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), null, 0, 0, null, null));

    final JTabbedPane globalViewsTabbedPane = new JBTabbedPane();
    myGlobalViewsTabbedPane = globalViewsTabbedPane;
    splitPane.setLeftComponent(globalViewsTabbedPane);

    final JPanel executionStatisticsPanel = new JPanel();
    myExecutionStatisticsPanel = executionStatisticsPanel;
    executionStatisticsPanel.setLayout(new BorderLayout(0, 0));
    // Tab titles come from the messages/PhpBundle resource bundle.
    globalViewsTabbedPane.addTab(ResourceBundle.getBundle("messages/PhpBundle").getString("profiler.view.execution.statistics.title"),
                                 null, executionStatisticsPanel, null);

    final JPanel callTreePanel = new JPanel();
    myCallTreePanel = callTreePanel;
    callTreePanel.setLayout(new BorderLayout(0, 0));
    globalViewsTabbedPane.addTab(ResourceBundle.getBundle("messages/PhpBundle").getString("profiler.view.call.tree.title"),
                                 null, callTreePanel, null);

    final JTabbedPane localViewsTabbedPane = new JBTabbedPane();
    myLocalViewsTabbedPane = localViewsTabbedPane;
    splitPane.setRightComponent(localViewsTabbedPane);

    final JPanel calleesPanel = new JPanel();
    myCalleesPanel = calleesPanel;
    calleesPanel.setLayout(new BorderLayout(0, 0));
    localViewsTabbedPane.addTab(ResourceBundle.getBundle("messages/PhpBundle").getString("profiler.view.callees.title"),
                                null, calleesPanel, null);

    final JPanel callersPanel = new JPanel();
    myCallersPanel = callersPanel;
    callersPanel.setLayout(new BorderLayout(0, 0));
    localViewsTabbedPane.addTab(ResourceBundle.getBundle("messages/PhpBundle").getString("profiler.view.callers.title"),
                                null, callersPanel, null);

    final Container toolbarPanel = new JPanel();
    // Three columns: server selector, time unit selector, and a spacer in column 2 that pushes
    // both selectors to the left.
    toolbarPanel.setLayout(new GridLayoutManager(1, 3, new Insets(10, 10, 0, 0), -1, -1, false, false));
    mainPanel.add(toolbarPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));

    final Container serverPanel = new JPanel();
    serverPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    toolbarPanel.add(serverPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));

    final PhpServerComboBox serverComboBox = new PhpServerComboBox();
    myServerComboBox = serverComboBox;
    // Allowing no server is why getServer can return null.
    serverComboBox.setAllowNoServer(true);
    serverPanel.add(serverComboBox, new GridConstraints(0, 1, 1, 1, 0, 0, 3, 3, null, null, null));

    final JLabel serverLabel = new JLabel();
    // The bundle text may carry an '&' mnemonic marker, which loadLabelText strips and turns into
    // the label's mnemonic.
    loadLabelText(serverLabel, ResourceBundle.getBundle("messages/PhpBundle").getString("RunConfigurationEditor.server"));
    serverPanel.add(serverLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));

    toolbarPanel.add(new Spacer(), new GridConstraints(0, 2, 1, 1, 0, 1, 6, 1, null, null, null));

    final Container timePanel = new JPanel();
    timePanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    toolbarPanel.add(timePanel, new GridConstraints(0, 1, 1, 1, 0, 3, 3, 3, null, null, null));

    final JLabel timeLabel = new JLabel();
    timeLabel.setText("Time:");
    timePanel.add(timeLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));

    final ProfilerTimeMeasurementComboBox timeMeasurementComboBox = new ProfilerTimeMeasurementComboBox();
    myProfilerTimeMeasurementComboBox = timeMeasurementComboBox;
    timePanel.add(timeMeasurementComboBox, new GridConstraints(0, 1, 1, 1, 0, 0, 3, 3, null, null, null));

    // Ties the label to the combo so the label's mnemonic moves focus to the server selector.
    serverLabel.setLabelFor(serverComboBox);
  }

  /**
   * Returns the same panel as getComponent.
   */
  public JComponent getRootComponent() {
    return myMainPanel;
  }

  // Sets the label text, treating the first single '&' as the mnemonic marker and "&&" as a literal '&'
  private void loadLabelText(final JLabel label, final String text) {
    final StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    // Example: "Save &As" yields the text "Save As" with mnemonic 'A' at index 5. "A&&B" yields
    // "A&B" with no mnemonic, and a trailing lone '&' is dropped by the break below.
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        i++;
        if (i == text.length()) {
          break;
        }
        if (!haveMnemonic && text.charAt(i) != '&') {
          haveMnemonic = true;
          mnemonic = text.charAt(i);
          // The index is taken from the output built so far, so it points at the mnemonic
          // character after earlier markers have been removed.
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


  /**
   * The cell value is the callable itself. Without a renderer of its own, the table falls back to
   * the default renderer registered for Callable.class, which draws the callable's presentation.
   */
  private static class CallableTableColumnInfo extends ColumnInfo<Callable, Callable> {

    public CallableTableColumnInfo() {
      super(PhpBundle.message("profiler.column.invocation.callable"));
    }

    @Override
    public Callable valueOf(final Callable entry) {
      return entry;
    }

    @Override
    public Class getColumnClass() {
      return Callable.class;
    }

    @Override
    public Comparator<Callable> getComparator() {
      return TABLE_CALLABLE_SEARCH_KEY_COMPARATOR;
    }
  }

  /**
   * Shows each callable's summary time against the snapshot's total summary time in the chosen
   * unit, and sorts by summary time.
   */
  private static class SummaryTimeTableColumnInfo extends ColumnInfo<Callable, Callable> {

    @NotNull private final ProfilerModelWrapper myModel;
    @NotNull private final Comparator<Callable> myComparator;
    @NotNull private final ColoredTableCellRenderer myRenderer;

    public SummaryTimeTableColumnInfo(@NotNull final ProfilerViewFacade viewFacade) {
      super(PhpBundle.message("profiler.column.time.title"));

      // Kept in a final local so the comparator and renderer can capture it.
      final ProfilerModelWrapper model = viewFacade.getModelWrapper();
      myModel = model;
      myComparator = new Comparator<Callable>() {
        @Override
        public int compare(final Callable o1, final Callable o2) {
          // The times are compared as longs, so differences beyond the int range keep their sign.
          return Long.compare(model.getSummaryTime(o1), model.getSummaryTime(o2));
        }
      };
      myRenderer = new ColoredTableCellRenderer() {
        @Override
        protected void customizeCellRenderer(final JTable table, final Object value, final boolean selected, final boolean hasFocus, final int row, final int column) {
          if (value instanceof Callable) {
            // The unit is read from the facade at paint time, so a unit change shows after
            // repaintViews.
            ProfilerUtil.renderRelation(model.getSummaryTime((Callable)value), model.getSummaryTime(), viewFacade.getTimeMeasurementUnit(),
                                        this);
          }
        }
      };
    }

    @Override
    public Callable valueOf(final Callable callable) {
      return callable;
    }

    @Override
    public Comparator<Callable> getComparator() {
      return myComparator;
    }

    @Override
    public TableCellRenderer getRenderer(final Callable callable) {
      return myRenderer;
    }

    /**
     * Sizes the column by rendering the callable with the largest summary time and taking that
     * cell's preferred width; row and column 0 are placeholders the renderer does not use.
     * updateColumnSizes consumes the result.
     */
    @Override
    public int getWidth(final JTable table) {
      final Callable maxSummaryTime = myModel.getMaxSummaryTime();
      final SimpleColoredComponent component =
        (SimpleColoredComponent)myRenderer.getTableCellRendererComponent(table, maxSummaryTime, false, false, 0, 0);
      return (int)component.getPreferredSize().getWidth();
    }
  }

  /**
   * Like the summary time column but shows own time, still compared against the snapshot's total
   * summary time. A callable with own time 20 in a snapshot totalling 200 is therefore shown
   * against 200.
   */
  private static class SummaryOwnTimeTableColumnInfo extends ColumnInfo<Callable, Callable> {

    @NotNull private final ProfilerModelWrapper myModel;
    @NotNull private final ColoredTableCellRenderer myRenderer;

    public SummaryOwnTimeTableColumnInfo(@NotNull final ProfilerViewFacade viewFacade) {
      super(PhpBundle.message("profiler.column.own.time.title"));

      final ProfilerModelWrapper model = viewFacade.getModelWrapper();
      myModel = model;
      myRenderer = new ColoredTableCellRenderer() {
        @Override
        protected void customizeCellRenderer(final JTable table,
                                             final Object value,
                                             final boolean selected,
                                             final boolean hasFocus,
                                             final int row,
                                             final int column) {
          if (value instanceof Callable) {
            ProfilerUtil.renderRelation(model.getSummaryOwnTime((Callable)value), model.getSummaryTime(),
                                        viewFacade.getTimeMeasurementUnit(), this);
          }
        }
      };
    }

    @Override
    public Callable valueOf(final Callable callable) {
      return callable;
    }

    /**
     * A new comparator is built on each call; it reads own times from the wrapper at comparison
     * time.
     */
    @Override
    public Comparator<Callable> getComparator() {
      return new Comparator<Callable>() {
        @Override
        public int compare(final Callable o1, final Callable o2) {
          // The times are compared as longs, so values beyond the int range keep their order.
          return Long.compare(myModel.getSummaryOwnTime(o1), myModel.getSummaryOwnTime(o2));
        }
      };
    }

    @Override
    public TableCellRenderer getRenderer(final Callable callable) {
      return myRenderer;
    }

    @Override
    public int getWidth(final JTable table) {
      // Measures the widest value by rendering the callable with the largest own time.
      final Callable maxOwnTime = myModel.getMaxSummaryOwnTime();
      final SimpleColoredComponent component =
        (SimpleColoredComponent)myRenderer.getTableCellRendererComponent(table, maxOwnTime, false, false, 0, 0);
      return (int)component.getPreferredSize().getWidth();
    }
  }

  /**
   * Shows each callable's invocation count against the snapshot's total count; counts are drawn
   * without a time unit.
   */
  private static class SummaryInvocationCountTableColumnInfo extends ColumnInfo<Callable, Callable> {

    @NotNull private final ProfilerModelWrapper myModel;
    @NotNull private final ColoredTableCellRenderer myRenderer;

    public SummaryInvocationCountTableColumnInfo(@NotNull final ProfilerModelWrapper model) {
      super(PhpBundle.message("profiler.column.invocation.count.title"));

      myModel = model;
      myRenderer = new ColoredTableCellRenderer() {
        @Override
        protected void customizeCellRenderer(final JTable table, final Object value, final boolean selected, final boolean hasFocus, final int row, final int column) {
          if (value instanceof Callable) {
            final long time = myModel.getSummaryInvocationCount((Callable)value);
            ProfilerUtil.renderRelation(time, myModel.getSummaryInvocationCount(), this);
          }
        }
      };
    }

    @Override
    public Callable valueOf(final Callable callable) {
      return callable;
    }

    @Override
    public Comparator<Callable> getComparator() {
      return new Comparator<Callable>() {
        @Override
        public int compare(final Callable o1, final Callable o2) {
          return (int)(myModel.getSummaryInvocationCount(o1) - myModel.getSummaryInvocationCount(o2));
        }
      };
    }

    @Override
    public TableCellRenderer getRenderer(final Callable callable) {
      return myRenderer;
    }

    @Override
    public int getWidth(final JTable table) {
      // Measures the widest value by rendering the callable with the largest invocation count.
      final Callable maxCount = myModel.getMaxSummaryInvocationCount();
      final SimpleColoredComponent component =
        (SimpleColoredComponent)myRenderer.getTableCellRendererComponent(table, maxCount, false, false, 0, 0);
      return (int)component.getPreferredSize().getWidth();
    }
  }

  private static class ScriptTableColumnInfo extends ColumnInfo<Callable, Callable> {

    private static final ColoredTableCellRenderer RENDERER = new ColoredTableCellRenderer() {
      @Override
      protected void customizeCellRenderer(final JTable table, final Object value, final boolean selected, final boolean hasFocus, final int row, final int column) {
        if (value instanceof SourceCallable) {
          final String filePath = ((SourceCallable)value).getSourcePosition().getFilePath();
          append(filePath, SimpleTextAttributes.GRAY_ATTRIBUTES);
        }
      }
    };

    public ScriptTableColumnInfo() {
      super(PhpBundle.message("profiler.column.script"));
    }

    @Override
    public Callable valueOf(final Callable o) {
      return o;
    }

    @Override
    public Class getColumnClass() {
      return Callable.class;
    }

    @Override
    public Comparator<Callable> getComparator() {
      return CALLABLE_FILE_PATH_COMPARATOR;
    }

    @Override
    public TableCellRenderer getRenderer(final Callable callable) {
      return RENDERER;
    }

    @Override
    public String getPreferredStringValue() {
      return "ScriptScriptScript";
    }

    @Override
    public String getMaxStringValue() {
      return "ScriptScriptScriptScript";
    }
  }

  /**
   * Sortable flat table with one row per callable. It holds a copy of the model's callables, so
   * the model's own collection is not changed by the table, and it is first sorted on column 0,
   * the callable.
   */
  public static class ExecutionStatisticView extends TableView<Callable> implements DataProvider {

    @NotNull ProfilerViewFacade myProfilerViewFacade;

    public ExecutionStatisticView(@NotNull final ProfilerViewFacade profilerViewFacade) {
      super(new ListTableModel(
        new ColumnInfo[]{
          // invocation
          new CallableTableColumnInfo(),
          new SummaryTimeTableColumnInfo(profilerViewFacade),
          new SummaryOwnTimeTableColumnInfo(profilerViewFacade),
          new SummaryInvocationCountTableColumnInfo(profilerViewFacade.getModelWrapper())
        }, new ArrayList<Callable>(profilerViewFacade.getModelWrapper().getModel().getCallables()), 0));
      myProfilerViewFacade = profilerViewFacade;
      // Single selection ensures the selection listener always maps to at most one callable.
      getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      // Draws every Callable-typed column through the callable's own presentation.
      setDefaultRenderer(Callable.class, new MyTableCellRenderer());
      // The speed search attaches itself to this table, so the instance need not be kept.
      new TableSpeedSearch(this, TABLE_SPEED_SEARCH_CONVERTOR);
    }

    /**
     * Answers only PSI_ELEMENT, with the element of the selected callable; every other key gets
     * null.
     */
    @Override
    public Object getData(@NonNls String dataId) {
      if (CommonDataKeys.PSI_ELEMENT.is(dataId)) {
        return ProfilerView.findElement(myProfilerViewFacade, getSelectedCallable(this));
      }
      return null;
    }

    /**
     * Fits each column to the larger of its header width and the width its ColumnInfo reports,
     * plus 20 pixels, and uses that as both maximum and preferred width. For example, content 80
     * and header 60 give 100. A ColumnInfo reporting -1 leaves its column untouched.
     */
    public void updateColumnSizes() {
      final JTableHeader header = getTableHeader();
      // Without a header or header renderer the header width counts as 0.
      final TableCellRenderer defaultRenderer = header == null ? null : header.getDefaultRenderer();
      final ColumnInfo[] columns = getListTableModel().getColumnInfos();
      for (int i = 0; i < columns.length; i++) {
        final TableColumn column = getColumnModel().getColumn(i);
        final Component component = defaultRenderer == null ? null : defaultRenderer
          .getTableCellRendererComponent(this, column.getHeaderValue(), false, false, 0, 0);
        final Dimension headSize = component == null ? new Dimension(0, 0) : component.getPreferredSize();
        final ColumnInfo columnInfo = columns[i];
        final int width = columnInfo.getWidth(this);
        if (width > -1) {
          final int resultWidth = Math.max(width, headSize.width) + 20;
          column.setMaxWidth(resultWidth);
          column.setPreferredWidth(resultWidth);
        }
      }
    }
  }

  public static class SummaryView extends JComponent {
  }

  /**
   * Tree table of calls. The root is a caller node with no callable, drawn as "<All scripts>",
   * whose children are the callees the model reports for a null caller. Each deeper level lists
   * the callees of its parent, with that call's own statistics.
   */
  public static class CallTreeView extends ProfilerTreeTableView implements DataProvider {

    @NotNull protected final ProfilerViewFacade myProfilerViewFacade;
    @NotNull private final ColoredTableCellRenderer myColoredTableCellRenderer;

    public CallTreeView(@NotNull final ProfilerViewFacade profilerViewFacade) {
      // The model supplies the callable, time and invocation count columns.
      this(new CalleesTreeTableModel(profilerViewFacade, new CallerTreeNode(profilerViewFacade.getModelWrapper())), profilerViewFacade);
    }

    protected CallTreeView(@NotNull final CalleesTreeTableModel treeTableModel, @NotNull final ProfilerViewFacade profilerViewFacade) {
      super(treeTableModel);
      myProfilerViewFacade = profilerViewFacade;
      myColoredTableCellRenderer = new ColoredTableCellRenderer() {
        @Override
        protected void customizeCellRenderer(final JTable table, final Object value, final boolean selected, final boolean hasFocus,
                                             final int row, final int column) {
          final int modelColumn = table.convertColumnIndexToModel(column);
          if (value instanceof CallTreeNode) {
            final CallTreeNode node = (CallTreeNode)value;
            final Call call = node.getCall();
            final Callable callee = node.getCallee();
            switch (modelColumn) {
              case 1:
                if (callee instanceof SourceCallable) {
                  final String filePath = ((SourceCallable)callee).getSourcePosition().getFilePath();
                  append(filePath, SimpleTextAttributes.GRAY_ATTRIBUTES);
                }
                break;
              case 2:
                final long summaryInvocationCount = myProfilerViewFacade.getModelWrapper().getSummaryInvocationCount();
                ProfilerUtil.renderRelation(call.getInvocationCount(), summaryInvocationCount, this);
                break;
              case 3:
                final long summaryTime = myProfilerViewFacade.getModelWrapper().getSummaryTime();
                ProfilerUtil.renderRelation(call.getTime(), summaryTime, profilerViewFacade.getTimeMeasurementUnit(), this);
                break;
            }
          }
          else if (value instanceof CallerTreeNode) {
            final CallerTreeNode node = (CallerTreeNode)value;
            final Callable caller = node.getCaller();
            switch (modelColumn) {
              case 1:
                if (caller instanceof SourceCallable) {
                  final String filePath = ((SourceCallable)caller).getSourcePosition().getFilePath();
                  append(filePath, SimpleTextAttributes.GRAY_ATTRIBUTES);
                }
                break;
              case 2:
                if (caller != null) {
                  final long callerCount = myProfilerViewFacade.getModelWrapper().getSummaryInvocationCount(caller);
                  final long summaryInvocationCount = myProfilerViewFacade.getModelWrapper().getSummaryInvocationCount();
                  ProfilerUtil.renderRelation(callerCount, summaryInvocationCount, this);
                }
                break;
              case 3:
                final long callerTime = myProfilerViewFacade.getModelWrapper().getSummaryTime(caller);
                final long summaryTime = myProfilerViewFacade.getModelWrapper().getSummaryTime();
                ProfilerUtil.renderRelation(callerTime, summaryTime, profilerViewFacade.getTimeMeasurementUnit(), this);
                break;
            }
          }
        }
      };
      // Configures the tree for the model just installed; subclasses call onModelUpdated again
      // after each setModel so a new model looks the same.
      onModelUpdated();
      new TreeTableSpeedSearch(this, TREE_SPEED_SEARCH_CONVERTOR);
    }

    protected void onModelUpdated() {
      // The root stays visible, and without root handles it cannot be collapsed by the user.
      getTree().setShowsRootHandles(false);
      getTree().setLineStyleAngled();
      getTree().setRootVisible(true);
      setTreeCellRenderer(new MyTreeCellRenderer());
      setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    /**
     * Lets the jump-to-source action find the PSI element of the selected row; every other key
     * gets null.
     */
    @Override
    public Object getData(@NonNls String dataId) {
      if (CommonDataKeys.PSI_ELEMENT.is(dataId)) {
        return ProfilerView.findElement(myProfilerViewFacade, getSelectedCallable(this));
      }
      return null;
    }
  }

  /**
   * Tree column showing the node's callable, sorted by search key like the flat table's callable
   * column.
   */
  private static class CallableTreeTableColumnInfo extends TreeTableColumnInfo<Callable> {

    private CallableTreeTableColumnInfo() {
      super(PhpBundle.message("profiler.column.invocation.callable"));
    }

    @Override
    public Comparator<Callable> getAspectComparator() {
      return TABLE_CALLABLE_SEARCH_KEY_COMPARATOR;
    }
  }

  /**
   * Time column for call trees. A call node shows the time of that particular call edge, while a
   * caller root shows the caller's summary time; a root without a callable stays blank.
   */
  private static class SummaryTimeTreeTableColumnInfo extends ProfilerTreeNodeColumnInfo<Callable> {

    @NotNull private final ProfilerViewFacade myProfilerViewFacade;
    private final ColoredTableCellRenderer myRenderer;
    @NotNull private SummaryTimeTableColumnInfo myColumnInfo;

    private SummaryTimeTreeTableColumnInfo(@NotNull final ProfilerViewFacade profilerViewFacade) {
      super(PhpBundle.message("profiler.column.time.title"));
      // The flat-table column info is kept only to reuse its width measurement, so tree and table
      // time columns are sized by the same widest value.
      myColumnInfo = new SummaryTimeTableColumnInfo(profilerViewFacade);
      myProfilerViewFacade = profilerViewFacade;
      myRenderer = new ColoredTableCellRenderer() {
        @Override
        protected void customizeCellRenderer(final JTable table,
                                             final Object value,
                                             final boolean selected,
                                             final boolean hasFocus,
                                             final int row,
                                             final int column) {
          if (value instanceof CallTreeNode) {
            final CallTreeNode callTreeNode = (CallTreeNode)value;
            final Call call = callTreeNode.getCall();
            final long summaryTime = myProfilerViewFacade.getModelWrapper().getSummaryTime();
            ProfilerUtil.renderRelation(call.getTime(), summaryTime, profilerViewFacade.getTimeMeasurementUnit(), this);
          }
          else if (value instanceof CallerTreeNode) {
            final CallerTreeNode callerTreeNode = (CallerTreeNode)value;
            final Callable caller = callerTreeNode.getCaller();
            if (caller != null) {
              final long callerSummaryTime = myProfilerViewFacade.getModelWrapper().getSummaryTime(caller);
              final long summaryTime = myProfilerViewFacade.getModelWrapper().getSummaryTime();
              ProfilerUtil.renderRelation(callerSummaryTime, summaryTime, profilerViewFacade.getTimeMeasurementUnit(), this);
            }
          }
        }
      };
    }

    /**
     * The same renderer serves every node; it picks what to show from the node type.
     */
    @Override
    public TableCellRenderer getRenderer(@NotNull final ProfilerTreeNode<Callable> treeNode) {
      return myRenderer;
    }

    @Override
    public int getWidth(final JTable table) {
      return myColumnInfo.getWidth(table);
    }
  }

  /**
   * Invocation count column for call trees. Only call nodes show a value, the count of that call
   * edge against the snapshot's total; root rows stay blank.
   */
  private static class SummaryInvocationCountTreeTableColumnInfo extends ProfilerTreeNodeColumnInfo<Callable> {

    @NotNull private final ProfilerViewFacade myProfilerViewFacade;
    private final ColoredTableCellRenderer myRenderer;
    @NotNull private SummaryInvocationCountTableColumnInfo myColumnInfo;

    private SummaryInvocationCountTreeTableColumnInfo(@NotNull final ProfilerViewFacade profilerViewFacade) {
      super(PhpBundle.message("profiler.column.invocation.count.title"));
      myProfilerViewFacade = profilerViewFacade;

      myColumnInfo = new SummaryInvocationCountTableColumnInfo(profilerViewFacade.getModelWrapper());
      myRenderer = new ColoredTableCellRenderer() {
        @Override
        protected void customizeCellRenderer(final JTable table, final Object value, final boolean selected, final boolean hasFocus, final int row, final int column) {
          if (value instanceof CallTreeNode) {
            final CallTreeNode callTreeNode = (CallTreeNode)value;
            final Call call = callTreeNode.getCall();
            final long summaryInvocationCount = myProfilerViewFacade.getModelWrapper().getSummaryInvocationCount();
            ProfilerUtil.renderRelation(call.getInvocationCount(), summaryInvocationCount, this);
          }
        }
      };
    }

    @Override
    public TableCellRenderer getRenderer(@NotNull final ProfilerTreeNode<Callable> treeNode) {
      return myRenderer;
    }

    @Override
    public int getWidth(final JTable table) {
      return myColumnInfo.getWidth(table);
    }
  }

  /**
   * Call tree rooted at the selected callable. Each selection builds a new model whose root lists
   * that callable's callees, and a null selection gives the same top level as the call tree.
   */
  public static class CalleesTreeView extends CallTreeView implements CallableSelectedListener {
    public CalleesTreeView(@NotNull final ProfilerViewFacade profilerViewFacade) {
      super(profilerViewFacade);
    }

    @Override
    public void onCallableSelected(@Nullable final Callable callable) {
      setModel(new CalleesTreeTableModel(myProfilerViewFacade, new CallerTreeNode(myProfilerViewFacade.getModelWrapper(), callable)));
      // Reapplies tree settings and single selection for the model just installed.
      onModelUpdated();
    }
  }

  /**
   * Single-column model: caller trees show only the callable.
   */
  private static class CallersTreeTableModel extends ProfilerTreeTableModel {

    private CallersTreeTableModel(final TreeNode root) {
      super(root, new ColumnInfo[]{new CallableTreeTableColumnInfo()});
    }
  }

  /**
   * Inverted tree for the selected callable: the root is that callable, its children are the
   * callables that call it, and each deeper level lists the callers of its parent. The initial
   * root has no callable and therefore no children.
   */
  public static class CallersTreeView extends ProfilerTreeTableView implements CallableSelectedListener, DataProvider {

    @NotNull final ProfilerViewFacade myProfilerViewFacade;

    public CallersTreeView(@NotNull final ProfilerViewFacade profilerViewFacade) {
      super(new CallersTreeTableModel(new CalleeTreeNode(profilerViewFacade.getModelWrapper(), null)));
      myProfilerViewFacade = profilerViewFacade;
      onModelUpdated();
      new TreeTableSpeedSearch(this, TREE_SPEED_SEARCH_CONVERTOR);
    }

    protected void onModelUpdated() {
      getTree().setShowsRootHandles(false);
      getTree().setLineStyleAngled();
      getTree().setRootVisible(true);
      setTreeCellRenderer(new MyTreeCellRenderer());
      setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    @Override
    public void onCallableSelected(@Nullable final Callable callable) {
      // Each selection replaces the whole model; the lazy nodes fetch callers only when a level is
      // expanded.
      setModel(new CallersTreeTableModel(new CalleeTreeNode(myProfilerViewFacade.getModelWrapper(), callable)));
      onModelUpdated();
    }

    /**
     * Lets the jump-to-source action find the PSI element of the selected row; every other key
     * gets null.
     */
    @Override
    public Object getData(@NonNls String dataId) {
      if (CommonDataKeys.PSI_ELEMENT.is(dataId)) {
        return ProfilerView.findElement(myProfilerViewFacade, getSelectedCallable(this));
      }
      return null;
    }
  }

  /**
   * Table renderer that lets the callable draw its own presentation; other values leave the cell
   * empty.
   */
  private static final class MyTableCellRenderer extends ColoredTableCellRenderer {

    @Override
    protected void customizeCellRenderer(final JTable table, final Object value, final boolean selected, final boolean hasFocus, final int row, final int column) {
      if (value instanceof Callable) {
        ((Callable)value).computePresentation(this);
      }
    }
  }

  /**
   * Tree renderer that draws a node's callable. A node whose user object is not a Callable, such
   * as a root with no selection, is labelled "<All scripts>".
   */
  private static final class MyTreeCellRenderer extends ColoredTreeCellRenderer {

    @Override
    public void customizeCellRenderer(final JTree tree,
                                      final Object value,
                                      final boolean selected,
                                      final boolean expanded,
                                      final boolean leaf,
                                      final int row,
                                      final boolean hasFocus) {
      if (value instanceof DefaultMutableTreeNode) {
        final Object o = ((DefaultMutableTreeNode)value).getUserObject();
        if (o instanceof Callable) {
          ((Callable)o).computePresentation(this);
        }
        else {
          append("<All scripts>", SimpleTextAttributes.REGULAR_ATTRIBUTES);
        }
      }
    }
  }

  /**
   * Lazy node for a callee reached through one call edge; it keeps that Call so columns can show
   * per-edge time and count. Its children are that callee's callees, each with its own Call, built
   * only when requested.
   */
  private static final class CallTreeNode extends ProfilerSimpleLazyNode<Callable> {

    @NotNull private ProfilerModelWrapper myModel;
    @NotNull private Call myCall;

    CallTreeNode(@NotNull final ProfilerModelWrapper model, @NotNull final Callable callee, @NotNull final Call call) {
      super(callee);
      myCall = call;
      myModel = model;
    }

    @Override
    protected void appendChildren(@NotNull final Collection<MutableTreeNode> children) {
      final Collection<? extends Map.Entry<? extends Callable, ? extends Call>> entries = myModel.getModel().getCallees(getObject()).entrySet();
      for (Map.Entry<? extends Callable, ? extends Call> entry : entries) {
        final ProfilerModel.Callable callee = entry.getKey();
        final ProfilerModel.Call call = entry.getValue();
        children.add(new CallTreeNode(myModel, callee, call));
      }
    }

    @NotNull
    public Callable getCallee() {
      return getObject();
    }

    @NotNull
    public Call getCall() {
      return myCall;
    }

    /**
     * Exposing the callable as user object lets the tree renderer and speed search work on it.
     */
    @Override
    public Object getUserObject() {
      return getCallee();
    }
  }

  /**
   * Lazy node whose children are the callables that call its callable, one node per caller. A node
   * without a callable has no children.
   */
  private static final class CalleeTreeNode extends ProfilerSimpleLazyNode<Callable> {

    @NotNull private ProfilerModelWrapper myModel;

    CalleeTreeNode(@NotNull final ProfilerModelWrapper model, @Nullable final Callable callee) {
      super(callee);
      myModel = model;
    }

    @Override
    protected void appendChildren(@NotNull final Collection<MutableTreeNode> children) {
      final Callable callee = getCallee();
      if (callee != null) {
        final Set<? extends Callable> callers = myModel.getModel().getCallers(callee);
        for (Callable caller : callers) {
          children.add(new CalleeTreeNode(myModel, caller));
        }
      }
    }

    @Nullable
    public Callable getCallee() {
      return getObject();
    }

    /**
     * Exposing the callable as user object lets the tree renderer and speed search work on it.
     */
    @Override
    @Nullable
    public Object getUserObject() {
      return getCallee();
    }
  }

  /**
   * Root node of call and callees trees. Its children are the callees of its callable, each
   * wrapped with its Call; the callable may be null, in which case the model's getCallees is asked
   * with null.
   */
  private static final class CallerTreeNode extends ProfilerSimpleLazyNode<Callable> {

    @NotNull private ProfilerModelWrapper myModel;

    /**
     * The no-callable root used by the full call tree.
     */
    CallerTreeNode(@NotNull final ProfilerModelWrapper model) {
      this(model, null);
    }

    CallerTreeNode(@NotNull final ProfilerModelWrapper model, @Nullable final Callable caller) {
      super(caller);
      myModel = model;
    }

    @Override
    protected void appendChildren(@NotNull final Collection<MutableTreeNode> children) {
      final Collection<? extends Map.Entry<? extends Callable, ? extends Call>> entries =
        myModel.getModel().getCallees(getCaller()).entrySet();
      for (Map.Entry<? extends Callable, ? extends Call> entry : entries) {
        final ProfilerModel.Callable callee = entry.getKey();
        final ProfilerModel.Call call = entry.getValue();
        children.add(new CallTreeNode(myModel, callee, call));
      }
    }

    @Nullable
    public Callable getCaller() {
      return getObject();
    }

    /**
     * Exposing the callable as user object lets the tree renderer and speed search work on it.
     */
    @Override
    @Nullable
    public Object getUserObject() {
      return getCaller();
    }
  }

  /**
   * Three-column model shared by the call and callees trees: callable, time and invocation count.
   */
  private static class CalleesTreeTableModel extends ProfilerTreeTableModel {

    @NotNull ProfilerModelWrapper myModel;

    private CalleesTreeTableModel(@NotNull final ProfilerViewFacade profilerViewFacade, final TreeNode root) {
      super(root,
            new ColumnInfo[]{
              // invocation
              new CallableTreeTableColumnInfo(),
              new SummaryTimeTreeTableColumnInfo(profilerViewFacade),
              new SummaryInvocationCountTreeTableColumnInfo(profilerViewFacade)
            });
      myModel = profilerViewFacade.getModelWrapper();
    }
  }

  /**
   * Inner class so it can reach the enclosing editor's debounced onCallableSelected.
   */
  private class MyListSelectionListener implements ListSelectionListener {
    @NotNull private final JTable myTable;

    private MyListSelectionListener(@NotNull final JTable table) {
      myTable = table;
    }

    @Override
    public void valueChanged(final ListSelectionEvent e) {
      // Events fired while the selection is still changing, for example during a mouse drag, are
      // skipped; only the settled selection is reported.
      if (!e.getValueIsAdjusting()) {
        onCallableSelected(getSelectedCallable(myTable));
      }
    }
  }
}
