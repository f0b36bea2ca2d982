/*
 * Shows one profiling model (XModel) in an editor as four linked views: a flat table of callables
 * with cumulative time, own time and invocation count, a call tree under a synthetic root, and
 * callees and callers trees for one chosen callable. The constructor builds the Swing layout
 * first. It then builds the views, which read the model and time unit back through this class as
 * their facade, and finally places them and installs their popups. Selecting a row in the table or
 * the call tree schedules a notice after a 200 ms pause, and the callees and callers views rebuild
 * their models rooted at the selected callable. Changing the time unit repaints every view.
 * Refresh reloads the model's files from disk, closes this editor's file and hands the files to
 * the snapshot analysis action again.
 */
package com.jetbrains.php.profiler.ui.xmodel;

import com.google.common.collect.ImmutableList;
import com.intellij.execution.ui.RunnerLayoutUi;
import com.intellij.execution.ui.layout.PlaceInGrid;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx;
import com.intellij.openapi.fileEditor.impl.EditorWindow;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.ui.ColoredTableCellRenderer;
import com.intellij.ui.PopupHandler;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.SimpleColoredComponent;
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
import com.jetbrains.php.profiler.ProfilerSnapshotFileEditor;
import com.jetbrains.php.profiler.ProfilerUtil;
import com.jetbrains.php.profiler.ui.ProfilerSimpleLazyNode;
import com.jetbrains.php.profiler.ui.ProfilerTimeMeasurementComboBox;
import com.jetbrains.php.profiler.ui.ProfilerTimeMeasurementUnit;
import com.jetbrains.php.profiler.ui.ProfilerTreeNode;
import com.jetbrains.php.profiler.ui.ProfilerTreeNodeColumnInfo;
import com.jetbrains.php.profiler.ui.ProfilerTreeTableModel;
import com.jetbrains.php.profiler.ui.ProfilerTreeTableView;
import com.jetbrains.php.profiler.ui.TreeTableColumnInfo;
import com.jetbrains.php.profiler.ui.xmodel.callTree.TreeTableRowSorter;
import com.jetbrains.php.profiler.ui.xmodel.presenter.ProfilerNodePresenter;
import com.jetbrains.php.profiler.xdebug.XdebugAnalyzeProfilerSnapshotAction;
import com.jetbrains.php.profiler.xdebug.model2.XCall;
import com.jetbrains.php.profiler.xdebug.model2.XCallable;
import com.jetbrains.php.profiler.xdebug.model2.XModel;
import com.jetbrains.php.profiler.xdebug.model2.statistics.XCallableStatisticsData;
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
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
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

public class XProfilerView extends ProfilerSnapshotFileEditor implements XProfilerViewFacade {
  /**
   * Speed search in the three tree views matches on the user object of a row's last path node,
   * reusing the table convertor; a null node gives an empty key. The method body reads
   * TABLE_SPEED_SEARCH_CONVERTOR at call time, so the field is already initialised although it is
   * declared below.
   */
  private static final Convertor<TreePath, String> TREE_SPEED_SEARCH_CONVERTOR = new Convertor<>() {
    @Override
    public String convert(TreePath o) {
      //noinspection ConstantConditions
      DefaultMutableTreeNode node = (DefaultMutableTreeNode)o.getLastPathComponent();
      if (node != null) return TABLE_SPEED_SEARCH_CONVERTOR.convert(node.getUserObject());
      return "";
    }
  };
  /**
   * Maps a row value to the text that speed search matches: callables and calls get the
   * presenter's search key, and any other value gets the empty string.
   */
  private static final Convertor<Object, String> TABLE_SPEED_SEARCH_CONVERTOR = o -> {
    if (o instanceof XCallable) return ProfilerNodePresenter.getSearchKey((XCallable)o);
    if (o instanceof XCall) return ProfilerNodePresenter.getSearchKey((XCall)o);
    return "";
  };
  /**
   * Orders callables by the same search key that speed search uses, through String.compareTo, so
   * the callable column sorts case-sensitively and lexicographically on the text the user types to
   * find rows.
   */
  private static final Comparator<XCallable> TABLE_CALLABLE_SEARCH_KEY_COMPARATOR = (o1, o2) -> {
    String o1key = ProfilerNodePresenter.getSearchKey(o1);
    String o2key = ProfilerNodePresenter.getSearchKey(o2);
    return o1key.compareTo(o2key);
  };
  /**
   * Identifiers of the four contents registered with the runner layout in buildContents, one per
   * view.
   */
  private static final String EXECUTION_STATISTICS_CONTENT = "ExecutionStatisticsContent";
  private static final String CALL_TREE_CONTENT = "CallTreeContent";
  private static final String CALLEES_TREE_CONTENT = "CalleesContent";
  private static final String CALLERS_TREE_CONTENT = "CallersContent";

  private JPanel myMainPanel;
  private JTabbedPane myGlobalViewsTabbedPane;
  private JTabbedPane myLocalViewsTabbedPane;
  private JPanel myExecutionStatisticsPanel;
  private JPanel myCallTreePanel;
  private JPanel myCalleesPanel;
  private JPanel myCallersPanel;
  private PhpServerComboBox myServerComboBox;
  private ProfilerTimeMeasurementComboBox myProfilerTimeMeasurementComboBox;
  private JButton myRefreshButton;

  /**
   * Runs delayed selection notices on the Swing thread; each selection cancels and reschedules it,
   * so only the latest notice of a burst survives.
   */
  private final Alarm myAlarm = new Alarm(Alarm.ThreadToUse.SWING_THREAD);
  /**
   * Fans selection notices out to the callees and callers views registered in create; its
   * multicaster calls every registered listener.
   */
  private final EventDispatcher<CallSelectedListener> myDispatcher = EventDispatcher.create(CallSelectedListener.class);

  /**
   * Runner layout built in create and filled by buildContents; getComponent returns myMainPanel,
   * not this layout.
   */
  private RunnerLayoutUi myUi;

  private ExecutionStatisticView myExecutionStatisticsView;
  private CallTreeView myCallTreeView;
  private CalleesTreeView myCalleesTreeView;
  private CallersTreeView myCallersTreeView;
  /**
   * Set first in create, because the constructor of each view reads the model back through
   * getModel.
   */
  private XModel myModel;

  /**
   * Order matters here. setupUI creates the combo boxes that the renderers and listeners query,
   * and create needs them plus myModel before it builds the views. buildContents and buildUi then
   * place the views that create made, and installPopups attaches menus to those same views.
   */
  public XProfilerView(final @NotNull Project project, @NotNull VirtualFile file, @NotNull XModel model) {
    super(project, file);
    setupUI();
    create(project, model);

    // Renderers read the unit anew on each paint, so a repaint redraws every time column in the
    // chosen unit; models and sort order are left as they are, because comparators work on raw
    // times.
    myProfilerTimeMeasurementComboBox.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        repaintViews();
      }
    });
    // Reload path: the model's source files are marked dirty and refreshed from disk, then this
    // editor's file is closed and the files go to XdebugAnalyzeProfilerSnapshotAction.processFiles
    // again.
    myRefreshButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        Set<VirtualFile> virtualFiles = model.getVirtualFiles();
        VirtualFile[] virtualFilesArray = virtualFiles.toArray(VirtualFile.EMPTY_ARRAY);
        // Marks each file dirty, recursively and with children reloaded, so the refresh below
        // rereads them instead of relying on cached state.
        VfsUtil.markDirty(true, true, virtualFilesArray);

        // Asynchronous, recursive refresh; the callback runs only after it finishes, so the
        // processing below works on the reloaded files.
        LocalFileSystem.getInstance().refreshFiles(virtualFiles, true, true, () -> {
          FileEditorManagerEx fileEditorManager = FileEditorManagerEx.getInstanceEx(project);
          EditorWindow editorWindow = fileEditorManager.getCurrentWindow();
          // Closes this snapshot's file in the current editor window, so the old view goes away
          // before the files are processed again.
          editorWindow.closeFile(file);

          XdebugAnalyzeProfilerSnapshotAction.processFiles(project, virtualFilesArray);
        });
      }
    });

    // buildContents wraps each view in a scroll pane inside the runner layout, and buildUi then
    // wraps the views again for the tab panels. A Swing component has only one parent, so this
    // second add moves each view into the tabs that myMainPanel shows. Swapping the two calls
    // would leave the views in the runner contents and the tabs empty.
    buildContents();
    buildUi();
    installPopups();
  }

  /**
   * Builds the panels and controls the fields hold: a toolbar with the server, the time unit and the
   * refresh button above a split pane, the statistics and call tree tabs on top, the callees and
   * callers tabs below; buildUi puts the views into the tab panels.
   */
  private void setupUI() {
    myServerComboBox = new PhpServerComboBox();
    // With no server allowed, the snapshot's paths are mapped through the project alone.
    myServerComboBox.setAllowNoServer(true);
    myProfilerTimeMeasurementComboBox = new ProfilerTimeMeasurementComboBox();
    myRefreshButton = new JButton("Refresh");

    JPanel toolbar = new JPanel();
    JLabel serverLabel = new JLabel(PhpBundle.message("RunConfigurationEditor.server"));
    serverLabel.setLabelFor(myServerComboBox);
    toolbar.add(serverLabel);
    toolbar.add(myServerComboBox);
    toolbar.add(new JLabel("Time:"));
    toolbar.add(myProfilerTimeMeasurementComboBox);
    toolbar.add(myRefreshButton);

    myExecutionStatisticsPanel = new JPanel(new BorderLayout());
    myCallTreePanel = new JPanel(new BorderLayout());
    myCalleesPanel = new JPanel(new BorderLayout());
    myCallersPanel = new JPanel(new BorderLayout());
    myGlobalViewsTabbedPane = new JBTabbedPane();
    myGlobalViewsTabbedPane.addTab(PhpBundle.message("profiler.view.execution.statistics.title"), myExecutionStatisticsPanel);
    myGlobalViewsTabbedPane.addTab(PhpBundle.message("profiler.view.call.tree.title"), myCallTreePanel);
    myLocalViewsTabbedPane = new JBTabbedPane();
    myLocalViewsTabbedPane.addTab(PhpBundle.message("profiler.view.callees.title"), myCalleesPanel);
    myLocalViewsTabbedPane.addTab(PhpBundle.message("profiler.view.callers.title"), myCallersPanel);

    JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, myGlobalViewsTabbedPane, myLocalViewsTabbedPane);
    splitPane.setResizeWeight(0.5);
    myMainPanel = new JPanel(new BorderLayout());
    myMainPanel.add(toolbar, BorderLayout.NORTH);
    myMainPanel.add(splitPane, BorderLayout.CENTER);
  }

  /**
   * Stores the model and builds the four views with this object as their facade, then wires
   * selection so that the statistics table and call tree send notices and the callees and callers
   * views receive them.
   */
  public void create(final @NotNull Project project, @NotNull XModel model) {
    myModel = model;

    // Created with empty identifiers and used as the container for the contents added in
    // buildContents.
    myUi = RunnerLayoutUi.Factory.getInstance(project).create("", "", "", project);

    myExecutionStatisticsView = new ExecutionStatisticView(this);
    myCallTreeView = new CallTreeView(this);
    myCalleesTreeView = new CalleesTreeView(this);
    myCallersTreeView = new CallersTreeView(this);

    // Passing this as the parent disposable removes both listeners when the editor is disposed.
    myDispatcher.addListener(myCalleesTreeView, this);
    myDispatcher.addListener(myCallersTreeView, this);

    // Only these two views drive the local views; a selection in the callees or callers trees
    // sends no notice.
    myExecutionStatisticsView.getSelectionModel().addListSelectionListener(new MyListSelectionListener(myExecutionStatisticsView));
    myCallTreeView.getSelectionModel().addListSelectionListener(new MyListSelectionListener(myCallTreeView));
  }

  /**
   * Repaints only: models, sort order and column widths stay as they were.
   */
  final void repaintViews() {
    myExecutionStatisticsView.repaint();
    myCallTreeView.repaint();
    myCalleesTreeView.repaint();
    myCallersTreeView.repaint();
  }

  /**
   * Registers each view as a non-closeable, pinned content. The statistics table and the call tree
   * share the left cell, and the callees and callers trees share the bottom cell. Each content
   * gets its own scroll pane around the same view component.
   */
  private void buildContents() {
    Content content = myUi.createContent(
      EXECUTION_STATISTICS_CONTENT,
      ScrollPaneFactory.createScrollPane(myExecutionStatisticsView),
      "Execution statistics",
      null,
      null);
    content.setCloseable(false);
    content.setPinned(true);
    myUi.addContent(content, 0, PlaceInGrid.left, false
    );
    content = myUi.createContent(
      CALL_TREE_CONTENT,
      ScrollPaneFactory.createScrollPane(myCallTreeView),
      "Call tree",
      null,
      null
    );
    content.setCloseable(false);
    content.setPinned(true);
    myUi.addContent(content, 0, PlaceInGrid.left, false);
    content = myUi.createContent(
      CALLEES_TREE_CONTENT,
      ScrollPaneFactory.createScrollPane(myCalleesTreeView),
      "Callees",
      null,
      null
    );
    content.setCloseable(false);
    content.setPinned(true);
    myUi.addContent(content, 0, PlaceInGrid.bottom, false);
    content = myUi.createContent(
      CALLERS_TREE_CONTENT,
      ScrollPaneFactory.createScrollPane(myCallersTreeView),
      "Callers",
      null,
      null
    );
    content.setCloseable(false);
    content.setPinned(true);
    myUi.addContent(content, 0, PlaceInGrid.bottom, false
    );
  }

  /**
   * Fills the four tab panels made by setupUI. It must follow create, which made the views, and
   * buildContents, for the reason given in the constructor.
   */
  private void buildUi() {
    // Loads the project's servers into the combo so that getServer can return a selection.
    myServerComboBox.reset(getProject());

    myExecutionStatisticsPanel.add(ScrollPaneFactory.createScrollPane(myExecutionStatisticsView), BorderLayout.CENTER);
    myCallTreePanel.add(ScrollPaneFactory.createScrollPane(myCallTreeView), BorderLayout.CENTER);
    myCalleesPanel.add(ScrollPaneFactory.createScrollPane(myCalleesTreeView), BorderLayout.CENTER);
    myCallersPanel.add(ScrollPaneFactory.createScrollPane(myCallersTreeView), BorderLayout.CENTER);
  }

  /**
   * Context menus come from the ProfilerPopupActions group; the last argument names the place
   * where each menu appears, so actions can tell the four views apart.
   */
  private void installPopups() {
    PopupHandler.installPopupHandler(myExecutionStatisticsView, "ProfilerPopupActions", "ExecutionStatisticsViewPopup");
    PopupHandler.installPopupHandler(myCallTreeView, "ProfilerPopupActions", "CallTreeViewPopup");
    PopupHandler.installPopupHandler(myCalleesTreeView, "ProfilerPopupActions", "CalleesTreeViewPopup");
    PopupHandler.installPopupHandler(myCallersTreeView, "ProfilerPopupActions", "CallersTreeViewPopup");
  }

  @Override
  public @NotNull JComponent getComponent() {
    return myMainPanel;
  }

  /**
   * Focus goes to the statistics table.
   */
  public JComponent getPreferredFocusedComponent() {
    return myExecutionStatisticsView;
  }

  @Override
  public @NotNull XModel getModel() {
    return myModel;
  }

  @Override
  public PhpServer getServer() {
    return myServerComboBox.getSelectedServer();
  }

  @Override
  public @NotNull ProfilerTimeMeasurementUnit getTimeMeasurementUnit() {
    return myProfilerTimeMeasurementComboBox.getTimeMeasurementUnit();
  }

  /**
   * Resolves a call by way of its callable; a null call gives null without touching the facade.
   */
  public static @Nullable PsiElement findElement(@NotNull XProfilerViewFacade viewFacade, @Nullable XCall call) {
    if (call == null) return null;
    return findElement(viewFacade, call.getCallable());
  }

  /**
   * Looks the callable up in the facade's project through the presenter, using a file locator
   * built from the facade; a null callable gives null.
   */
  public static PsiElement findElement(@NotNull XProfilerViewFacade viewFacade, final @Nullable XCallable call) {
    if (call == null) return null;
    final Project project = viewFacade.getProject();
    return ProfilerNodePresenter.findElement(project, ProfilerUtil.createFileLocator(viewFacade), call);
  }

  /**
   * Reads column 0 of the selected row, translated from view order to model order because the row
   * sorter reorders rows. Example: with rows sorted by time, view row 0 may be model row 7, and
   * column 0 of model row 7 is read. No selection (-1), a value that is not a callable, or an
   * out-of-range index all give null.
   */
  private static XCallable getSelectedCallable(final JTable table) {
    int selectedRow = table.getSelectedRow();
    if (selectedRow > -1) {
      try {
        Object valueAt = table.getModel().getValueAt(table.convertRowIndexToModel(selectedRow), 0);
        if (!(valueAt instanceof XCallable)) return null;
        return (XCallable)valueAt;
      }
      catch (IndexOutOfBoundsException e) {
        return null;
      }
    }
    return null;
  }

  /**
   * Same lookup as getSelectedCallable, for rows whose first column holds a call; the call tree
   * view uses it.
   */
  private static @Nullable XCall getSelectedCall(@NotNull JTable table) {
    int selectedRow = table.getSelectedRow();
    if (selectedRow > -1) {
      try {
        Object valueAt = table.getModel().getValueAt(table.convertRowIndexToModel(selectedRow), 0);
        if (!(valueAt instanceof XCall)) return null;
        return (XCall)valueAt;
      }
      catch (IndexOutOfBoundsException e) {
        return null;
      }
    }
    return null;
  }

  /**
   * Debounces selection: each new selection cancels the pending notice and schedules another one
   * 200 ms out, in the current modality. Moving through rows with the keyboard therefore rebuilds
   * the callees and callers trees once, for the row where the user stops.
   */
  public void onCallSelected(@NotNull XCall call) {
    myAlarm.cancelAllRequests();
    myAlarm.addRequest(() -> myDispatcher.getMulticaster().onCallSelected(call), 200, ModalityState.current());
  }

  /**
   * Same debounce as onCallSelected; because both share myAlarm, a callable notice cancels a
   * pending call notice and the reverse.
   */
  public void onCallableSelected(@NotNull XCallable call) {
    myAlarm.cancelAllRequests();
    myAlarm.addRequest(() -> myDispatcher.getMulticaster().onCallableSelected(call), 200, ModalityState.current());
  }

  /**
   * Flat table with one row per callable in the model; its row selection feeds the callees and
   * callers views through MyListSelectionListener.
   */
  public static class ExecutionStatisticView extends TableView<XCallable> implements DataProvider {
    final @NotNull XProfilerViewFacade myProfilerViewFacade;

    public ExecutionStatisticView(@NotNull XProfilerViewFacade profilerViewFacade) {
      // Rows are the model's callables copied into a new list. The columns are callable,
      // cumulative time, own time and invocation count. Every column's value is the callable
      // itself, and the renderers and comparators compute the figures from it.
      super(new ListTableModel<>(
        new ColumnInfo[]{
          new CallableTableColumnInfo(),
          new SummaryCumulativeTimeTableColumnInfo(profilerViewFacade),
          new SummaryOwnTimeTableColumnInfo(profilerViewFacade),
          new SummaryInvocationCountTableColumnInfo(profilerViewFacade.getModel()),
        },
        new ArrayList<>(profilerViewFacade.getModel().myXModelStorage.myCallables.getValues()), 0));

      myProfilerViewFacade = profilerViewFacade;

      // Single selection keeps getSelectedRow unambiguous for the selection listener and for
      // getData.
      getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      // Initial order: column 1, cumulative time, largest first.
      getRowSorter().setSortKeys(ImmutableList.of(new RowSorter.SortKey(1, SortOrder.DESCENDING)));

      // Applies to the callable column, whose column class is XCallable; the other columns supply
      // their own renderers.
      setDefaultRenderer(XCallable.class, new MyTableCellRenderer());

      // Speed search matches each row's callable through the shared convertor.
      new TableSpeedSearch(this, TABLE_SPEED_SEARCH_CONVERTOR);
    }

    /**
     * Supplies the source element of the selected callable for the PSI_ELEMENT key; any other key
     * gives null.
     */
    @Override
    public Object getData(@NonNls String dataId) {
      if (CommonDataKeys.PSI_ELEMENT.is(dataId)) {
        return findElement(myProfilerViewFacade, getSelectedObject());
      }
      return null;
    }

    /**
     * Sizes each column to whichever is wider, its widest expected content or its header, plus 20
     * pixels, and caps the column there. Example: content of 80 px and a header of 95 px give 115
     * px for both the maximum and the preferred width. Columns whose ColumnInfo reports a width
     * below zero keep their default size.
     */
    public void updateColumnSizes() {
      final JTableHeader header = getTableHeader();
      final TableCellRenderer defaultRenderer = header == null ? null : header.getDefaultRenderer();

      ColumnInfo[] columns = getListTableModel().getColumnInfos();
      for (int i = 0; i < columns.length; i++) {
        final TableColumn column = getColumnModel().getColumn(i);
        // The header width comes from rendering the header value with the header's default
        // renderer; with no header it counts as zero.
        final Component headerComponent =
          defaultRenderer == null ? null : defaultRenderer.getTableCellRendererComponent(this, column.getHeaderValue(), false, false, 0, 0);
        final Dimension headerSize = headerComponent == null ? new Dimension(0, 0) : headerComponent.getPreferredSize();
        final ColumnInfo columnInfo = columns[i];
        final int width = columnInfo.getWidth(this);
        if (width > -1) {
          final int actualWidth = Math.max(width, headerSize.width) + 20;
          column.setMaxWidth(actualWidth);
          column.setPreferredWidth(actualWidth);
        }
      }
    }
  }

  /**
   * First column: the callable itself, drawn by MyTableCellRenderer and sorted by its search key.
   */
  private static class CallableTableColumnInfo extends ColumnInfo<XCallable, XCallable> {

    public CallableTableColumnInfo() {
      super(PhpBundle.message("profiler.column.invocation.callable"));
    }

    @Override
    public XCallable valueOf(XCallable entry) {
      return entry;
    }

    @Override
    public Class getColumnClass() {
      return XCallable.class;
    }

    @Override
    public Comparator<XCallable> getComparator() {
      return TABLE_CALLABLE_SEARCH_KEY_COMPARATOR;
    }
  }

  /**
   * Invocation count column: each cell shows the callable's invocation count against the
   * snapshot's total number of calls.
   */
  private static class SummaryInvocationCountTableColumnInfo extends ColumnInfo<XCallable, XCallable> {
    @NotNull private final XModel myModel;
    @NotNull private final ColoredTableCellRenderer myRenderer;

    public SummaryInvocationCountTableColumnInfo(@NotNull XModel model) {
      super(PhpBundle.message("profiler.column.invocation.count.title"));
      myModel = model;
      myRenderer = new ColoredTableCellRenderer() {
        @Override
        protected void customizeCellRenderer(JTable table, Object value, boolean selected, boolean hasFocus, int row, int column) {
          if (value instanceof XCallable) {
            long time = myModel.getInvocationCount((XCallable)value);
            ProfilerUtil.renderRelation(time, myModel.myXModelStatistics.getSnapshotSummaryData().getNumberOfCalls(), this);
          }
        }
      };
    }

    @Override
    public XCallable valueOf(XCallable entry) {
      return entry;
    }

    @Override
    public Comparator<XCallable> getComparator() {
      return (o1, o2) -> (int)(myModel.getInvocationCount(o1) - myModel.getInvocationCount(o2));
    }

    @Override
    public TableCellRenderer getRenderer(XCallable callable) {
      return myRenderer;
    }

    /**
     * Measures the column by rendering the callable with the largest invocation count, so the
     * widest expected cell sets the width that updateColumnSizes uses.
     */
    @Override
    public int getWidth(JTable table) {
      XCallable maxSummaryInvocationCount = myModel.getMaxSummaryInvocationCount();
      final SimpleColoredComponent component =
        (SimpleColoredComponent)myRenderer.getTableCellRendererComponent(table, maxSummaryInvocationCount, false, false, 0, 0);
      return (int)component.getPreferredSize().getWidth();
    }
  }

  /**
   * Own time column; its renderer also accepts an XCall and then uses the call's own time, while
   * table rows pass callables.
   */
  private static class SummaryOwnTimeTableColumnInfo extends ColumnInfo<XCallable, XCallable> {
    @NotNull private final XModel myModel;
    @NotNull private final ColoredTableCellRenderer myRenderer;

    public SummaryOwnTimeTableColumnInfo(@NotNull XProfilerViewFacade viewFacade) {
      super(PhpBundle.message("profiler.column.own.time.title"));
      final XModel model = viewFacade.getModel();
      myModel = model;
      myRenderer = new ColoredTableCellRenderer() {
        @Override
        protected void customizeCellRenderer(JTable table, Object value, boolean selected, boolean hasFocus, int row, int column) {
          if (value instanceof XCallable) {
            // Shows the callable's own time against the snapshot's summary time, in the unit
            // chosen in the toolbar at paint time.
            ProfilerUtil.renderRelation(model.getOwnTime((XCallable)value), model.myXModelStatistics.getSnapshotSummaryData().getSummaryTime(), viewFacade.getTimeMeasurementUnit(), this);
          } else if (value instanceof XCall) {
            ProfilerUtil.renderRelation(((XCall)value).getOwnTime(), model.myXModelStatistics.getSnapshotSummaryData().getSummaryTime(), viewFacade.getTimeMeasurementUnit(), this);
          }
        }
      };
    }

    @Override
    public XCallable valueOf(XCallable entry) {
      return entry;
    }

    @Override
    public Comparator<XCallable> getComparator() {
      // Sorts ascending on own time as a long; the row sorter handles descending order.
      return Comparator.comparingLong(o -> myModel.getOwnTime(o));
    }

    @Override
    public TableCellRenderer getRenderer(XCallable callable) {
      return myRenderer;
    }

    @Override
    public int getWidth(JTable table) {
      XCallable maxSummaryOwnTime = myModel.getMaxOwnTime();
      final SimpleColoredComponent component =
        (SimpleColoredComponent)myRenderer.getTableCellRendererComponent(table, maxSummaryOwnTime, false, false, 0, 0);
      return (int)component.getPreferredSize().getWidth();
    }
  }

  /**
   * Cumulative time column; SummaryTimeTreeTableColumnInfo also uses it to measure its width.
   */
  private static class SummaryCumulativeTimeTableColumnInfo extends ColumnInfo<XCallable, XCallable> {
    @NotNull private final XModel myModel;
    @NotNull private final Comparator<XCallable> myComparator;
    @NotNull private final ColoredTableCellRenderer myRenderer;

    public SummaryCumulativeTimeTableColumnInfo(@NotNull XProfilerViewFacade viewFacade) {
      super(PhpBundle.message("profiler.column.time.title"));
      myModel = viewFacade.getModel();
      // The sign of the difference gives -1, 0 or 1. Example: 500 and 200 give signum(300) = 1, so
      // in ascending order the first callable sorts after the second.
      myComparator = (o1, o2) -> (int)Math.signum(myModel.getCumulativeTime(o1) - myModel.getCumulativeTime(o2));
      myRenderer = new ColoredTableCellRenderer() {
        @Override
        protected void customizeCellRenderer(JTable table, Object value, boolean selected, boolean hasFocus, int row, int column) {
          if (value instanceof XCallable) {
            // The callable's cumulative time comes from its statistics map entry and is shown
            // against the model's total cumulative time.
            XCallableStatisticsData data = myModel.myXModelStatistics.getStatisticsMap().get((XCallable)value);
            ProfilerUtil.renderRelation(data.getCumulativeTime(), myModel.getCumulativeTime(), viewFacade.getTimeMeasurementUnit(), this);
          }
        }
      };
    }

    @Override
    public XCallable valueOf(XCallable callable) {
      return callable;
    }

    @Override
    public @NotNull Comparator<XCallable> getComparator() {
      return myComparator;
    }

    @Override
    public TableCellRenderer getRenderer(XCallable callable) {
      return myRenderer;
    }

    @Override
    public int getWidth(JTable table) {
      XCallable maxSummaryTime = myModel.getMaxSummaryCumulativeTime();
      final SimpleColoredComponent component =
        (SimpleColoredComponent)myRenderer.getTableCellRendererComponent(table, maxSummaryTime, false, false, 0, 0);
      return (int)component.getPreferredSize().getWidth();
    }
  }

  /**
   * Tree table base that sorts through a TreeTableRowSorter, using the comparators that each
   * column declares.
   */
  public static class XProfilerTreeTableView extends ProfilerTreeTableView {
    public XProfilerTreeTableView(@NotNull XProfilerTreeTableModel treeTableModel) {
      super(treeTableModel);

      // Turned off first so that JTable does not create its own sorter and replace the one
      // installed below whenever the model is set.
      setAutoCreateRowSorter(false);
      final TreeTableRowSorter rowSorter = new TreeTableRowSorter(this);
      // Columns whose ColumnInfo returns a null comparator get none registered here.
      for (int i = 0; i < getSortableTreeTableModel().getColumnCount(); i++) {
        Comparator comparator = getSortableTreeTableModel().getComparator(i);
        if (comparator != null) {
          rowSorter.setComparator(i, comparator);
        }
      }
      setRowSorter(rowSorter);
    }

    /**
     * Casts the table model; the constructor takes an XProfilerTreeTableModel.
     */
    public XProfilerTreeTableModel getSortableTreeTableModel() {
      return (XProfilerTreeTableModel)getTableModel();
    }

    public void reload() {
      getSortableTreeTableModel().reload();
    }
  }

  /**
   * Whole-run call tree: the root is a synthetic call whose children are the model's tree roots,
   * and CallTreeNode expands the levels below it lazily.
   */
  public static class CallTreeView extends XProfilerTreeTableView implements DataProvider {
    protected final @NotNull XProfilerViewFacade myProfilerViewFacade;

    public CallTreeView(@NotNull XProfilerViewFacade profilerViewFacade) {
      this(new CallTreeTableModel(profilerViewFacade, new CallTreeNode(createAllScriptsNodeWithAllTreeRoots(profilerViewFacade), profilerViewFacade)), profilerViewFacade);
    }

    /**
     * Builds the synthetic root call with CALLABLE_ROOT as its function, every tree root as a
     * child and the model's total cumulative time. Time relations on this row therefore compare
     * the total with itself.
     */
    private static XCall createAllScriptsNodeWithAllTreeRoots(@NotNull XProfilerViewFacade profilerViewFacade) {
      return new XCall.Builder()
        .setFunction(XCallable.CALLABLE_ROOT)
        .addChildren(profilerViewFacade.getModel().myXModelStorage.getTreeRoots())
        .setCumulativeTime(profilerViewFacade.getModel().getCumulativeTime())
        .build(profilerViewFacade.getModel().myXModelStorage);
    }

    protected CallTreeView(@NotNull CallTreeTableModel treeTableModel, @NotNull XProfilerViewFacade profilerViewFacade) {
      super(treeTableModel);
      myProfilerViewFacade = profilerViewFacade;
      onModelUpdated();

      new TreeTableSpeedSearch(this, TREE_SPEED_SEARCH_CONVERTOR);
    }

    /**
     * Supplies the source element of the selected call; a row without an XCall in column 0 gives
     * null.
     */
    @Override
    public Object getData(@NonNls String dataId) {
      if (CommonDataKeys.PSI_ELEMENT.is(dataId)) {
        XCall call = getSelectedCall(this);
        if (call != null) return findElement(myProfilerViewFacade, call);
      }
      return null;
    }
  }

  /**
   * Tree table model that gives XProfilerTreeTableView each column's comparator by column index.
   */
  public static class XProfilerTreeTableModel extends ProfilerTreeTableModel {

    public XProfilerTreeTableModel(@NotNull TreeNode root, ColumnInfo[] columnInfos) {
      super(root, columnInfos);
    }

    protected @Nullable Comparator getComparator(int column) {
      return getColumnInfos()[column].getComparator();
    }
  }

  /**
   * Call tree columns: the call, its cumulative time and its invocation count, each sorted by a
   * comparator on the node's XCall.
   */
  private static class CallTreeTableModel extends XProfilerTreeTableModel {
    private CallTreeTableModel(@NotNull XProfilerViewFacade profilerViewFacade, TreeNode root) {
      super(root, new ColumnInfo[] {
        new CallTreeTableColumnInfo(),
        new SummaryTimeTreeTableColumnInfo<XCall>(profilerViewFacade, Comparator.comparingLong(o -> {
          XCall call = o.getObject();
          // A node without a call sorts before every real value in ascending order.
          return call != null ? call.getCumulativeTime() : Long.MIN_VALUE;
        })),
        new SummaryInvocationCountTreeTableColumnInfo<XCall>(profilerViewFacade, Comparator.comparingLong(o -> {
          XCall call = o.getObject();
          return call != null ? call.getInvocationCount() : Long.MIN_VALUE;
        }))
      });
    }
  }

  /**
   * Callees tree columns: callable, cumulative time and invocation count, with the figures looked
   * up in the model for each node's callable.
   */
  private static class CalleesTreeTableModel extends XProfilerTreeTableModel {
    private CalleesTreeTableModel(@NotNull XProfilerViewFacade profilerViewFacade, TreeNode root) {
      super(root, new ColumnInfo[] {
        new CallableTreeTableColumnInfo(),
        new SummaryTimeTreeTableColumnInfo<XCallable>(profilerViewFacade, Comparator.comparingLong(o -> profilerViewFacade.getModel().getCumulativeTime(o.getObject()))),
        new SummaryInvocationCountTreeTableColumnInfo<XCallable>(profilerViewFacade, Comparator.comparingLong(o -> profilerViewFacade.getModel().getInvocationCount(o.getObject())))
      });
    }
  }

  /**
   * Sorts calls by their callables' search keys, matching the callable column of the flat table.
   */
  private static class CallTreeTableColumnInfo extends TreeTableColumnInfo<XCall> {
    private CallTreeTableColumnInfo() {
      super(PhpBundle.message("profiler.column.invocation.callable"));
    }

    @Override
    public Comparator<XCall> getAspectComparator() {
      // Compares calls through their callables.
      return (e1, e2) -> TABLE_CALLABLE_SEARCH_KEY_COMPARATOR.compare(e1.getCallable(), e2.getCallable());
    }

  }

  private static class CallableTreeTableColumnInfo extends TreeTableColumnInfo<XCallable> {
    private CallableTreeTableColumnInfo() {
      super(PhpBundle.message("profiler.column.invocation.callable"));
    }

    @Override
    public Comparator<XCallable> getAspectComparator() {
      return TABLE_CALLABLE_SEARCH_KEY_COMPARATOR;
    }
  }

  /**
   * Invocation count column for tree tables. Call tree nodes show the call's count, and callee
   * nodes show the callable's total count from the model; both are shown against the snapshot's
   * total number of calls, and other node types are left blank. The width comes from the
   * flat-table column so that both views size alike.
   */
  private static class SummaryInvocationCountTreeTableColumnInfo<E> extends ProfilerTreeNodeColumnInfo<E> {
    private final @NotNull XProfilerViewFacade myProfilerViewFacade;
    private final ColoredTableCellRenderer myRenderer;
    private final @NotNull SummaryInvocationCountTableColumnInfo myColumnInfo;
    private final Comparator<ProfilerTreeNode<E>> myComparator;

    private SummaryInvocationCountTreeTableColumnInfo(@NotNull XProfilerViewFacade profilerViewFacade, Comparator<ProfilerTreeNode<E>> comparator) {
      super(PhpBundle.message("profiler.column.invocation.count.title"));
      myProfilerViewFacade = profilerViewFacade;
      myColumnInfo = new SummaryInvocationCountTableColumnInfo(profilerViewFacade.getModel());
      myComparator = comparator;
      myRenderer = new ColoredTableCellRenderer() {
        @Override
        protected void customizeCellRenderer(JTable table, Object value, boolean selected, boolean hasFocus, int row, int column) {
          if (value instanceof CallTreeNode) {
            XCall call = ((CallTreeNode)value).getCall();
            long summaryInvocationCount = myProfilerViewFacade.getModel().myXModelStatistics.getSnapshotSummaryData().getNumberOfCalls();
            // The synthetic root row uses the total as its own value, so it reads as the whole
            // run.
            ProfilerUtil.renderRelation(
              call.getCallable() == XCallable.CALLABLE_ROOT ? summaryInvocationCount : call.getInvocationCount(), summaryInvocationCount,
              this);
          }
          if (value instanceof CalleeTreeNode) {
            XCallable call = ((CalleeTreeNode)value).getCaller();
            if (call != null) {
              long summaryInvocationCount = myProfilerViewFacade.getModel().myXModelStatistics.getSnapshotSummaryData().getNumberOfCalls();
              ProfilerUtil.renderRelation(myProfilerViewFacade.getModel().getInvocationCount(call), summaryInvocationCount, this);
            }
          }
        }
      };
    }

    @Override
    public @Nullable Comparator<ProfilerTreeNode<E>> getComparator() {
      return myComparator;
    }

    @Override
    public TableCellRenderer getRenderer(@NotNull ProfilerTreeNode<E> treeNode) {
      return myRenderer;
    }

    @Override
    public int getWidth(JTable table) {
      return myColumnInfo.getWidth(table);
    }
  }

  /**
   * Cumulative time column for tree tables. Call nodes use the call's cumulative time, and callee
   * nodes use the callable's cumulative time over the whole model. Both are shown against the
   * model's total, in the toolbar unit.
   */
  private static class SummaryTimeTreeTableColumnInfo<E> extends ProfilerTreeNodeColumnInfo<E> {
    private final @NotNull XProfilerViewFacade myProfilerViewFacade;
    private final ColoredTableCellRenderer myRenderer;
    private final Comparator<ProfilerTreeNode<E>> myComparator;
    private final @NotNull SummaryCumulativeTimeTableColumnInfo myColumnInfo;

    private SummaryTimeTreeTableColumnInfo(@NotNull XProfilerViewFacade profilerViewFacade, Comparator<ProfilerTreeNode<E>> comparator) {
      super(PhpBundle.message("profiler.column.time.title"));
      myColumnInfo = new SummaryCumulativeTimeTableColumnInfo(profilerViewFacade);
      myProfilerViewFacade = profilerViewFacade;
      myComparator = comparator;
      myRenderer = new ColoredTableCellRenderer() {
        @Override
        protected void customizeCellRenderer(JTable table, Object value, boolean selected, boolean hasFocus, int row, int column) {
          if (value instanceof CallTreeNode) {
            final XCall call = ((CallTreeNode)value).getCall();
            final long summaryTime = myProfilerViewFacade.getModel().getCumulativeTime();
            ProfilerUtil.renderRelation(call.getCumulativeTime(), summaryTime, profilerViewFacade.getTimeMeasurementUnit(), this);
          } else if (value instanceof CalleeTreeNode) {
            XCallable caller = ((CalleeTreeNode)value).getCaller();
            if (caller != null) {
              long callerSummaryTime = myProfilerViewFacade.getModel().getCumulativeTime(caller);
              long summaryTime = myProfilerViewFacade.getModel().getCumulativeTime();
              ProfilerUtil.renderRelation(callerSummaryTime, summaryTime, profilerViewFacade.getTimeMeasurementUnit(), this);
            }
          }
        }
      };
    }

    @Override
    public TableCellRenderer getRenderer(@NotNull ProfilerTreeNode<E> treeNode) {
      return myRenderer;
    }

    @Override
    public int getWidth(JTable table) {
      return myColumnInfo.getWidth(table);
    }

    @Override
    public @Nullable Comparator<ProfilerTreeNode<E>> getComparator() {
      return myComparator;
    }
  }

  /**
   * Tree of callees for one callable. It starts at CALLABLE_ROOT and gets a new model each time a
   * selection notice arrives.
   */
  public static class CalleesTreeView extends ProfilerTreeTableView implements DataProvider, CallSelectedListener {
    protected final @NotNull XProfilerViewFacade myProfilerViewFacade;

    public CalleesTreeView(@NotNull XProfilerViewFacade profilerViewFacade) {
      this(new CalleesTreeTableModel(profilerViewFacade, new CalleeTreeNode(XCallable.CALLABLE_ROOT, profilerViewFacade)), profilerViewFacade);
    }

    protected CalleesTreeView(@NotNull CalleesTreeTableModel treeTableModel, @NotNull XProfilerViewFacade profilerViewFacade) {
      super(treeTableModel);
      myProfilerViewFacade = profilerViewFacade;
      onModelUpdated();

      new TreeTableSpeedSearch(this, TREE_SPEED_SEARCH_CONVERTOR);
    }

    @Override
    public Object getData(@NonNls String dataId) {
      if (CommonDataKeys.PSI_ELEMENT.is(dataId)) {
        XCallable callable = getSelectedCallable(this);
        if (callable != null) return findElement(myProfilerViewFacade, callable);
      }
      return null;
    }

    /**
     * Switches to the call's callable, so the tree lists that callable's callees across the model,
     * not only those of this one call.
     */
    @Override
    public void onCallSelected(@NotNull XCall call) {
      onCallableSelected(call.getCallable());
      onModelUpdated();
    }

    @Override
    public void onCallableSelected(@NotNull XCallable callable) {
      // A fresh model with a new lazy root replaces the old one; children are built as nodes are
      // expanded.
      setModel(new CalleesTreeTableModel(myProfilerViewFacade, new CalleeTreeNode(callable, myProfilerViewFacade)));
      onModelUpdated();
    }
  }

  /**
   * Tree of callers for one callable, built like CalleesTreeView but with only the callable
   * column.
   */
  public static class CallersTreeView extends ProfilerTreeTableView implements CallSelectedListener, DataProvider {
    final @NotNull XModel myModel;
    final XProfilerViewFacade myProfilerViewFacade;

    public CallersTreeView(@NotNull XProfilerViewFacade facade) {
      // Nodes take the model directly rather than the facade, since callers are looked up only
      // through XModel.getCallers.
      super(new CallersTreeTableModel(new CallerTreeNode(XCallable.CALLABLE_ROOT, facade.getModel())));
      myModel = facade.getModel();
      myProfilerViewFacade = facade;
      onModelUpdated();

      new TreeTableSpeedSearch(this, TREE_SPEED_SEARCH_CONVERTOR);
    }

    @Override
    public void onCallSelected(@NotNull XCall call) {
      onCallableSelected(call.getCallable());
    }

    @Override
    public void onCallableSelected(@NotNull XCallable callable) {
      setModel(new CallersTreeTableModel(new CallerTreeNode(callable, myModel)));
      onModelUpdated();
    }

    @Override
    public Object getData(@NonNls String dataId) {
      if (CommonDataKeys.PSI_ELEMENT.is(dataId)) {
        XCallable callable = getSelectedCallable(this);
        return callable != null ? findElement(myProfilerViewFacade, callable) : null;
      }
      return null;
    }

    /**
     * Same as the outer getSelectedCallable, but an out-of-range index is not caught here.
     */
    private static XCallable getSelectedCallable(@NotNull JTable table) {
      int selectedRow = table.getSelectedRow();
      if (selectedRow > -1) {
        Object valueAt = table.getModel().getValueAt(table.convertRowIndexToModel(selectedRow), 0);
        if (valueAt instanceof XCallable) {
          return (XCallable)valueAt;
        }
      }
      return null;
    }
  }

  /**
   * With a single column, callers rows show no time or count figures.
   */
  private static class CallersTreeTableModel extends XProfilerTreeTableModel {
    private CallersTreeTableModel(CallerTreeNode root) {
      super(root, new ColumnInfo[]{new CallableTreeTableColumnInfo()});
    }
  }

  /**
   * Fills the cell with the presenter's presentation of the callable; for any other value the cell
   * stays empty.
   */
  private static final class MyTableCellRenderer extends ColoredTableCellRenderer {
    protected void customizeCellRenderer(JTable table, Object value, boolean selected, boolean hasFocus, int row, int column) {
      if (value instanceof XCallable) {
        ProfilerNodePresenter.computePresentation(this, (XCallable)value);
      }
    }
  }

  /**
   * Lazy node for one call; the base class calls appendChildren, which adds one node per child of
   * the call in the model.
   */
  private static final class CallTreeNode extends ProfilerSimpleLazyNode<XCall> {
    private final @NotNull XCall myCall;
    private final XProfilerViewFacade myFacade;

    CallTreeNode(@NotNull XCall call, XProfilerViewFacade facade) {
      super(call);
      myCall = call;
      myFacade = facade;
    }

    @Override
    protected void appendChildren(@NotNull Collection<MutableTreeNode> children) {
      for (XCall it : myCall.getChildren(myFacade.getModel())) {
        children.add(new CallTreeNode(it, myFacade));
      }
    }

    public @NotNull XCall getCall() {
      return myCall;
    }

    /**
     * The user object is the call, which the speed search convertor reads.
     */
    @Override
    public Object getUserObject() {
      return myCall;
    }
  }

  /**
   * Lazy node for a callable whose children are its callees in the model.
   */
  private static final class CalleeTreeNode extends ProfilerSimpleLazyNode<XCallable> {
    private final XProfilerViewFacade myFacade;

    CalleeTreeNode(@Nullable XCallable caller, XProfilerViewFacade facade) {
      super(caller);
      myFacade = facade;
    }

    @Override
    protected void appendChildren(@NotNull Collection<MutableTreeNode> children) {
      XCallable caller = getCaller();
      // A null callable gets no children, and getCallees is never asked about it.
      if (caller != null) {
        Set<XCallable> set = myFacade.getModel().getCallees(caller);
        for (XCallable it : set) {
          children.add(new CalleeTreeNode(it, myFacade));
        }
      }
    }

    public @Nullable XCallable getCaller() {
      return getObject();
    }

    @Override
    public @Nullable Object getUserObject() {
      return getCaller();
    }
  }

  /**
   * Lazy node for a callable whose children are its callers in the model.
   */
  private static final class CallerTreeNode extends ProfilerSimpleLazyNode<XCallable> {

    XModel myModel;

    CallerTreeNode(@Nullable XCallable callee, XModel model) {
      super(callee);
      myModel = model;
    }

    @Override
    protected void appendChildren(@NotNull Collection<MutableTreeNode> children) {
      XCallable callee = getCallee();
      Set<XCallable> set = myModel.getCallers(callee);
      for (XCallable it : set) {
        children.add(new CallerTreeNode(it, myModel));
      }
    }

    public @Nullable XCallable getCallee() {
      return getObject();
    }

    @Override
    public @Nullable Object getUserObject() {
      return getCallee();
    }
  }

  /**
   * Turns a finished row selection in the statistics table or the call tree into a debounced
   * notice, based on whether the first column holds a call or a callable.
   */
  private class MyListSelectionListener implements ListSelectionListener {
    private final @NotNull JTable myTable;

    private MyListSelectionListener(@NotNull JTable table) {
      myTable = table;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
      // Skips intermediate events, such as those during a mouse drag, so that only the settled
      // selection is reported.
      if (e.getValueIsAdjusting()) return;

      XCall call = getSelectedCall(myTable);
      if (call != null) {
        onCallSelected(call);
      }

      // Checked independently of the call lookup, so this one listener serves both the table of
      // callables and the tree of calls.
      XCallable callable = getSelectedCallable(myTable);
      if (callable != null) {
        onCallableSelected(callable);
      }
    }
  }

  /**
   * Receiving side of the selection notices: the callees and callers views implement it, and
   * myDispatcher's multicaster fires it.
   */
  private interface CallSelectedListener extends EventListener {

    void onCallSelected(@NotNull XCall call);

    void onCallableSelected(@NotNull XCallable call);
  }
}
