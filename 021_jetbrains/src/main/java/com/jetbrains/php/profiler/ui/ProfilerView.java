/*
 * Shows a loaded profiler snapshot as an editor. The top half holds a flat table of execution
 * statistics and a call tree. The bottom half holds callee and caller trees for the selected
 * callable. A toolbar above them selects a server and a time unit. Each view is built with this
 * object acting as ProfilerViewFacade, and reads the shared ProfilerModelWrapper through it. A row
 * selected in the statistics table or the call tree goes through onCallableSelected, which after a
 * 200 ms pause rebuilds the callees and callers trees around that callable. Cell renderers read
 * the time unit while painting, so a unit change needs only a repaint.
 */
package com.jetbrains.php.profiler.ui;

import com.intellij.execution.ui.RunnerLayoutUi;
import com.intellij.execution.ui.layout.PlaceInGrid;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.CommonShortcuts;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.actionSystem.LangDataKeys;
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
import com.jetbrains.php.ui.PhpServerComboBox;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EventListener;
import java.util.Iterator;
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
import javax.swing.border.TitledBorder;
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

public class ProfilerView extends ProfilerSnapshotFileEditor implements ProfilerViewFacade {
  /**
   * Speed-search text for tree-table rows. It takes the node at the end of the path and reuses the
   * table convertor on its user object. The forward reference to TABLE_SPEED_SEARCH_CONVERTOR is
   * only read when convert runs, after class initialisation, so the field is set by then.
   */
  private static final Convertor<TreePath, String> TREE_SPEED_SEARCH_CONVERTOR = new Convertor<TreePath, String>() {
    @Override
    public String convert(TreePath o) {
      // Assumes every path ends in a DefaultMutableTreeNode; any other node type would make this
      // cast throw ClassCastException.
      DefaultMutableTreeNode node = (DefaultMutableTreeNode)o.getLastPathComponent();
      if (node != null) {
        return TABLE_SPEED_SEARCH_CONVERTOR.convert(node.getUserObject());
      }
      return "";
    }
  };
  /**
   * Any object that is not a Callable, including null, maps to the empty string, so such rows give
   * speed search no text to match against.
   */
  private static final Convertor<Object, String> TABLE_SPEED_SEARCH_CONVERTOR = new Convertor<Object, String>() {
    @Override
    public String convert(Object o) {
      if (o instanceof ProfilerModel.Callable) {
        return ((ProfilerModel.Callable)o).getSearchKey();
      }
      return "";
    }
  };

  /**
   * Orders callables by search key with String.compareTo, which is case-sensitive by char code;
   * for example "Zeta" sorts before "alpha" because uppercase letters have lower codes.
   */
  private static final Comparator<ProfilerModel.Callable> TABLE_CALLABLE_SEARCH_KEY_COMPARATOR = new Comparator<ProfilerModel.Callable>() {
    @Override
    public int compare(final ProfilerModel.Callable o1, final ProfilerModel.Callable o2) {
      String o1key = o1.getSearchKey();
      String o2key = o2.getSearchKey();
      return o1key.compareTo(o2key);
    }
  };

  /**
   * Orders callables by the file path ProfilerUtil reports for them; the false argument makes the
   * comparison case-sensitive.
   */
  private static final Comparator<ProfilerModel.Callable> CALLABLE_FILE_PATH_COMPARATOR = new Comparator<ProfilerModel.Callable>() {
    @Override
    public int compare(final ProfilerModel.Callable o1, final ProfilerModel.Callable o2) {
      return StringUtil.compare(ProfilerUtil.getFilePath(o1),
                                ProfilerUtil.getFilePath(o2),
                                false);
    }
  };
  /**
   * Ids of the five contents that buildContents registers with myUi, one per content.
   */
  private static final String SUMMARY_CONTENT = "SummaryContent";
  private static final String EXECUTION_STATISTICS_CONTENT = "ExecutionStatisticsContent";
  private static final String CALL_TREE_CONTENT = "CallTreeContent";
  private static final String CALLEES_TREE_CONTENT = "CalleesContent";
  private static final String CALLERS_TREE_CONTENT = "CallersContent";
  /**
   * Every field from here to myProfilerTimeMeasurementComboBox is created by $$$setupUI$$$, which
   * therefore has to run before anything else in the constructor touches them.
   */
  private JPanel myMainPanel;
  private JTabbedPane myGlobalViewsTabbedPane;
  private JTabbedPane myLocalViewsTabbedPane;
  private JPanel myExecutionStatisticsPanel;
  private JPanel myCallTreePanel;
  private JPanel myCalleesPanel;
  private JPanel myCallersPanel;
  private PhpServerComboBox myServerComboBox;
  private ProfilerTimeMeasurementComboBox myProfilerTimeMeasurementComboBox;
  /**
   * Runs its requests on the Swing event thread; onCallableSelected uses it to debounce selection
   * changes.
   */
  private final Alarm myAlarm = new Alarm(Alarm.ThreadToUse.SWING_THREAD);
  /**
   * Fans a selected callable out to the callees and callers trees, both registered in the
   * constructor.
   */
  private final EventDispatcher<CallableSelectedListener> myDispatcher =
    EventDispatcher.create(CallableSelectedListener.class);
  @NotNull
  private final RunnerLayoutUi myUi;
  private final SummaryView mySummaryView;
  private final ExecutionStatisticView myExecutionStatisticsView;
  private final CallTreeView myCallTreeView;
  private final CalleesTreeView myCalleesTreeView;
  private final CallersTreeView myCallersTreeView;
  /**
   * Shared by every view and column. It is assigned before the views are created because their
   * constructors read it back through getModelWrapper on this object.
   */
  @NotNull
  private final ProfilerModelWrapper myModelWrapper;

  /**
   * Order matters here: $$$setupUI$$$ creates the panels and combo boxes the later steps use, and
   * myModelWrapper must be set before the views because each view constructor calls back into this
   * object for it.
   */
  public ProfilerView(@NotNull final Project project, @NotNull VirtualFile file, @NotNull ProfilerModelWrapper modelWrapper) {
    super(project, file);
    $$$setupUI$$$();
    myModelWrapper = modelWrapper;
    myUi = RunnerLayoutUi.Factory.getInstance(project).create("", "", "", project);
    mySummaryView = new SummaryView();
    myExecutionStatisticsView = new ExecutionStatisticView(this);
    myCallTreeView = new CallTreeView(this);
    myCalleesTreeView = new CalleesTreeView(this);
    myCallersTreeView = new CallersTreeView(this);
    // Passing this as parent disposable ties both registrations to this editor, so the listeners
    // are removed when it is disposed.
    myDispatcher.addListener(myCalleesTreeView, this);
    myDispatcher.addListener(myCallersTreeView, this);
    // Only the statistics table and the call tree drive selection. The callees and callers trees
    // are listeners, not sources, so selecting inside them does not rebuild anything.
    myExecutionStatisticsView.getSelectionModel().addListSelectionListener(new MyListSelectionListener(myExecutionStatisticsView));
    myCallTreeView.getSelectionModel().addListSelectionListener(new MyListSelectionListener(myCallTreeView));
    // The time renderers ask for the unit on every paint, so switching units needs only a repaint
    // of each view, not a model rebuild.
    myProfilerTimeMeasurementComboBox.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        repaintViews();
      }
    });

    buildContents();
    buildUi();
    registerShortcuts();
    installPopups();
  }

  /**
   * Repaints the four data views without touching their models; enough when only the display unit
   * changed.
   */
  final void repaintViews() {
    myExecutionStatisticsView.repaint();
    myCallTreeView.repaint();
    myCalleesTreeView.repaint();
    myCallersTreeView.repaint();
  }

  /**
   * Adds each view to myUi as a content that cannot be closed and is pinned. The summary goes in
   * the center of grid tab 1, the statistics and call tree on the left of tab 0, and the callees
   * and callers at the bottom of tab 0. The last argument, false, adds each content without
   * minimising it.
   */
  private void buildContents() {
    final Content summaryContent = myUi.createContent(SUMMARY_CONTENT, mySummaryView, "Summary", null, null);
    summaryContent.setCloseable(false);
    summaryContent.setPinned(true);
    myUi.addContent(summaryContent, 1, PlaceInGrid.center, false);

    final Content executionStatisticsContent =
      myUi.createContent(EXECUTION_STATISTICS_CONTENT, ScrollPaneFactory.createScrollPane(myExecutionStatisticsView), "Execution statistics", null,
                         null);
    executionStatisticsContent.setCloseable(false);
    executionStatisticsContent.setPinned(true);
    myUi.addContent(executionStatisticsContent, 0, PlaceInGrid.left, false);

    final Content callTreeContent =
      myUi.createContent(CALL_TREE_CONTENT, ScrollPaneFactory.createScrollPane(myCallTreeView), "Call tree", null, null);
    callTreeContent.setCloseable(false);
    callTreeContent.setPinned(true);
    myUi.addContent(callTreeContent, 0, PlaceInGrid.left, false);

    final Content calleesTreeContent =
      myUi.createContent(CALLEES_TREE_CONTENT, ScrollPaneFactory.createScrollPane(myCalleesTreeView), "Callees", null, null);
    calleesTreeContent.setCloseable(false);
    calleesTreeContent.setPinned(true);
    myUi.addContent(calleesTreeContent, 0, PlaceInGrid.bottom, false);

    final Content callersTreeContent =
      myUi.createContent(CALLERS_TREE_CONTENT, ScrollPaneFactory.createScrollPane(myCallersTreeView), "Callers", null, null);
    callersTreeContent.setCloseable(false);
    callersTreeContent.setPinned(true);
    myUi.addContent(callersTreeContent, 0, PlaceInGrid.bottom, false);
  }

  /**
   * Resets the server selector for this project. Each view then goes in its own scroll pane,
   * placed in the matching BorderLayout panel from $$$setupUI$$$; the CENTER position lets the
   * view fill its tab.
   */
  private void buildUi() {
    myServerComboBox.reset(getProject());

    myExecutionStatisticsPanel.add(ScrollPaneFactory.createScrollPane(myExecutionStatisticsView), BorderLayout.CENTER);
    myCallTreePanel.add(ScrollPaneFactory.createScrollPane(myCallTreeView), BorderLayout.CENTER);
    myCalleesPanel.add(ScrollPaneFactory.createScrollPane(myCalleesTreeView), BorderLayout.CENTER);
    myCallersPanel.add(ScrollPaneFactory.createScrollPane(myCallersTreeView), BorderLayout.CENTER);
  }

  /**
   * Binds the edit-source shortcut to the ProfilerJumpToSource action on each view, scoped to that
   * component and released with this editor. The action must be registered under that id:
   * otherwise getAction returns null and the first registerCustomShortcutSet call fails.
   */
  private void registerShortcuts() {
    ActionManager actionManager = ActionManager.getInstance();
    final ShortcutSet editSourceShortcutSet = CommonShortcuts.getEditSource();
    final AnAction jumpToSourceAction = actionManager.getAction("ProfilerJumpToSource");
    jumpToSourceAction.registerCustomShortcutSet(editSourceShortcutSet, myExecutionStatisticsView, this);
    jumpToSourceAction.registerCustomShortcutSet(editSourceShortcutSet, myCallTreeView, this);
    jumpToSourceAction.registerCustomShortcutSet(editSourceShortcutSet, myCalleesTreeView, this);
    jumpToSourceAction.registerCustomShortcutSet(editSourceShortcutSet, myCallersTreeView, this);
  }

  /**
   * Shows the ProfilerPopupActions group on right-click in each view; the place string lets the
   * actions tell which view invoked them.
   */
  private void installPopups() {
    PopupHandler.installPopupHandler(myExecutionStatisticsView, "ProfilerPopupActions", "ExecutionStatisticsViewPopup");
    PopupHandler.installPopupHandler(myCallTreeView, "ProfilerPopupActions", "CallTreeViewPopup");
    PopupHandler.installPopupHandler(myCalleesTreeView, "ProfilerPopupActions", "CalleesTreeViewPopup");
    PopupHandler.installPopupHandler(myCallersTreeView, "ProfilerPopupActions", "CallersTreeViewPopup");
  }

  /**
   * Debounces selection: each call cancels the pending request and schedules a new one 200 ms
   * later, so only the last selection of a burst reaches the listeners. For example, selections at
   * 0, 50 and 100 ms lead to a single rebuild at about 300 ms with the third callable. A null
   * callable is passed on unchanged.
   */
  public void onCallableSelected(@Nullable final ProfilerModel.Callable callable) {
    myAlarm.cancelAllRequests();
    myAlarm.addRequest(new Runnable() {
      @Override
      public void run() {
        // The multicaster calls onCallableSelected on every registered listener, here the callees
        // tree and then the callers tree.
        myDispatcher.getMulticaster().onCallableSelected(callable);
      }
    }, 200, ModalityState.current());
  }

  @NotNull
  public JComponent getComponent() {
    //noinspection ConstantConditions
    return myMainPanel;
  }

  /**
   * Focus starts in the statistics table so keyboard navigation works as soon as the editor opens.
   */
  public JComponent getPreferredFocusedComponent() {
    return myExecutionStatisticsView;
  }

  @NotNull
  public ProfilerModelWrapper getModelWrapper() {
    //noinspection ConstantConditions
    return myModelWrapper;
  }

  /**
   * Server chosen in the toolbar combo box, exposed to code that receives this view as a
   * ProfilerViewFacade.
   */
  @Override
  public PhpServer getServer() {
    return myServerComboBox.getSelectedServer();
  }

  /**
   * Read by the time column renderers on each paint, so the current combo selection always decides
   * the unit shown.
   */
  @NotNull
  @Override
  public ProfilerTimeMeasurementUnit getTimeMeasurementUnit() {
    //noinspection ConstantConditions
    return myProfilerTimeMeasurementComboBox.getTimeMeasurementUnit();
  }

  /**
   * Implemented by the callees and callers trees; myDispatcher's multicaster forwards each
   * debounced selection to them.
   */
  private interface CallableSelectedListener extends EventListener {
    void onCallableSelected(@Nullable ProfilerModel.Callable callable);
  }

  public static class SummaryView extends JComponent {
  }

  /**
   * Flat table of all callables, with columns for the callable, total time, own time and
   * invocation count. Each column supplies its own comparator and, for the numeric ones, its own
   * renderer.
   */
  public static class ExecutionStatisticView extends TableView<ProfilerModel.Callable> implements DataProvider {
    @NotNull
    ProfilerViewFacade myProfilerViewFacade;

    public ExecutionStatisticView(@NotNull ProfilerViewFacade profilerViewFacade) {
      // The callables are copied into a new ArrayList, so the table's row list is separate from
      // the model's collection.
      super(new ListTableModel<ProfilerModel.Callable>(
        new ColumnInfo[]{
          new CallableTableColumnInfo(),
          new SummaryTimeTableColumnInfo(profilerViewFacade),
          new SummaryOwnTimeTableColumnInfo(profilerViewFacade),
          new SummaryInvocationCountTableColumnInfo(profilerViewFacade.getModelWrapper())
        },
        new ArrayList<ProfilerModel.Callable>(profilerViewFacade.getModelWrapper().getModel().getCallables()),
        0));
      myProfilerViewFacade = profilerViewFacade;
      // Single selection keeps getSelectedCallable unambiguous, since it reads only
      // getSelectedRow.
      getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      // Cells whose column class is Callable, which is the first column, are drawn by
      // MyTableCellRenderer. The other columns return their own renderers through getRenderer.
      setDefaultRenderer(ProfilerModel.Callable.class, new MyTableCellRenderer());
      //noinspection ThisEscapedInObjectConstruction
      new TableSpeedSearch(this, TABLE_SPEED_SEARCH_CONVERTOR);
    }

    /**
     * Answers LangDataKeys.PSI_ELEMENT with the element of the selected callable and every other
     * key with null. With no selection, findElement receives null and returns null.
     */
    public Object getData(@NonNls final String dataId) {
      if (LangDataKeys.PSI_ELEMENT.is(dataId)) {
        return findElement(myProfilerViewFacade, getSelectedCallable(this));
      }
      else {
        return null;
      }
    }

    /**
     * Sets each column to the width its ColumnInfo asks for, widened to fit the header, plus 20
     * pixels of padding. A width of -1 means the column has no preference, and that column is left
     * as it is.
     */
    public void updateColumnSizes() {
      final JTableHeader header = getTableHeader();
      // Without a header or header renderer, the header width counts as zero.
      final TableCellRenderer defaultRenderer = header == null ? null : header.getDefaultRenderer();
      final ColumnInfo[] columns = getListTableModel().getColumnInfos();
      // Pairs view column i with ColumnInfo i, which holds as long as the columns keep their model
      // order.
      for (int i = 0; i < columns.length; i++) {
        final TableColumn column = getColumnModel().getColumn(i);
        final Component headerComponent =
          defaultRenderer == null ? null : defaultRenderer.getTableCellRendererComponent(this, column.getHeaderValue(), false, false, 0, 0);
        final Dimension headerSize = headerComponent == null ? new Dimension(0, 0) : headerComponent.getPreferredSize();

        final ColumnInfo columnInfo = columns[i];
        final int width = columnInfo.getWidth(this);
        if (width > -1) {
          // Example: a cell width of 80 and a header width of 95 give max(80, 95) + 20 = 115. That
          // value becomes both the maximum and the preferred width, so the column cannot grow past
          // it.
          final int actualWidth = Math.max(width, headerSize.width) + 20;
          column.setMaxWidth(actualWidth);
          column.setPreferredWidth(actualWidth);
        }
      }
    }
  }


  /**
   * First column: the callable itself. It is drawn by MyTableCellRenderer because of its column
   * class, and sorted by search key.
   */
  private static class CallableTableColumnInfo extends ColumnInfo<ProfilerModel.Callable, ProfilerModel.Callable> {

    public CallableTableColumnInfo() {
      super(PhpBundle.message("profiler.column.invocation.callable"));
    }

    @Override
    public ProfilerModel.Callable valueOf(final ProfilerModel.Callable entry) {
      return entry;
    }

    @Override
    public Class getColumnClass() {
      return ProfilerModel.Callable.class;
    }

    @Override
    public Comparator<ProfilerModel.Callable> getComparator() {
      return TABLE_CALLABLE_SEARCH_KEY_COMPARATOR;
    }
  }

  /**
   * Column showing the callable's source file path in gray; callables that are not a
   * SourceCallable get an empty cell. It sorts by file path.
   */
  private static class ScriptTableColumnInfo extends ColumnInfo<ProfilerModel.Callable, ProfilerModel.Callable> {

    /**
     * A single static renderer, shared by every instance of this column.
     */
    private static final ColoredTableCellRenderer RENDERER = new ColoredTableCellRenderer() {
      protected void customizeCellRenderer(final JTable table, final Object value, final boolean selected, final boolean hasFocus,
                                           final int row, final int column) {
        if (value instanceof ProfilerModel.SourceCallable) {
          final String filePath = ((ProfilerModel.SourceCallable)value).getSourcePosition().getFilePath();
          append(filePath, SimpleTextAttributes.GRAY_ATTRIBUTES);
        }
      }
    };

    public ScriptTableColumnInfo() {
      super(PhpBundle.message("profiler.column.script"));
    }

    @Override
    public ProfilerModel.Callable valueOf(final ProfilerModel.Callable entry) {
      return entry;
    }

    @Override
    public Class getColumnClass() {
      return ProfilerModel.Callable.class;
    }

    @Override
    public Comparator<ProfilerModel.Callable> getComparator() {
      return CALLABLE_FILE_PATH_COMPARATOR;
    }

    @Override
    public TableCellRenderer getRenderer(final ProfilerModel.Callable callable) {
      return RENDERER;
    }

    /**
     * Sample strings whose rendered widths ColumnInfo can use to size this column.
     */
    public String getPreferredStringValue() {
      return "ScriptScriptScript";
    }

    public String getMaxStringValue() {
      return "ScriptScriptScriptScript";
    }
  }

  /**
   * Invocation count column. Each cell shows the callable's total invocation count against the
   * count for the whole snapshot.
   */
  private static class SummaryInvocationCountTableColumnInfo extends ColumnInfo<ProfilerModel.Callable, ProfilerModel.Callable> {
    @NotNull
    private final ProfilerModelWrapper myModel;
    @NotNull
    private final ColoredTableCellRenderer myRenderer;

    public SummaryInvocationCountTableColumnInfo(@NotNull final ProfilerModelWrapper model) {
      super(PhpBundle.message("profiler.column.invocation.count.title"));
      myModel = model;
      // Built in the constructor because it reads myModel; ProfilerUtil.renderRelation formats the
      // pair of counts, for example 25 against 400.
      myRenderer = new ColoredTableCellRenderer() {
        @Override
        protected void customizeCellRenderer(final JTable table, final Object value, final boolean selected, final boolean hasFocus,
                                             final int row, final int column) {
          if (value instanceof ProfilerModel.Callable) {
            long time = myModel.getSummaryInvocationCount((ProfilerModel.Callable)value);
            ProfilerUtil.renderRelation(time, myModel.getSummaryInvocationCount(), this);
          }
        }
      };
    }

    @Override
    public ProfilerModel.Callable valueOf(final ProfilerModel.Callable callable) {
      return callable;
    }

    @Override
    public Comparator<ProfilerModel.Callable> getComparator() {
      // Ascending by the callable's total invocation count.
      return new Comparator<ProfilerModel.Callable>() {
        @Override
        public int compare(final ProfilerModel.Callable o1, final ProfilerModel.Callable o2) {
          return (int)(myModel.getSummaryInvocationCount(o1) - myModel.getSummaryInvocationCount(o2));
        }
      };
    }

    @Override
    public TableCellRenderer getRenderer(final ProfilerModel.Callable callable) {
      return myRenderer;
    }

    /**
     * Measures the width by rendering the callable with the largest invocation count and taking
     * the renderer's preferred width, on the assumption that no other cell is wider.
     * updateColumnSizes then fits the header and adds padding.
     */
    @Override
    public int getWidth(final JTable table) {
      final ProfilerModel.Callable maxSummaryInvocationCount = myModel.getMaxSummaryInvocationCount();
      SimpleColoredComponent component =
        (SimpleColoredComponent)myRenderer.getTableCellRendererComponent(table, maxSummaryInvocationCount, false, false, 0, 0);
      return (int)component.getPreferredSize().getWidth();
    }
  }

  /**
   * Own-time column: the time spent in the callable itself, shown against the snapshot's total
   * time in the unit chosen in the toolbar.
   */
  private static class SummaryOwnTimeTableColumnInfo extends ColumnInfo<ProfilerModel.Callable, ProfilerModel.Callable> {
    @NotNull
    private final ProfilerModelWrapper myModel;
    @NotNull
    private final ColoredTableCellRenderer myRenderer;

    public SummaryOwnTimeTableColumnInfo(@NotNull final ProfilerViewFacade viewFacade) {
      super(PhpBundle.message("profiler.column.own.time.title"));
      final ProfilerModelWrapper model = viewFacade.getModelWrapper();
      myModel = model;
      // The renderer captures the local model and viewFacade, and asks the facade for the unit on
      // each paint, so repaintViews is enough after a unit change.
      myRenderer = new ColoredTableCellRenderer() {
        @Override
        protected void customizeCellRenderer(final JTable table, final Object value, final boolean selected, final boolean hasFocus,
                                             final int row, final int column) {
          if (value instanceof ProfilerModel.Callable) {
            ProfilerUtil.renderRelation(model.getSummaryOwnTime((ProfilerModel.Callable)value),
                                        model.getSummaryTime(),
                                        viewFacade.getTimeMeasurementUnit(),
                                        this);
          }
        }
      };
    }

    @Override
    public ProfilerModel.Callable valueOf(final ProfilerModel.Callable callable) {
      return callable;
    }

    @Override
    public Comparator<ProfilerModel.Callable> getComparator() {
      return new Comparator<ProfilerModel.Callable>() {
        @Override
        public int compare(final ProfilerModel.Callable o1, final ProfilerModel.Callable o2) {
          // The times are compared as longs, so values beyond the int range keep their order.
          final long t1 = myModel.getSummaryOwnTime(o1);
          final long t2 = myModel.getSummaryOwnTime(o2);
          return t1 < t2 ? -1 : (t1 == t2 ? 0 : 1);
        }
      };
    }

    @Override
    public TableCellRenderer getRenderer(final ProfilerModel.Callable callable) {
      return myRenderer;
    }

    @Override
    public int getWidth(final JTable table) {
      // Measured like the invocation count column, this time using the callable with the largest
      // own time.
      final ProfilerModel.Callable maxSummaryOwnTime = myModel.getMaxSummaryOwnTime();
      SimpleColoredComponent component =
        (SimpleColoredComponent)myRenderer.getTableCellRendererComponent(table, maxSummaryOwnTime, false, false, 0, 0);
      return (int)component.getPreferredSize().getWidth();
    }
  }

  /**
   * Total-time column: the callable's total time, shown against the snapshot total in the
   * toolbar's unit. The tree-table time column creates an instance of this class only to borrow
   * its width.
   */
  private static class SummaryTimeTableColumnInfo extends ColumnInfo<ProfilerModel.Callable, ProfilerModel.Callable> {
    @NotNull
    private final ProfilerModelWrapper myModel;
    @NotNull
    private final Comparator<ProfilerModel.Callable> myComparator;
    @NotNull
    private final ColoredTableCellRenderer myRenderer;

    public SummaryTimeTableColumnInfo(@NotNull final ProfilerViewFacade viewFacade) {
      super(PhpBundle.message("profiler.column.time.title"));
      final ProfilerModelWrapper model = viewFacade.getModelWrapper();
      myModel = model;
      // Ascending by the callable's total time.
      myComparator = new Comparator<ProfilerModel.Callable>() {
        @Override
        public int compare(final ProfilerModel.Callable o1, final ProfilerModel.Callable o2) {
          return (int)(model.getSummaryTime(o1) - model.getSummaryTime(o2));
        }
      };
      myRenderer = new ColoredTableCellRenderer() {
        @Override
        protected void customizeCellRenderer(final JTable table, final Object value, final boolean selected, final boolean hasFocus,
                                             final int row, final int column) {
          if (value instanceof ProfilerModel.Callable) {
            ProfilerUtil.renderRelation(model.getSummaryTime((ProfilerModel.Callable)value), model.getSummaryTime(),
                                        viewFacade.getTimeMeasurementUnit(),
                                        this);
          }
        }
      };
    }

    @Override
    public ProfilerModel.Callable valueOf(final ProfilerModel.Callable callable) {
      return callable;
    }

    @Override
    public Comparator<ProfilerModel.Callable> getComparator() {
      return myComparator;
    }

    @Override
    public TableCellRenderer getRenderer(final ProfilerModel.Callable callable) {
      return myRenderer;
    }

    @Override
    public int getWidth(final JTable table) {
      // Width comes from rendering the callable with the largest total time.
      final ProfilerModel.Callable maxSummaryTime = myModel.getMaxSummaryTime();
      SimpleColoredComponent component =
        (SimpleColoredComponent)myRenderer.getTableCellRendererComponent(table, maxSummaryTime, false, false, 0, 0);
      return (int)component.getPreferredSize().getWidth();
    }
  }

  /**
   * Tree table of the call graph, starting from a root with no caller. Each child row is a callee
   * reached through one specific call, and it expands into that callee's own callees.
   * CalleesTreeView reuses this class with a different root.
   */
  static public class CallTreeView extends ProfilerTreeTableView implements DataProvider {
    @NotNull
    private final ColoredTableCellRenderer myColoredTableCellRenderer;
    @NotNull
    protected final ProfilerViewFacade myProfilerViewFacade;

    public CallTreeView(@NotNull final ProfilerViewFacade profilerViewFacade) {
      // The root CallerTreeNode has no callable. Its children are whatever getCallees(null)
      // returns, and its null user object makes MyTreeCellRenderer label it "<All scripts>".
      this(new CalleesTreeTableModel(profilerViewFacade,
                                     new CallerTreeNode(profilerViewFacade.getModelWrapper())), profilerViewFacade);
    }

    protected CallTreeView(@NotNull final CalleesTreeTableModel treeTableModel,
                           @NotNull final ProfilerViewFacade profilerViewFacade) {
      super(treeTableModel);
      myProfilerViewFacade = profilerViewFacade;
      // Chooses content by model column. CallTreeNode rows show the file path of the callee and
      // that call's own count and time. CallerTreeNode rows show the file path and total count and
      // time of the caller.
      myColoredTableCellRenderer = new ColoredTableCellRenderer() {
        @Override
        protected void customizeCellRenderer(final JTable table, final Object value, final boolean selected, final boolean hasFocus,
                                             final int row, final int column) {
          // Maps the on-screen column back to the model index before the switch, so moving columns
          // in the view does not change what a cell shows.
          final int modelColumn = table.convertColumnIndexToModel(column);
          if (value instanceof CallTreeNode) {
            final CallTreeNode callTreeNode = (CallTreeNode)value;
            final ProfilerModel.Call call = callTreeNode.getCall();
            final ProfilerModel.Callable callee = callTreeNode.getCallee();
            switch (modelColumn) {
              case 1: {
                if (callee instanceof ProfilerModel.SourceCallable) {
                  final String filePath = ((ProfilerModel.SourceCallable)callee).getSourcePosition().getFilePath();
                  append(filePath, SimpleTextAttributes.GRAY_ATTRIBUTES);
                }
                break;
              }
              case 2: {
                // For one call edge: the invocations through this call against the snapshot-wide
                // total, for example 30 against 600.
                final long summaryInvocationCount = myProfilerViewFacade.getModelWrapper().getSummaryInvocationCount();
                ProfilerUtil.renderRelation(call.getInvocationCount(), summaryInvocationCount, this);
                break;
              }
              case 3: {
                final long summaryTime = myProfilerViewFacade.getModelWrapper().getSummaryTime();
                ProfilerUtil.renderRelation(call.getTime(), summaryTime, profilerViewFacade.getTimeMeasurementUnit(), this);
                break;
              }
            }
          }
          else if (value instanceof CallerTreeNode) {
            final CallerTreeNode callerTreeNode = (CallerTreeNode)value;
            final ProfilerModel.Callable caller = callerTreeNode.getCaller();
            switch (modelColumn) {
              case 1: {
                if (caller instanceof ProfilerModel.SourceCallable) {
                  final String filePath = ((ProfilerModel.SourceCallable)caller).getSourcePosition().getFilePath();
                  append(filePath, SimpleTextAttributes.GRAY_ATTRIBUTES);
                }
                break;
              }
              case 2: {
                // The caller of the root is null, so the count is only looked up when a caller
                // exists.
                if (caller != null) {
                  final long callerSummaryInvocationCount = myProfilerViewFacade.getModelWrapper().getSummaryInvocationCount(caller);
                  final long summaryInvocationCount = myProfilerViewFacade.getModelWrapper().getSummaryInvocationCount();
                  ProfilerUtil.renderRelation(callerSummaryInvocationCount, summaryInvocationCount, this);
                }
                break;
              }
              case 3: {
                final long callerSummaryTime = myProfilerViewFacade.getModelWrapper().getSummaryTime(caller);
                final long summaryTime = myProfilerViewFacade.getModelWrapper().getSummaryTime();
                ProfilerUtil.renderRelation(callerSummaryTime, summaryTime, profilerViewFacade.getTimeMeasurementUnit(), this);
                break;
              }
            }
          }
        }
      };
      // Called here so the tree settings also apply to the initial model; CalleesTreeView calls it
      // again after each setModel.
      onModelUpdated();
      //noinspection ThisEscapedInObjectConstruction
      new TreeTableSpeedSearch(this, TREE_SPEED_SEARCH_CONVERTOR);
    }

    /**
     * Reapplies the tree display settings after a model is installed: root visible without
     * handles, angled lines, MyTreeCellRenderer for the tree column, and single row selection.
     */
    @Override
    protected void onModelUpdated() {
      getTree().setShowsRootHandles(false);
      getTree().setLineStyleAngled();
      getTree().setRootVisible(true);
      setTreeCellRenderer(new MyTreeCellRenderer());
      setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    /**
     * Same lookup as the statistics table: the PSI element of the selected row's callable for
     * PSI_ELEMENT, and null for every other key. CalleesTreeView inherits it.
     */
    public Object getData(@NonNls final String dataId) {
      if (LangDataKeys.PSI_ELEMENT.is(dataId)) {
        return findElement(myProfilerViewFacade, getSelectedCallable(this));
      }
      else {
        return null;
      }
    }
  }

  /**
   * Tree-table model with callable, total time and invocation count columns over any root; used by
   * both the call tree and the callees tree.
   */
  private static class CalleesTreeTableModel extends ProfilerTreeTableModel {
    @NotNull
    ProfilerModelWrapper myModel;

    private CalleesTreeTableModel(@NotNull ProfilerViewFacade profilerViewFacade, TreeNode root) {
      super(root,
            new ColumnInfo[]{
              new CallableTreeTableColumnInfo(),
              new SummaryTimeTreeTableColumnInfo(profilerViewFacade),
              new SummaryInvocationCountTreeTableColumnInfo(profilerViewFacade)
            });
      myModel = profilerViewFacade.getModelWrapper();
    }
  }

  /**
   * Tree column of the tree tables, sorted in the same search-key order as the flat table.
   */
  private static class CallableTreeTableColumnInfo extends TreeTableColumnInfo<ProfilerModel.Callable> {
    private CallableTreeTableColumnInfo() {
      super(PhpBundle.message("profiler.column.invocation.callable"));
    }

    @Override
    public Comparator<ProfilerModel.Callable> getAspectComparator() {
      return TABLE_CALLABLE_SEARCH_KEY_COMPARATOR;
    }
  }

  /**
   * Invocation count column of the tree tables. Only CallTreeNode rows get a value, taken from
   * that specific call; other rows, such as the root, stay blank. The width is borrowed from the
   * flat table's column so both size alike.
   */
  private static class SummaryInvocationCountTreeTableColumnInfo extends ProfilerTreeNodeColumnInfo<ProfilerModel.Callable> {
    @NotNull
    private final ProfilerViewFacade myProfilerViewFacade;
    private final ColoredTableCellRenderer myRenderer;
    @NotNull
    private SummaryInvocationCountTableColumnInfo myColumnInfo;

    private SummaryInvocationCountTreeTableColumnInfo(@NotNull final ProfilerViewFacade profilerViewFacade) {
      super(PhpBundle.message("profiler.column.invocation.count.title"));
      myProfilerViewFacade = profilerViewFacade;
      myColumnInfo = new SummaryInvocationCountTableColumnInfo(profilerViewFacade.getModelWrapper());
      myRenderer = new ColoredTableCellRenderer() {
        @Override
        protected void customizeCellRenderer(final JTable table, final Object value, final boolean selected, final boolean hasFocus,
                                             final int row, final int column) {
          if (value instanceof CallTreeNode) {
            final ProfilerModel.Call call = ((CallTreeNode)value).getCall();
            final long summaryInvocationCount = myProfilerViewFacade.getModelWrapper().getSummaryInvocationCount();
            ProfilerUtil.renderRelation(call.getInvocationCount(), summaryInvocationCount, this);
          }
        }
      };
    }

    @Override
    public TableCellRenderer getRenderer(@NotNull ProfilerTreeNode<ProfilerModel.Callable> treeNode) {
      return myRenderer;
    }

    @Override
    public int getWidth(final JTable table) {
      return myColumnInfo.getWidth(table);
    }
  }

  /**
   * Total-time column of the tree tables. CallTreeNode rows show the time of that call, and
   * CallerTreeNode rows show the caller's total time. A null caller, as at the root, leaves the
   * cell blank.
   */
  private static class SummaryTimeTreeTableColumnInfo extends ProfilerTreeNodeColumnInfo<ProfilerModel.Callable> {
    @NotNull
    private final ProfilerViewFacade myProfilerViewFacade;
    private final ColoredTableCellRenderer myRenderer;
    @NotNull
    private SummaryTimeTableColumnInfo myColumnInfo;

    private SummaryTimeTreeTableColumnInfo(@NotNull final ProfilerViewFacade profilerViewFacade) {
      super(PhpBundle.message("profiler.column.time.title"));
      myColumnInfo = new SummaryTimeTableColumnInfo(profilerViewFacade);
      myProfilerViewFacade = profilerViewFacade;
      myRenderer = new ColoredTableCellRenderer() {
        @Override
        protected void customizeCellRenderer(final JTable table, final Object value, final boolean selected, final boolean hasFocus,
                                             final int row, final int column) {
          if (value instanceof CallTreeNode) {
            final ProfilerModel.Call call = ((CallTreeNode)value).getCall();
            final long summaryTime = myProfilerViewFacade.getModelWrapper().getSummaryTime();
            ProfilerUtil.renderRelation(call.getTime(), summaryTime, profilerViewFacade.getTimeMeasurementUnit(), this);
          }
          else if (value instanceof CallerTreeNode) {
            final ProfilerModel.Callable caller = ((CallerTreeNode)value).getCaller();
            if (caller != null) {
              final long callerSummaryTime = myProfilerViewFacade.getModelWrapper().getSummaryTime(caller);
              final long summaryTime = myProfilerViewFacade.getModelWrapper().getSummaryTime();
              ProfilerUtil.renderRelation(callerSummaryTime, summaryTime, profilerViewFacade.getTimeMeasurementUnit(), this);
            }
          }
        }
      };
    }

    @Override
    public TableCellRenderer getRenderer(@NotNull ProfilerTreeNode<ProfilerModel.Callable> treeNode) {
      return myRenderer;
    }

    @Override
    public int getWidth(final JTable table) {
      return myColumnInfo.getWidth(table);
    }
  }


  /**
   * Callees of the selected callable: the same columns and renderers as the call tree, rooted at
   * that callable.
   */
  static public class CalleesTreeView extends CallTreeView implements CallableSelectedListener {

    public CalleesTreeView(@NotNull ProfilerViewFacade profilerViewFacade) {
      super(profilerViewFacade);
    }

    /**
     * Replaces the whole model instead of updating it, so expansion state from the previous
     * selection is discarded. onModelUpdated then reapplies the display settings for the new
     * model.
     */
    @Override
    public void onCallableSelected(@Nullable final ProfilerModel.Callable callable) {
      setModel(
        new CalleesTreeTableModel(myProfilerViewFacade, new CallerTreeNode(myProfilerViewFacade.getModelWrapper(), callable)));
      onModelUpdated();
    }
  }

  /**
   * Callers of the selected callable, shown as an inverted tree. The root is the selected
   * callable, and each level below lists the callers of the level above. Only the callable column
   * is shown.
   */
  public static class CallersTreeView extends ProfilerTreeTableView implements CallableSelectedListener, DataProvider {
    @NotNull
    final ProfilerViewFacade myProfilerViewFacade;

    public CallersTreeView(@NotNull ProfilerViewFacade profilerViewFacade) {
      // Starts with a null callee, whose node has no children until a callable is selected.
      super(new CallersTreeTableModel(new CalleeTreeNode(profilerViewFacade.getModelWrapper(), null)));
      myProfilerViewFacade = profilerViewFacade;
      //noinspection ThisEscapedInObjectConstruction
      new TreeTableSpeedSearch(this, TREE_SPEED_SEARCH_CONVERTOR);
    }

    @Override
    protected void onModelUpdated() {
      getTree().setShowsRootHandles(false);
      getTree().setLineStyleAngled();
      getTree().setRootVisible(true);
      setTreeCellRenderer(new MyTreeCellRenderer());
      setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    /**
     * Builds a fresh model rooted at the given callable; a null callable gives a root with no
     * children.
     */
    public void onCallableSelected(@Nullable final ProfilerModel.Callable callable) {
      setModel(new CallersTreeTableModel(new CalleeTreeNode(myProfilerViewFacade.getModelWrapper(), callable)));
      onModelUpdated();
    }

    public Object getData(@NonNls final String dataId) {
      if (LangDataKeys.PSI_ELEMENT.is(dataId)) {
        return findElement(myProfilerViewFacade, getSelectedCallable(this));
      }
      else {
        return null;
      }
    }
  }

  /**
   * Single-column model for the callers tree.
   */
  private static class CallersTreeTableModel extends ProfilerTreeTableModel {
    private CallersTreeTableModel(final TreeNode root) {
      super(root,
            new ColumnInfo[]{
              new CallableTreeTableColumnInfo()
            });
    }
  }

  /**
   * Draws a callable by letting it append its own text fragments to this renderer; cells holding
   * any other value stay empty.
   */
  private static final class MyTableCellRenderer extends ColoredTableCellRenderer {
    protected void customizeCellRenderer(final JTable table, final Object value, final boolean selected, final boolean hasFocus,
                                         final int row, final int column) {
      if (value instanceof ProfilerModel.Callable) {
        ((ProfilerModel.Callable)value).computePresentation(this);
      }
    }
  }

  /**
   * Tree-column renderer. A callable draws itself, and any other user object, such as the null
   * caller at the call tree's root, is shown as "<All scripts>". Values that are not a
   * DefaultMutableTreeNode are left empty.
   */
  private static final class MyTreeCellRenderer extends ColoredTreeCellRenderer {
    public void customizeCellRenderer(
      JTree tree,
      Object value,
      boolean selected,
      boolean expanded,
      boolean leaf,
      int row,
      boolean hasFocus) {
      if (value instanceof DefaultMutableTreeNode) {
        final DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
        final Object o = node.getUserObject();
        if (o instanceof ProfilerModel.Callable) {
          ((ProfilerModel.Callable)o).computePresentation(this);
        }
        else {
          append("<All scripts>", SimpleTextAttributes.REGULAR_ATTRIBUTES);
        }
      }
    }
  }

  /**
   * Node for one call edge: the callee as the node object, plus the Call that holds that edge's
   * statistics. Its children come from the callee's own callees, so expanding follows the call
   * graph downwards.
   */
  private static final class CallTreeNode extends ProfilerSimpleLazyNode<ProfilerModel.Callable> {
    @NotNull
    private ProfilerModelWrapper myModel;
    @NotNull
    private ProfilerModel.Call myCall;

    CallTreeNode(@NotNull ProfilerModelWrapper model,
                 @NotNull final ProfilerModel.Callable object,
                 @NotNull final ProfilerModel.Call call) {
      super(object);
      myCall = call;
      myModel = model;
    }

    @Override
    protected void appendChildren(@NotNull final Collection<MutableTreeNode> children) {
      // Each callee-to-call entry becomes a child. The Call carries the statistics for this
      // caller-callee pair, not the callee's totals.
      Iterator<? extends Map.Entry<? extends ProfilerModel.Callable, ? extends ProfilerModel.Call>> iterator = myModel.getModel().getCallees(getObject()).entrySet().iterator();
      while (iterator.hasNext()){
        Map.Entry<? extends ProfilerModel.Callable, ? extends ProfilerModel.Call> entry = iterator.next();
        children.add(new CallTreeNode(myModel, entry.getKey(), entry.getValue()));
      }
    }

    @NotNull
    public ProfilerModel.Callable getCallee() {
      //noinspection ConstantConditions
      return getObject();
    }

    @NotNull
    public ProfilerModel.Call getCall() {
      //noinspection ConstantConditions
      return myCall;
    }

    /**
     * Speed search and MyTreeCellRenderer read the callee through getUserObject.
     */
    public Object getUserObject() {
      return getCallee();
    }
  }

  /**
   * Root node of the call tree and the callees tree. Its object is the caller, possibly null, and
   * its children are the callees the model reports for that caller.
   */
  private static final class CallerTreeNode extends ProfilerSimpleLazyNode<ProfilerModel.Callable> {
    @NotNull
    private ProfilerModelWrapper myModel;

    CallerTreeNode(@NotNull ProfilerModelWrapper model,
                   @Nullable final ProfilerModel.Callable object) {
      super(object);
      myModel = model;
    }

    CallerTreeNode(@NotNull ProfilerModelWrapper model) {
      this(model, null);
    }

    @Override
    protected void appendChildren(@NotNull final Collection<MutableTreeNode> children) {
      Iterator<? extends Map.Entry<? extends ProfilerModel.Callable, ? extends ProfilerModel.Call>> iterator = myModel.getModel().getCallees(getCaller()).entrySet().iterator();
      while (iterator.hasNext()){
        Map.Entry<? extends ProfilerModel.Callable, ? extends ProfilerModel.Call> entry = iterator.next();
        children.add(new CallTreeNode(myModel, entry.getKey(), entry.getValue()));
      }
    }

    @Nullable
    public ProfilerModel.Callable getCaller() {
      return getObject();
    }

    @Nullable
    public Object getUserObject() {
      return getCaller();
    }
  }

  /**
   * Node of the callers tree. Its object is a callee and its children are that callee's callers,
   * each again a CalleeTreeNode, so expanding walks up the call graph. A null callee has no
   * children.
   */
  private static final class CalleeTreeNode extends ProfilerSimpleLazyNode<ProfilerModel.Callable> {
    @NotNull
    private ProfilerModelWrapper myModel;

    CalleeTreeNode(@NotNull ProfilerModelWrapper model, @Nullable final ProfilerModel.Callable object) {
      super(object);

      myModel = model;
    }

    @Override
    protected void appendChildren(@NotNull final Collection<MutableTreeNode> children) {
      final ProfilerModel.Callable callee = getCallee();
      if (null != callee) {
        // Callers arrive as a set, so a given caller appears at most once below a callee.
        final Set<? extends ProfilerModel.Callable> callers = myModel.getModel().getCallers(callee);
        for (final ProfilerModel.Callable caller : callers) {
          children.add(new CalleeTreeNode(myModel, caller));
        }
      }
    }

    @Nullable
    public ProfilerModel.Callable getCallee() {
      return getObject();
    }

    @Nullable
    public Object getUserObject() {
      return getCallee();
    }
  }

  /**
   * Passes the settled selection of a table to onCallableSelected. It is an inner class because it
   * calls the enclosing view's method.
   */
  private class MyListSelectionListener implements ListSelectionListener {
    @NotNull
    private final JTable myTable;

    private MyListSelectionListener(@NotNull final JTable table) {
      myTable = table;
    }

    @Override
    public void valueChanged(final ListSelectionEvent e) {
      // Skips intermediate events while the selection is still being adjusted, so only the final
      // row triggers a rebuild.
      if (!e.getValueIsAdjusting()) {
        onCallableSelected(getSelectedCallable(myTable));
      }
    }
  }

  /**
   * Resolves a callable to its PSI element in the facade's project, using a file locator built
   * from the facade. A null callable gives null without any lookup.
   */
  public static
  @Nullable
  PsiElement findElement(@NotNull final ProfilerViewFacade viewFacade, @Nullable final ProfilerModel.Callable callable) {
    if (callable == null) {
      return null;
    }
    final Project project = viewFacade.getProject();
    return callable.findElement(project, ProfilerUtil.createFileLocator(viewFacade));
  }

  /**
   * Reads column 0 of the model row behind the selected view row and unwraps it into a callable.
   * The row is converted to the model index because sorting can reorder view rows; for example,
   * view row 0 may be model row 7. Flat tables hold callables directly, and tree tables hold nodes
   * that yield their callee or caller. No selection, or an unrecognised value, gives null.
   */
  @Nullable
  private static ProfilerModel.Callable getSelectedCallable(@NotNull final JTable table) {
    final ProfilerModel.Callable callable;
    final int selectedRow = table.getSelectedRow();
    if (selectedRow > -1) {
      final Object value = table.getModel().getValueAt(table.convertRowIndexToModel(selectedRow), 0);
      if (value instanceof ProfilerModel.Callable) {
        callable = (ProfilerModel.Callable)value;
      }
      else if (value instanceof CallTreeNode) {
        callable = ((CallTreeNode)value).getCallee();
      }
      else if (value instanceof CalleeTreeNode) {
        callable = ((CalleeTreeNode)value).getCallee();
      }
      else if (value instanceof CallerTreeNode) {
        callable = ((CallerTreeNode)value).getCaller();
      }
      else {
        callable = null;
      }
    }
    else {
      callable = null;
    }
    return callable;
  }

  /**
   * Builds the fixed layout. Row 0 of myMainPanel is a toolbar with the server selector, the time
   * unit selector and a spacer. Row 1 is a split with the statistics and call tree tabs on top,
   * and the callees and callers tabs below.
   */
  private void $$$setupUI$$$() {
    myMainPanel = new JPanel();
    // Two rows and one column, with no outer insets.
    myMainPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    final JSplitPane splitPane1 = new JSplitPane();
    // Orientation 0 is JSplitPane.VERTICAL_SPLIT, so the left component is placed on top and the
    // right one below.
    splitPane1.setOrientation(0);
    // A weight of 0.5 gives each side half of any extra height when the pane is resized.
    splitPane1.setResizeWeight(0.5);
    splitPane1.setOneTouchExpandable(false);
    splitPane1.setContinuousLayout(true);
    splitPane1.setDoubleBuffered(true);
    myMainPanel.add(splitPane1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(200, 200), null, 0, false));
    splitPane1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    myGlobalViewsTabbedPane = new JBTabbedPane();
    splitPane1.setLeftComponent(myGlobalViewsTabbedPane);
    myExecutionStatisticsPanel = new JPanel();
    myExecutionStatisticsPanel.setLayout(new BorderLayout(0, 0));
    // Tab titles come from the messages/PhpBundle resource bundle; a missing key throws
    // MissingResourceException while the editor is being built.
    myGlobalViewsTabbedPane.addTab(ResourceBundle.getBundle("messages/PhpBundle").getString("profiler.view.execution.statistics.title"), null, myExecutionStatisticsPanel, null);
    myCallTreePanel = new JPanel();
    myCallTreePanel.setLayout(new BorderLayout(0, 0));
    myGlobalViewsTabbedPane.addTab(ResourceBundle.getBundle("messages/PhpBundle").getString("profiler.view.call.tree.title"), null, myCallTreePanel, null);
    myLocalViewsTabbedPane = new JBTabbedPane();
    splitPane1.setRightComponent(myLocalViewsTabbedPane);
    myCalleesPanel = new JPanel();
    myCalleesPanel.setLayout(new BorderLayout(0, 0));
    myLocalViewsTabbedPane.addTab(ResourceBundle.getBundle("messages/PhpBundle").getString("profiler.view.callees.title"), null, myCalleesPanel, null);
    myCallersPanel = new JPanel();
    myCallersPanel.setLayout(new BorderLayout(0, 0));
    myLocalViewsTabbedPane.addTab(ResourceBundle.getBundle("messages/PhpBundle").getString("profiler.view.callers.title"), null, myCallersPanel, null);
    final JPanel panel1 = new JPanel();
    // The toolbar row is indented 10 pixels from the top and left.
    panel1.setLayout(new GridLayoutManager(1, 3, new Insets(10, 10, 0, 0), -1, -1, false, false));
    myMainPanel.add(panel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    final JPanel panel2 = new JPanel();
    panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel1.add(panel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    myServerComboBox = new PhpServerComboBox();
    myServerComboBox.setAllowNoServer(true);
    panel2.add(myServerComboBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    final JLabel label1 = new JLabel();
    // Goes through $$$loadLabelText$$$ so an & in the bundle text becomes the label's mnemonic
    // instead of showing as text.
    this.$$$loadLabelText$$$(label1, ResourceBundle.getBundle("messages/PhpBundle").getString("RunConfigurationEditor.server"));
    panel2.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final com.intellij.uiDesigner.core.Spacer spacer1 = new com.intellij.uiDesigner.core.Spacer();
    // The spacer in the last toolbar column wants to grow, which keeps both selectors packed to
    // the left.
    panel1.add(spacer1, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
    final JPanel panel3 = new JPanel();
    panel3.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel1.add(panel3, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    final JLabel label2 = new JLabel();
    label2.setText("Time:");
    panel3.add(label2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    myProfilerTimeMeasurementComboBox = new ProfilerTimeMeasurementComboBox();
    panel3.add(myProfilerTimeMeasurementComboBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    // Links the label to the combo box, so the label's mnemonic moves focus to the server
    // selector.
    label1.setLabelFor(myServerComboBox);
  }

  /**
   * @noinspection ALL
   */
  private void $$$loadLabelText$$$(JLabel component, String text) {
    // Removes & markers from text. The first & followed by another character marks that character
    // as the mnemonic, && yields a literal &, and a trailing & is dropped. For example, "Se&rver"
    // becomes "Server" with mnemonic 'r' at index 2, and "A&&B" becomes "A&B" with no mnemonic.
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        i++;
        // A lone & at the end has nothing to mark, so the loop stops without appending it.
        if (i == text.length()) break;
        // Only the first marker counts. Later single & markers are still removed, but the
        // characters after them become plain text.
        if (!haveMnemonic && text.charAt(i) != '&') {
          haveMnemonic = true;
          mnemonic = text.charAt(i);
          // Uses the index in the output rather than the input, because removed & characters shift
          // later positions.
          mnemonicIndex = result.length();
        }
      }
      result.append(text.charAt(i));
    }
    component.setText(result.toString());
    // Mnemonic settings are touched only when a marker was found.
    if (haveMnemonic) {
      component.setDisplayedMnemonic(mnemonic);
      component.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    // The same panel that getComponent returns.
    return myMainPanel;
  }
}
