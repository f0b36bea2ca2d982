/*
 * Shows query results as a paged, editable Swing table with a row-number column in front of the
 * data columns. Loaders push data through the TabularDataHandler callbacks, which reach this panel
 * through a wrapper. setColumns resets paging and rebuilds the model. addRows overwrites or
 * appends rows and tracks the widest text per column. afterLastRowAdded trims leftover rows and
 * records the total. Edits, inserts and deletes go back through the accessor, followed in
 * single-table mode by a reload of the current page. Per-column filter, sort and visibility
 * settings are turned into the table's SELECT query, and the font can be zoomed by mouse wheel or
 * gesture.
 */
package com.intellij.persistence.run.ui;

import com.intellij.codeInsight.hint.HintUtil;
import com.intellij.ide.CopyProvider;
import com.intellij.ide.DeleteProvider;
import com.intellij.javaee.dataSource.DataSource;
import com.intellij.javaee.dataSource.DatabaseTableData;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPopupMenu;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.actionSystem.DataSink;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.actionSystem.ShortcutSet;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.actionSystem.TypeSafeDataProvider;
import com.intellij.openapi.actionSystem.impl.MouseGestureManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.diff.DiffColors;
import com.intellij.openapi.editor.colors.EditorColors;
import com.intellij.openapi.editor.colors.EditorColorsListener;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.colors.EditorFontType;
import com.intellij.openapi.editor.ex.EditorSettingsExternalizable;
import com.intellij.openapi.editor.ex.util.EditorUtil;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupAdapter;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.LightweightWindowEvent;
import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.JDOMUtil;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.DatabaseMessages;
import com.intellij.persistence.database.DatabaseColumnInfo;
import com.intellij.persistence.database.DatabaseTableLongInfo;
import com.intellij.persistence.database.DbImplUtil;
import com.intellij.persistence.database.DbUtil;
import com.intellij.persistence.database.psi.DbColumnElementImpl;
import com.intellij.persistence.run.DefaultValuesExtractor;
import com.intellij.persistence.run.EditableDataAccessor;
import com.intellij.persistence.run.SingleTableDataAccessor;
import com.intellij.persistence.run.TableTabularDataHandler;
import com.intellij.persistence.run.TabularDataAccessor;
import com.intellij.persistence.run.TabularDataHandler;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.SpeedSearchComparator;
import com.intellij.ui.TableSpeedSearch;
import com.intellij.ui.TableUtil;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.components.Magnificator;
import com.intellij.ui.table.TableView;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.UIUtil;
import com.intellij.util.ui.update.Activatable;
import com.intellij.util.ui.update.UiNotifyConnector;

import gnu.trove.THashMap;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.DefaultRowSorter;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.View;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Model column 0 is the row-number column, so data column i sits at model index i + 1. Several
 * methods add or subtract that one, and they check that the model has myColumns.length + 1 column
 * infos before touching it.
 */
@SuppressWarnings({"ComponentNotRegistered"})
public class TableResultPanel extends JPanel implements TypeSafeDataProvider, TabularDataHandler, Disposable {

  // Lets actions find the panel from a DataContext; calcData supplies it and MyDeleteProvider
  // reads it back.
  public final static DataKey<TableResultPanel> TABLE_PANEL_KEY = DataKey.create("TABLE_PANEL_KEY");

  final static Logger LOG = Logger.getInstance("com.intellij.persistence.run.TableResultPanel");

  // Query last loaded or built by createTableQuery. setColumns compares it to skip rebuilding the
  // model, and setColumnParams compares it to decide whether a reload is needed.
  private String myQueryText;

  private final MyTableView myTable;

  @NotNull
  private TabularDataHandler.Column[] myColumns = new TabularDataHandler.Column[0];

  // Filter, ordering and visibility settings per column. Entries are created by the header popup
  // or by setColumnParams; setColumnEnabled and MyToggleAction read an entry without a null check,
  // so one must exist first.
  private final Map<TabularDataHandler.Column, FiltersAndOrderingDialog.Params> myParamsMap = new THashMap<TabularDataHandler.Column, FiltersAndOrderingDialog.Params>();

  private final java.util.List<TabularDataHandler.Row> myRows;
  // Write cursor for an incoming page. -1 means no load is running (see isReady). setColumns sets
  // it to 0, addRows advances it once per row, and afterLastRowAdded trims rows past it and sets
  // it back to -1.
  private int myRowCounter = -1;

  // 1 while an unsaved new row sits at the end of myRows (insert-row mode), 0 otherwise. Only the
  // no-arg insertRow sets it to 1; setColumns and deleting the pending row set it back to 0.
  private int myNewRowsCount;
  // Set once a value has been typed into the pending row. The selection listener and setValue then
  // try to store that row, and clear the flag when the insert completes.
  private boolean myEditingInsertedRow;

  @NotNull
  private TabularDataHandler.Row myMaxValuesRow = new TabularDataHandler.Row(0, ArrayUtil.EMPTY_OBJECT_ARRAY);

  private final ObjectUiFactory myUiFactory;
  private final TableCellRenderer myIndexCellRenderer;

  // Row count reported by afterLastRowAdded and lowered by one for each deleted stored row.
  private int myTotal;
  // Number of the first row on the page, as given by the loader; the row-number column shows it
  // plus the view row.
  private int myPageStart;
  // Number of the last row received; it stays at pageStart - 1 until the first row arrives, so the
  // page size reads 0.
  private int myPageEnd;

  private final TabularDataAccessor myDataLoader;
  private final TabularDataHandler.ValuesExtractor myValuesExtractor;

  // Built around this panel; every accessor call receives it instead of the panel, and results
  // come back through it.
  private TabularDataHandler myEDTSafeWrapper;
  // Table the rows come from. It is either detected once in setColumns or set by loadTableData.
  // Non-null together with a SingleTableDataAccessor, it enables single-table mode.
  private DatabaseTableLongInfo myDatabaseTable;
  private int myPageSize;
  private EditorColorsScheme myColorsScheme;

  public TableResultPanel(@NotNull final TabularDataAccessor dataLoader, @NotNull final ValuesExtractor valuesExtractor) {
    super(new BorderLayout());
    myDataLoader = dataLoader;
    myValuesExtractor = valuesExtractor;
    // The wrapper is created before any loading can start, because every accessor call below
    // passes it.
    myEDTSafeWrapper = TableTabularDataHandler.createEDTSafeWrapper(this);

    myRows = new ArrayList<TabularDataHandler.Row>();
    myTable = new MyTableView();
    myTable.getEmptyText().setText(DatabaseMessages.message("table.result.data.loading"));
    myTable.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
    myTable.setCellSelectionEnabled(true);
    myTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    myTable.setBackground(getBackground());
    myTable.setShowGrid(true);
    // Typing does not start an edit; F2 and alt-Enter are bound to startEditing in MyTableView
    // instead.
    myTable.putClientProperty("JTable.autoStartsEdit", Boolean.FALSE);

    final JScrollPane scrollPane = new MyScrollPane();
    scrollPane.getViewport().setBackground(getBackground());
    add(scrollPane, BorderLayout.CENTER);

    final EditorColorsManager colorsManager = EditorColorsManager.getInstance();
    // This runs after the scroll pane is added, because updateColors also colors the table's
    // parent and would fail on a table without one. The listener is registered with this panel as
    // parent, so it is dropped when the panel is disposed.
    updateColors(colorsManager.getGlobalScheme());
    colorsManager.addEditorColorsListener(new EditorColorsListener() {
      @Override
      public void globalSchemeChange(final EditorColorsScheme scheme) {
        updateColors(scheme);
      }
    }, this);

    myIndexCellRenderer = createIndexCellRenderer();
    myUiFactory = new ObjectUiFactory(this);
    // Commits the pending new row when the user selects away from it after typing into it.
    myTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent e) {
        if (myEditingInsertedRow && !e.getValueIsAdjusting()) {
          int newRowIdx = getRowCount() - 1;
          final Row newRow = myRows.get(newRowIdx);
          // The event's first and last indexes are view rows; they are converted so they can be
          // compared with the model index of the pending row.
          int last = myTable.convertRowIndexToModel(e.getLastIndex());
          int first = myTable.convertRowIndexToModel(e.getFirstIndex());
          // The insert only fires if the changed range covers the pending row and that row is no
          // longer selected. The flag is cleared only after the insert reports done, so a second
          // selection change meanwhile could issue another insert.
          if (first <= newRowIdx && last >= newRowIdx && !myTable.getSelectedObjects().contains(newRow)) {
            final ActionCallback actionCallback = insertRow(newRow);
            actionCallback.doWhenDone(new Runnable() {
              @Override
              public void run() {
                myEditingInsertedRow = false;
              }
            });
          }
        }
      }
    });
    // Binds a Show Value popup to the QuickJavaDoc shortcut on the table; the handler object is
    // not kept, since the action holds what it needs.
    new MyTooltipHandler(this);
    new TableSpeedSearch(myTable).setComparator(new SpeedSearchComparator(false));

    // Resizes each time the panel becomes showing, so column widths and the empty-table preferred
    // size are computed against the viewport's real size.
    Disposer.register(this, new UiNotifyConnector(this, new Activatable() {
      public void showNotify() {
        resizeTable();
      }

      public void hideNotify() {
      }
    }));

    // myColorsScheme is already set by updateColors above. Row height is font height plus row
    // margin, so cells fit the editor font.
    Font font = myColorsScheme.getFont(EditorFontType.PLAIN);
    myTable.setFont(font);
    myTable.setRowHeight(myTable.getFontMetrics(font).getHeight() + myTable.getRowMargin());
    myTable.setEnableAntialiasing(true);

    // Column 0 holds row numbers; the condition excludes x == 0 from cell selection.
    TableUtil.configureAllowedCellSelection(myTable, new Condition<Point>() {
      @Override
      public boolean value(Point point) {
        return point.x != 0;
      }
    });
    // A change of column selection alone does not repaint the rows, so the whole table is
    // revalidated and repainted.
    myTable.getColumnModel().getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent e) {
        myTable.revalidate();
        myTable.repaint();
      }
    });
  }

  // Falls back to the Swing table colors when the scheme has no default. The grid color tries the
  // indent guide color, then the table grid color, then the foreground.
  private void updateColors(EditorColorsScheme scheme) {
    myColorsScheme = scheme;
    Color fg = ObjectUtils.chooseNotNull(scheme.getDefaultForeground(), UIUtil.getTableForeground());
    Color bg = ObjectUtils.chooseNotNull(scheme.getDefaultBackground(), UIUtil.getTableBackground());
    myTable.setForeground(fg);
    myTable.setBackground(bg);
    Color gridColor = ObjectUtils.chooseNotNull(ObjectUtils.chooseNotNull(scheme.getColor(EditorColors.INDENT_GUIDE_COLOR), UIUtil.getTableGridColor()), fg);
    myTable.setGridColor(gridColor);
    myTable.revalidate();
    // Needs the table to be inside its scroll pane already; getParent() is null before that.
    myTable.getParent().setBackground(bg);
  }

  // Renders row numbers with the header's default renderer, so the index column looks like a
  // header. The number shown is getPageStart() + view row; for example, page start 101 at view row
  // 4 shows 105.
  private TableCellRenderer createIndexCellRenderer() {
    return new TableCellRenderer() {
      @Override
      public Component getTableCellRendererComponent(final JTable table,
                                                     final Object value,
                                                     final boolean isSelected,
                                                     final boolean hasFocus,
                                                     final int row,
                                                     final int column) {
        JComponent component = (JComponent)table.getTableHeader().getDefaultRenderer().getTableCellRendererComponent(
          table, getPageStart() + row, isSelected, hasFocus, -13, -13);
        // The pending row is the last model row while insert-row mode is on; unselected, it is
        // tinted with the diff "inserted" stripe color.
        boolean newRow = isInsertRowMode() && table.convertRowIndexToModel(row) == table.getRowCount() - 1;
        if (!isSelected && newRow) {
          TextAttributes attributes = myColorsScheme.getAttributes(DiffColors.DIFF_INSERTED);
          component.setBackground(attributes.getErrorStripeColor());
        }
        else if (isSelected) {
          component.setForeground(UIUtil.getTableSelectionForeground());
          component.setBackground(UIUtil.getTableSelectionBackground());
        }
        // Otherwise the component stays transparent, so the table background shows through.
        component.setOpaque(isSelected || newRow);
        return component;
      }
    };
  }

  public EditorColorsScheme getColorsScheme() {
    return myColorsScheme;
  }

  public TableView<TabularDataHandler.Row> getTable() {
    return myTable;
  }

  // Called by the loader before a page's rows arrive. For firstRowNum 101: page start 101, page
  // end 100 (size 0), counter 0, insert mode off. The width row starts with one "m" per column as
  // the minimum width, numbered firstRowNum + page size.
  public void setColumns(final String queryText, final TabularDataHandler.Column[] columns, final int firstRowNum) {
    myTable.getEmptyText().setText(DatabaseMessages.message("table.result.data.loading"));

    myTotal = 0;
    myPageStart = firstRowNum;
    myPageEnd = firstRowNum - 1;
    myRowCounter = 0;
    myEditingInsertedRow = false;
    myNewRowsCount = 0;
    myMaxValuesRow = new TabularDataHandler.Row(firstRowNum + myPageSize, new String[columns.length]);
    Arrays.fill(myMaxValuesRow.values, StringUtil.repeatSymbol('m', 1));
    // For the same query and columns, with a model that already has index plus data columns, the
    // existing rows and model are kept; addRows then overwrites rows in place and
    // afterLastRowAdded trims the extra ones.
    if (Comparing.equal(queryText, myQueryText) &&
        Arrays.equals(columns, myColumns) &&
        myTable.getListTableModel().getOriginalColumnInfos().length == myColumns.length + 1) {
      return;
    }
    myRows.clear();
    myQueryText = queryText;
    // With a known table and an empty column array, the previous columns stay in myColumns, while
    // the model is built from the empty array.
    myColumns = myDatabaseTable != null && columns.length == 0 ? myColumns : columns;

    ColumnInfo[] columnInfos = new ColumnInfo[columns.length + 1];
    columnInfos[0] = createIndexColumnInfo();

    for (TabularDataHandler.Column column : columns) {
      final DatabaseColumnInfo field = getDatabaseColumn(column);
      if (field != null && (column.type == Types.NULL || column.type == Types.OTHER)) {
        // take the JDBC type from the database column when the result set reports none
        column = new TabularDataHandler.Column(column.columnNum, column.name, field.getJdbcType(), column.typeName, column.clazz);
        // myColumns and columns are the same array here, unless the branch above kept the old
        // columns, so the fixed column is seen by every later lookup.
        myColumns[column.columnNum] = column;
      }
      // Each column is placed by columnNum + 1, so column numbers must be zero-based and below
      // columns.length to fill every slot.
      columnInfos[column.columnNum + 1] = createColumnInfo(column);
    }

    // The model wraps myRows itself, so later setItems calls pass the same list back.
    myTable.setModelAndUpdateColumns(new FilteredListTableModel<TabularDataHandler.Row>(columnInfos, myRows, -1));
    ((DefaultRowSorter<?, ?>)myTable.getRowSorter()).setSortsOnUpdates(false);
    // Detection happens only once; after that myDatabaseTable stays fixed for later setColumns
    // calls.
    if (myDatabaseTable == null && myDataLoader instanceof SingleTableDataAccessor && columns.length > 0) {
      myDatabaseTable = ((SingleTableDataAccessor)myDataLoader).detectTable(Arrays.asList(columns));
    }
  }

  public Map<TabularDataHandler.Column, FiltersAndOrderingDialog.Params> getColumnParams() {
    return myParamsMap;
  }

  @NotNull
  public TabularDataHandler.Column[] getColumns() {
    return myColumns;
  }

  public DatabaseTableLongInfo getDatabaseTable() {
    return myDatabaseTable;
  }

  public TabularDataAccessor getDataLoader() {
    return myDataLoader;
  }

  public ValuesExtractor getValuesExtractor() {
    return myValuesExtractor;
  }

  // Sorting by this column orders rows by rowNum. Its width comes from rendering the largest
  // expected number.
  private ColumnInfo<Row, Integer> createIndexColumnInfo() {
    final Comparator<Row> comparator = new Comparator<Row>() {
      @Override
      public int compare(final Row o1, final Row o2) {
        return o1.rowNum - o2.rowNum;
      }
    };
    return new ColumnInfo<TabularDataHandler.Row, Integer>("") {
      public Integer valueOf(TabularDataHandler.Row object) {
        return object.rowNum;
      }


      public TableCellRenderer getRenderer(TabularDataHandler.Row row) {
        return myIndexCellRenderer;
      }

      public int getWidth(final JTable table) {
        // Passing row rowNum - pageStart + 1 makes the renderer print rowNum + 1. With page start
        // 1 and max rowNum 101, it renders 102, and one pixel is added to that width.
        return myIndexCellRenderer.getTableCellRendererComponent(table, 0, true, true, myMaxValuesRow.rowNum - getPageStart() + 1, 0)
          .getPreferredSize().width + 1;
      }

      public Comparator<Row> getComparator() {
        return comparator;
      }
    };
  }

  // Builds the column description for one data column. Renderer, editor and comparator are created
  // once here and shared by all rows.
  private ColumnInfo<TabularDataHandler.Row, ?> createColumnInfo(final TabularDataHandler.Column column) {
    final DatabaseColumnInfo field = getDatabaseColumn(column);
    final int jdbcType = DefaultValuesExtractor.guessJdbcType(column);
    final SimpleDateFormat dateFormat;
    // DATE, TIME and TIMESTAMP columns take their pattern from the converter, and the pattern is
    // shown in the header title.
    if (jdbcType == java.sql.Types.DATE) {
      dateFormat = myValuesExtractor.getConverter().getDateFormat();
    }
    else if (jdbcType == java.sql.Types.TIME) {
      dateFormat = myValuesExtractor.getConverter().getTimeFormat();
    }
    else if (jdbcType == java.sql.Types.TIMESTAMP) {
      dateFormat = myValuesExtractor.getConverter().getTimestampFormat();
    }
    else {
      dateFormat = null;
    }

    // A date-typed column named "d" shows as "d (pattern)". A column with an empty name and no
    // date format shows "<anonymous>".
    final String shortTitle = dateFormat == null
                              ? StringUtil.isNotEmpty(column.name) ? column.name : "<anonymous>"
                              : column.name + " (" + dateFormat.toPattern() + ")";
    final String longTitle = "<html><b>" + column.name + "</b>: " + column.typeName + "</html>";

    final TableCellRenderer renderer = myUiFactory.createRenderer(column);
    final TableCellEditor editor = myUiFactory.createEditor(column);
    final Comparator<Object> comparator = myUiFactory.createComparator(column);

    return new ColumnInfo<TabularDataHandler.Row, Object>(shortTitle) {
      public Icon getIcon() {
        return field == null ? null : DbColumnElementImpl.getIcon(field);
      }

      public Comparator<Row> getComparator() {
        // Returns null when the factory gives no comparator; otherwise rows are compared by this
        // column's value.
        return comparator == null ? null :
               new Comparator<Row>() {
                 public int compare(final Row o1, final Row o2) {
                   return comparator.compare(valueOf(o1), valueOf(o2));
                 }
               };
      }

      @Override
      public Object valueOf(Row o) {
        return o.values[column.columnNum];
      }

      public String getPreferredStringValue() {
        final String maxString = (String)myMaxValuesRow.values[column.columnNum];
        // The width sample is capped at 40 characters, so one long value cannot make the column
        // very wide.
        return maxString.length() > 40 ? maxString.substring(0, 40) : maxString;
      }

      public int getAdditionalWidth() {
        return 5;
      }

      public String getTooltipText() {
        return longTitle;
      }

      @Override
      public TableCellRenderer getRenderer(Row row) {
        return renderer;
      }

      @Override
      public boolean isCellEditable(Row row) {
        // A cell is editable only if the factory gave an editor and the panel itself is editable.
        return editor != null && isEditable();
      }

      @Override
      public TableCellEditor getEditor(Row o) {
        return editor;
      }

      @Override
      public void setValue(final Row row, final Object aValue) {
        // An unchanged value causes no database call.
        boolean dontCall = DbImplUtil.valuesEqual(aValue, valueOf(row));
        // Typing into the pending row only fills it in. It is not sent until no value is null.
        // With three columns, after the first value two nulls remain, so the editor simply moves
        // right one column.
        if (isInsertRowMode() && row == myRows.get(getRowCount() - 1)) {
          myEditingInsertedRow = true;
          row.values[column.columnNum] = aValue;
          dontCall = ArrayUtil.find(row.values, null) != -1;
        }
        if (dontCall) {
          // Deferred so the move to the next cell happens after the current edit has finished.
          ApplicationManager.getApplication().invokeLater(new Runnable() {
            @Override
            public void run() {
              if (isInsertRowMode()) {
                editCellInRowBelow(row, column.columnNum + 1);
              }
            }
          });
          return;
        }
        // A completed pending row is inserted whole; for a stored row, only the changed cell is
        // sent.
        if (myEditingInsertedRow) {
          insertRow(row).doWhenDone(new Runnable() {
            @Override
            public void run() {
              myEditingInsertedRow = false;
            }
          });
        }
        else {
          updateRow(row, aValue, column);
        }
      }
    };
  }

  // Editable in single-table mode, or when the accessor is an EditableDataAccessor that reports
  // itself editable.
  public boolean isEditable() {
    return isSingleTableMode() || (myDataLoader instanceof EditableDataAccessor && ((EditableDataAccessor)myDataLoader).isEditable());
  }

  private boolean isSingleTableMode() {
    return myDatabaseTable != null && myDataLoader instanceof SingleTableDataAccessor;
  }

  // Reloads the current page going forward and passes the reload's outcome on to the given
  // callback.
  private Runnable newReloadRunnable(final ActionCallback callback) {
    return new Runnable() {
      @Override
      public void run() {
        reload(getPageStart(), true).notify(callback);
      }
    };
  }

  // In single-table mode, the returned callback is done only after the insert and the following
  // page reload both finish. Otherwise the accessor signals it directly. Reaching the else branch
  // requires an EditableDataAccessor, or the cast throws.
  private ActionCallback insertRow(final TabularDataHandler.Row newRow) {
    final ActionCallback result = new ActionCallback();
    if (isSingleTableMode()) {
      final ActionCallback callback = new ActionCallback();
      callback.doWhenDone(newReloadRunnable(result));
      ((SingleTableDataAccessor)myDataLoader).insertRows(myDatabaseTable, Arrays.asList(myColumns), Collections.singletonList(newRow),
                                                         myEDTSafeWrapper, callback);
    }
    else {
      ((EditableDataAccessor)myDataLoader).insertData(myQueryText, getPageStart(), newRow.values, myEDTSafeWrapper, result);
    }
    return result;
  }

  // Same pattern as insertRow. The accessor path identifies the cell by row number and by the
  // one-based column index columnNum + 1.
  private ActionCallback updateRow(final TabularDataHandler.Row row, final Object value, final TabularDataHandler.Column column) {
    final ActionCallback result = new ActionCallback();
    if (isSingleTableMode()) {
      final ActionCallback callback = new ActionCallback();
      callback.doWhenDone(newReloadRunnable(result));
      ((SingleTableDataAccessor)myDataLoader)
        .updateRows(myDatabaseTable, Arrays.asList(myColumns), Collections.singletonList(row), column.columnNum, value,
                    myEDTSafeWrapper, callback);
    } else {
      ((EditableDataAccessor)myDataLoader).updateData(myQueryText, row.rowNum, column.columnNum + 1, value, myEDTSafeWrapper, result);
    }
    return result;
  }

  // Removes the pending new row locally without any database call, and returns if it was the only
  // row chosen. The rows list passed in is modified. Stored rows go to the accessor; the generic
  // path sends their row numbers sorted ascending.
  private void deleteRow(final java.util.List<TabularDataHandler.Row> rows) {
    final ActionCallback callback = new ActionCallback();
    if (isInsertRowMode()) {
      Row newRow = myRows.get(myRows.size() - 1);
      if (rows.remove(newRow)) {
        rowDeleted(getPageStart() + getRowCount() - 1);
        if (rows.isEmpty()) return;
      }
    }
    if (isSingleTableMode()) {
      callback.doWhenDone(newReloadRunnable(new ActionCallback()));
      ((SingleTableDataAccessor)getDataLoader())
        .deleteRows(getDatabaseTable(), Arrays.asList(myColumns), rows, myEDTSafeWrapper, callback);
    }
    else {
      int[] rowIds = new int[rows.size()];
      for (int i = 0, size = rows.size(); i < size; i++) {
        rowIds[i] = rows.get(i).rowNum;
      }
      Arrays.sort(rowIds);
      ((EditableDataAccessor)getDataLoader()).deleteData(getQueryText(), rowIds, myEDTSafeWrapper, callback);
    }
  }

  // Matches a result column to a table column by name; always null before a table is known.
  @Nullable
  public DatabaseColumnInfo getDatabaseColumn(final TabularDataHandler.Column column) {
    return myDatabaseTable == null
           ? null
           : (DatabaseColumnInfo)DbUtil.findByName(column.name, myDatabaseTable.getColumns());
  }

  // Must follow setColumns, which sets the counter to 0. Rows overwrite earlier slots while the
  // counter is below the list size, and are appended after that. The first row fixes the page
  // start, and each row becomes the page end.
  public void addRows(final java.util.List<TabularDataHandler.Row> rows) {
    for (TabularDataHandler.Row row : rows) {
      myPageEnd = row.rowNum;
      if (myRowCounter == 0) {
        myPageStart = row.rowNum;
      }
      if (myRowCounter < getRowCount()) {
        myRows.set(myRowCounter, row);
      }
      else {
        myRows.add(row);
      }
      myRowCounter++;

      for (int i = 0; i < myMaxValuesRow.values.length; i++) {
        // Null values count as "<null>" for width purposes.
        final String newVal = StringUtil.notNullize(myValuesExtractor.getPlainValue(myColumns[i], row), "<null>");
        int curMaxLen = ((String)myMaxValuesRow.values[i]).length();
        int start = 0;
        // Measures each line separately. For "ab\ncdef" with a current maximum of 1, "ab" (2) and
        // then "cdef" (4) replace it. The loop ends after the last line, when indexOf returns -1.
        for (int next = 0; next > -1; start = next + 1) {
          next = newVal.indexOf('\n', start);
          final int stop = next > -1 ? next : newVal.length();
          if (stop - start > curMaxLen) {
            curMaxLen = stop - start;
            myMaxValuesRow.values[i] = newVal.substring(start, stop);
          }
        }
      }
    }
    // Replacing the items would drop the selection, so it is saved and restored around the call.
    final Pair<int[], int[]> state = storeSelection(myTable);
    myTable.getListTableModel().setItems(myRows);
    restoreSelection(myTable, state);

    // Resizes every tenth row rather than every row. With page start 1, that is at rows 1, 11, 21
    // and so on.
    if ((myPageEnd - getPageStart()) % 10 == 0) {
      myMaxValuesRow = new TabularDataHandler.Row(getPageEnd(), myMaxValuesRow.values);
      resizeTable();
    }
  }

  // Ends a load. Rows left from a longer earlier page are removed, the counter goes back to -1 so
  // isReady holds, and the total decides between the no-data text and an empty one.
  public void afterLastRowAdded(final int total) {
    myMaxValuesRow = new TabularDataHandler.Row(getPageEnd(), myMaxValuesRow.values);
    if (myRowCounter < getRowCount()) {
      while (myRowCounter < getRowCount()) {
        myRows.remove(getRowCount() - 1);
      }
      final Pair<int[], int[]> state = storeSelection(myTable);
      myTable.getListTableModel().setItems(myRows);
      restoreSelection(myTable, state);
    }
    myRowCounter = -1;
    myTotal = total;
    myTable.getEmptyText().setText(myTotal == 0 ? DatabaseMessages.message("table.result.no.data.available") : "");
    resizeTable();
  }

  // row is an absolute row number. pageEnd + 1 is accepted because that is where the pending row
  // sits. Deleting the pending row leaves insert mode without changing the total; any other
  // deletion lowers the total by one.
  @Override
  public void rowDeleted(final int row) {
    if (row < getPageStart() || row > getPageEnd() + 1) return;
    final int index = row - getPageStart();
    if (index == -1) return;
    if (isInsertRowMode() && index == getRowCount() - 1) {
      myEditingInsertedRow = false;
      myNewRowsCount = 0;
    } else {
      myTotal--;
    }

    myRows.remove(index);
    final Pair<int[], int[]> state = storeSelection(myTable);
    myTable.getListTableModel().setItems(myRows);
    restoreSelection(myTable, state);
  }

  // Replaces the row at rowNum - pageStart and ignores rows outside the page. It then moves the
  // editor down one row so that editing continues.
  public void rowUpdated(final Row row, final int col) {
    final int index = row.rowNum - getPageStart();
    if (index < 0 || index >= getRowCount()) return;
    final Row prev = myRows.set(index, row);
    final Pair<int[], int[]> state = storeSelection(myTable);
    myTable.getListTableModel().setItems(myRows);
    restoreSelection(myTable, state);
    editCellInRowBelow(row, col);
  }

  // If a row is pending, the edit is stopped and the row stored, and once that is done a fresh
  // pending row is started. Otherwise an empty row numbered getRowCount() + 1 is appended (51
  // after 50 rows). Its first data cell is selected and edited, and insert mode is turned on.
  public void insertRow() {
    if (isInsertRowMode()) {
      TableUtil.stopEditing(myTable);
      final Row newRow = myRows.get(getRowCount() - 1);
      insertRow(newRow).doWhenDone(new Runnable() {
        public void run() { // once the pending row is stored, start a new one
          insertRow();
        }
      });
    }
    else {
      myRows.add(new TabularDataHandler.Row(getRowCount() + 1, new Object[myColumns.length]));
      myTable.getListTableModel().setItems(myRows);
      final int selection = myTable.convertRowIndexToView(getRowCount() - 1);
      myTable.getSelectionModel().setSelectionInterval(selection, selection);
      myTable.getColumnModel().getSelectionModel().setSelectionInterval(1, 1);
      TableUtil.scrollSelectionToVisible(myTable);
      myNewRowsCount = 1;
      TableUtil.editCellAt(myTable, selection, 1);
    }
  }

  private void editCellInRowBelow(final Row row, int col) {
    // Does nothing unless the row is still selected. col is a model index into the original column
    // infos; it is mapped through the visible infos to a view index, which accounts for hidden
    // columns.
    if (ArrayUtil.indexOf(toModel(myTable.getSelectedRows(), true), row.rowNum - getPageStart()) < 0) return;
    col = myTable.convertColumnIndexToView(
      ArrayUtil.indexOf(myTable.getListTableModel().getColumnInfos(), myTable.getListTableModel().getOriginalColumnInfos()[col]));
    final int index = myTable.convertRowIndexToView(row.rowNum - getPageStart());
    // Outside insert mode, the same column of the next row is edited. In insert mode, editing
    // moves one column right in the same row.
    if (!isInsertRowMode()) {
      if (index + 1 < getRowCount() && col < myTable.getColumnCount()) {
        scrollTo(index + 2, col);
        TableUtil.editCellAt(myTable, index + 1, col);
      }
    }
    else if (col < myColumns.length && col < myTable.getColumnCount() - 1) {
      scrollTo(index + 1, col + 1);
      TableUtil.editCellAt(myTable, index, col + 1);
    }
  }

  private static Pair<int[], int[]> storeSelection(final JTable table) {
    return Pair.create(table.getSelectedRows(), table.getSelectedColumns());
  }

  // Indexes are clamped to the model's last row and column. The i-th row is paired with the i-th
  // column, reusing the last one when the lengths differ: rows {2,3,4} with columns {1} select
  // rows 2 to 4 and column 1. An empty saved row or column set leaves the selection untouched.
  private static void restoreSelection(final JTable table, final Pair<int[], int[]> state) {
    final int[] rows = state.first;
    final int[] columns = state.second;
    final int maxRow = table.getModel().getRowCount() - 1;
    final int maxCol = table.getModel().getColumnCount() - 1;
    final int maxRowSelected = rows.length - 1;
    final int maxColSelected = columns.length - 1;
    if (maxRowSelected < 0 || maxColSelected < 0) return;
    table.clearSelection();
    for (int i = 0; i < Math.max(rows.length, columns.length); i++) {
      final int row = Math.min(rows[Math.min(i, maxRowSelected)], maxRow);
      final int col = Math.min(columns[Math.min(i, maxColSelected)], maxCol);
      table.getSelectionModel().addSelectionInterval(row, row);
      table.getColumnModel().getSelectionModel().addSelectionInterval(col, col);
    }
  }

  // Start 1 and end 100 give 100. Just after setColumns it gives 0, because the end is start - 1.
  public int getCurrentPageSize() {
    return myPageEnd - myPageStart + 1;
  }

  public int getRowCount() {
    return myRows.size();
  }

  public int getTotal() {
    return myTotal;
  }

  public int getPageStart() {
    return myPageStart;
  }

  public int getPageEnd() {
    return myPageEnd;
  }

  public void setPageSize(final int pageSize) {
    myPageSize = pageSize;
  }

  public int getPageSize() {
    return myPageSize;
  }

  public Object convertObject(final Object object, final TabularDataHandler.Column column) {
    return myValuesExtractor.getConverter().objectToObject(object, column);
  }

  // Converts view indexes to model indexes in place, so the array passed in is overwritten and
  // returned.
  public int[] toModel(final int[] idx, final boolean rows) {
    for (int i = 0; i < idx.length; i++) {
      idx[i] = rows ? myTable.convertRowIndexToModel(idx[i]) : myTable.convertColumnIndexToModel(idx[i]);
    }
    return idx;
  }

  private String extractTableValues() {
    final int[] rows = toModel(myTable.getSelectedRows(), true);
    int[] columns = toModel(myTable.getSelectedColumns(), false);

    // A single selected cell copies just its value. In the row-number column, the value is the
    // model row index plus the page start.
    if (rows.length == 1 && columns.length == 1) {
      final Row row = myRows.get(rows[0]);
      return (columns[0] == 0 ? String.valueOf(rows[0] + getPageStart()) :
              myValuesExtractor.getPlainValue(myColumns[columns[0] - 1], row));
    }

    final java.util.List<TabularDataHandler.Row> selection;
    // With no selected rows, every row on the page is extracted. The model column indexes, which
    // may include the row-number column 0, are handed to the extractor.
    if (rows.length != 0) {
      selection = new ArrayList<TabularDataHandler.Row>(rows.length);
      for (int row : rows) {
        selection.add(myRows.get(row));
      }
    } else {
      selection = myRows;
    }
    StringBuilder sb = new StringBuilder();
    myValuesExtractor.extractValues(sb, myColumns, selection, false, columns);
    return sb.toString();
  }

  // Nothing happens until the table has a parent. With no columns, the table's preferred size is
  // the viewport size, so the empty text fills it. Otherwise the preferred size is cleared and the
  // table computes its own.
  private void resizeTable() {
    final Container parent = myTable.getParent();
    if (parent == null) return;
    myTable.updateColumnSizes();

    final Dimension size = parent.getSize();
    myTable.setPreferredSize(myColumns.length == 0 ? size : null);
    parent.validate();
  }

  // Copy is always offered and copies what extractTableValues builds. A new delete provider is
  // returned on each request.
  public void calcData(final DataKey key, final DataSink sink) {
    if (PlatformDataKeys.COPY_PROVIDER.equals(key)) {
      sink.put(PlatformDataKeys.COPY_PROVIDER, new CopyProvider() {
        public void performCopy(@NotNull DataContext dataContext) {
          CopyPasteManager.getInstance().setContents(new StringSelection(extractTableValues()));
        }

        public boolean isCopyEnabled(@NotNull DataContext dataContext) {
          return true;
        }

        public boolean isCopyVisible(@NotNull DataContext dataContext) {
          return true;
        }
      });
    }
    else if (PlatformDataKeys.DELETE_ELEMENT_PROVIDER.equals(key)) {
      sink.put(PlatformDataKeys.DELETE_ELEMENT_PROVIDER, new MyDeleteProvider());
    }
    else if (TABLE_PANEL_KEY.equals(key)) {
      sink.put(TABLE_PANEL_KEY, this);
    }
  }

  // Rows come back through the wrapper's callbacks (setColumns, addRows, afterLastRowAdded); the
  // callback reports the loader's completion.
  public ActionCallback reload(final int startIndex, final boolean forward) {
    final ActionCallback callback = new ActionCallback();
    myDataLoader.loadData(myQueryText, startIndex, forward, myEDTSafeWrapper, callback);
    return callback;
  }

  // True between loads, that is before setColumns or after afterLastRowAdded.
  public boolean isReady() {
    return myRowCounter == -1;
  }

  private boolean isInsertRowMode() {
    return myNewRowsCount > 0;
  }

  // Empty body; the colors listener, notify connector and popups registered with this panel as
  // parent are released by Disposer.
  @Override
  public void dispose() {

  }

  public TabularDataHandler getEDTSafeWrapper() {
    return myEDTSafeWrapper;
  }

  // The table is set before building the query, because createTableQuery reads it. Completion is
  // not tracked.
  public void loadTableData(final DatabaseTableData table, final int start) {
    myDatabaseTable = table;
    myDataLoader.loadData(createTableQuery(), start, true, myEDTSafeWrapper, new ActionCallback.Done());
  }

  // Builds the select-all query, then adds the enabled columns' filters and ordering. Requires
  // myDatabaseTable with a data source.
  private String createTableQuery() {
    final DataSource dataSource = (DataSource)myDatabaseTable.getDataSource();
    LOG.assertTrue(dataSource != null);
    final StringBuilder sb = DbImplUtil.createSelectAllQuery(myDatabaseTable, dataSource);
    if (myColumns.length == 0) {
      return sb.toString();
    }
    final TabularDataHandler.Column[] orderedColumns = new TabularDataHandler.Column[myColumns.length];
    boolean first = true;
    for (TabularDataHandler.Column column : myColumns) {
      final FiltersAndOrderingDialog.Params params = myParamsMap.get(column);
      if (params == null || !params.enabled) continue;
      // Filters are joined with "where" and "and". If the filter text does not mention the column
      // name, the quoted name is put first, so filter "> 5" on column age becomes "<quoted age> >
      // 5". Filters of hidden columns are skipped.
      if (params.filter != null && !StringUtil.isEmptyOrSpaces(params.filter)) {
        if (first) {
          sb.append(" where");
          first = false;
        }
        else {
          sb.append(" and");
        }

        sb.append(" ");
        if (!params.filter.contains(column.name)) {
          sb.append(dataSource.quoteIdentifier(column.name)).append(" ");
        }
        sb.append(params.filter);
      }
      if (params.order != 0) {
        // The absolute value of order is a one-based position in the order-by list, so it must not
        // exceed the column count.
        orderedColumns[Math.abs(params.order) - 1] = column;
      }
    }
    first = true;
    for (TabularDataHandler.Column column : orderedColumns) {
      if (column == null) continue;
      if (first) {
        sb.append(" order by");
        first = false;
      } else {
        sb.append(", ");
      }
      // A negative order sorts ascending and a positive one descending. With a.order = -2 and
      // b.order = 1, the result is "order by b desc, a asc".
      sb.append(" ").append(dataSource.quoteIdentifier(column.name))
        .append(" ").append(myParamsMap.get(column).order < 0 ? " asc" : " desc");
    }
    return sb.toString();
  }

  // Absolute number of the first selected row, or the page start when nothing is selected.
  public int getCurrentRow() {
    final int[] rows = toModel(myTable.getSelectedRows(), true);
    return getPageStart() + (rows.length == 0 ? 0 : rows[0]);
  }

  public int getCurrentColumn() {
    final int[] cols = toModel(myTable.getSelectedColumns(), false);
    // Model index of the first selected column. With no selection, it is the first data column if
    // one exists, else 0.
    return cols.length == 0 ? (myColumns.length > 0 ? 1 : 0) : cols[0];
  }

  // row is an absolute row number and is clamped to total plus pending rows; nothing happens when
  // both are zero.
  public void scrollTo(final int row, final int col) {
    if (myTotal + myNewRowsCount == 0) return;
    final Pair<int[], int[]> target = Pair.create(new int[]{Math.min(row - 1, myTotal + myNewRowsCount - 1)},
                                                  new int[]{Math.min(col, myColumns.length + 1)});
    final Runnable runnable = new Runnable() {
      public void run() {
        // The insert flag is cleared while the selection changes, so the selection listener does
        // not insert the pending row because of this move; it is restored afterwards.
        boolean flag = myEditingInsertedRow;
        myEditingInsertedRow = false;
        myTable.getSelectionModel().clearSelection();
        final int[] first = target.first;
        for (int i = 0; i < first.length; i++) {
          // Converts the absolute row to a page-relative one. With page start 101 and
          // scrollTo(150, c), the target 149 becomes 49.
          first[i] -= getPageStart() - 1;
        }
        TableResultPanel.restoreSelection(myTable, target);
        TableUtil.scrollSelectionToVisible(myTable);
        myEditingInsertedRow = flag;
      }
    };

    // Selects immediately if the row is on the current page, or is the pending row just past it.
    // Otherwise a page centred on the row is loaded first: with page size 100 and row 500, loading
    // starts at 450.
    if ((myEditingInsertedRow && row == getPageEnd() + 1) ||
        (target.first[0] + 1 >= getPageStart() && target.first[0] + 1 <= getPageEnd())) {
      runnable.run();
    }
    else {
      reload(Math.max(0, row - getCurrentPageSize() / 2), true).doWhenDone(runnable);
    }
  }

  public String getQueryText() {
    return myQueryText;
  }

  // The new size is scale × old + increment, but never below the editor scheme's font size. From
  // 14 with increment 1 it becomes 15; with scale 0.5 it becomes 7, raised to the scheme size.
  private void changeFontSize(int increment, double scale) {
    int oldFontSize = myTable.getFont().getSize();
    float newFontSize = (float)Math.max(scale * oldFontSize + increment, myColorsScheme.getFont(EditorFontType.PLAIN).getSize());
    myTable.setFont(myTable.getFont().deriveFont(newFontSize));
    myTable.setRowHeight(myTable.getFontMetrics(myTable.getFont()).getHeight() + myTable.getRowMargin());
    resizeTable();
  }

  // Static, so it finds the panel through the data key. After confirmation, it passes the selected
  // rows to deleteRow.
  private static class MyDeleteProvider implements DeleteProvider {
    public void deleteElement(@NotNull final DataContext dataContext) {
      final TableResultPanel resultPanel = TABLE_PANEL_KEY.getData(dataContext);
      final java.util.List<TabularDataHandler.Row> rows = resultPanel == null ? null : resultPanel.getTable().getSelectedObjects();
      if (rows == null || rows.isEmpty()) {
        return;
      }
      final int result = Messages.showOkCancelDialog(
        resultPanel,
        DatabaseMessages.message("table.result.confirm.delete.message", rows.size()),
        DatabaseMessages.message("table.result.confirm.delete.title"),
        Messages.getQuestionIcon());
      if (result != Messages.OK) return;
      resultPanel.deleteRow(rows);
    }

    public boolean canDeleteElement(@NotNull final DataContext dataContext) {
      final TableResultPanel resultPanel = TABLE_PANEL_KEY.getData(dataContext);
      // && binds tighter than ||, so the not-loading check applies only to the
      // EditableDataAccessor case; single-table mode needs just a selection.
      return resultPanel != null &&
             (resultPanel.isSingleTableMode() || resultPanel.getDataLoader() instanceof EditableDataAccessor && resultPanel.isReady()) &&
             resultPanel.getTable().getSelectedRowCount() > 0;
    }
  }

  // Shows the selected value in a popup at the centre of the selected cell. Only one such popup is
  // open at a time.
  private class MyTooltipHandler {

    private JBPopup myCurrentPopup;

    public MyTooltipHandler(final Disposable disposable) {
      final ShortcutSet shortcutSet = ActionManager.getInstance().getAction("QuickJavaDoc").getShortcutSet();
      new AnAction("Show Value") {
        public void actionPerformed(final AnActionEvent e) {
          final int column = myTable.getSelectedColumn();
          final int row = myTable.getSelectedRow();
          if (column == -1 || row == -1) return;
          String value = extractTableValues();
          final Rectangle rect = myTable.getCellRect(row, column, true);

          if (myCurrentPopup != null) {
            myCurrentPopup.cancel();
          }
          myCurrentPopup = showPopup(value,
                                     new Point((int)(rect.getX() + rect.getWidth() / 2), (int)(rect.getY() + rect.getHeight() / 2)));
          // Registered with the panel so that an open popup is disposed together with it; closing
          // the popup clears myCurrentPopup.
          Disposer.register(disposable, myCurrentPopup);
        }
      }
        .registerCustomShortcutSet(shortcutSet, myTable);

    }

    public String getHtmlValue(String value) {
      if (value == null) return "";
      StringBuilder sb = new StringBuilder("<pre><code>");
      // Each line is escaped and ends with a break. StringTokenizer merges consecutive newlines,
      // so blank lines do not appear.
      StringTokenizer tokenizer = new StringTokenizer(value, "\n");
      while (tokenizer.hasMoreTokens()) {
        String each = tokenizer.nextToken();
        sb.append(StringUtil.escapeXml(JDOMUtil.legalizeText(each)));
        sb.append("<br>");
      }
      sb.append("</code></pre>");
      return UIUtil.toHtml(sb.toString(), 0);
    }

    public JBPopup showPopup(final String value, final Point point) {
      final JComponent content = createContent(value);
      final JBPopup popup = JBPopupFactory.getInstance()
        .createComponentPopupBuilder(content, content)
        .setMovable(true)
        .setResizable(true)
        .setCancelOnClickOutside(true)
        .setTitle(DatabaseMessages.message("title.value.view"))
        .setCancelKeyEnabled(true)
        .addListener(new JBPopupAdapter() {
          @Override
          public void onClosed(LightweightWindowEvent event) {
            myCurrentPopup = null;
          }
        })
        .createPopup();
      popup.show(new RelativePoint(myTable, point));

      return popup;
    }

    private JComponent createContent(String value) {
      final JScrollPane scrollPane = ScrollPaneFactory.createScrollPane();
      JEditorPane editorPane = new JEditorPane("text/html", getHtmlValue(value)) {
        @Override
        public Dimension getPreferredScrollableViewportSize() {
          // The preferred size is computed by laying out the HTML at 500 by 300. It is 500 wide,
          // and its height is the text height plus insets plus a horizontal scrollbar, clamped to
          // between 45 and 300.
          if (getWidth() == 0 || getHeight() == 0) {
            setSize(500, 300);
          }
          Insets ins = getInsets();
          View rootView = getUI().getRootView(this);
          rootView.setSize(500, 300);
          int prefHeight = (int)rootView.getPreferredSpan(View.Y_AXIS);
          prefHeight += ins.bottom + ins.top + scrollPane.getHorizontalScrollBar().getMaximumSize().height;
          return new Dimension(500, Math.max(45, Math.min(300, prefHeight)));
        }
      };
      editorPane.setBackground(HintUtil.INFORMATION_COLOR);
      scrollPane.setViewportView(editorPane);
      scrollPane.setBorder(null);
      editorPane.setBorder(null);
      scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

      return scrollPane;
    }
  }

  // One header-popup entry per column; toggling shows or hides that column. It needs a params
  // entry, which onHeaderClicked creates first.
  private class MyToggleAction extends ToggleAction implements DumbAware {
    private final int myIndex;


    public MyToggleAction(final int index) {
      super(myColumns[index].name);
      myIndex = index;
    }


    public boolean isSelected(final AnActionEvent e) {
      return myParamsMap.get(myColumns[myIndex]).enabled;
    }

    public void setSelected(final AnActionEvent e, final boolean state) {
      setColumnEnabled(myIndex, state);
    }
  }

  // Header clicks are mapped from view column to the original column index minus one, so the
  // row-number column gives -1 and data column i gives i.
  private class MyTableView extends TableView<TabularDataHandler.Row> {
    public MyTableView() {
      super(new FilteredListTableModel(ColumnInfo.EMPTY_ARRAY));
      final JTableHeader tableHeader = getTableHeader();
      if (tableHeader != null) {
        tableHeader.addMouseListener(new MouseAdapter() {
          @Override
          public void mouseClicked(final MouseEvent e) {
            // Press, release and click are all forwarded, because the popup trigger can arrive
            // with any of them depending on the platform.
            processEvent(e);
          }

          @Override
          public void mousePressed(final MouseEvent e) {
            processEvent(e);
          }

          @Override
          public void mouseReleased(final MouseEvent e) {
            processEvent(e);
          }

          private void processEvent(final MouseEvent e) {
            final int column = convertColumnIndexToModel(tableHeader.columnAtPoint(e.getPoint()));
            if (column < 0) return;
            final int index = ArrayUtil.find(myTable.getListTableModel().getOriginalColumnInfos(),
                                             myTable.getListTableModel().getColumnInfos()[column]);
            onHeaderClicked(index - 1, e);
          }
        });
      }
      getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("F2"), "startEditing");
      getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("alt pressed ENTER"), "startEditing");
      // After zooming, the point keeps the same relative spot inside the cell under it (or the
      // table bounds): a point 25% across a cell stays 25% across the enlarged cell.
      putClientProperty(Magnificator.CLIENT_PROPERTY_KEY, new Magnificator() {
        @Override
        public Point magnify(double scale, Point at) {
          int column = columnAtPoint(at);
          int row = rowAtPoint(at);
          Rectangle r1 = column >= 0 && row >= 0 ? getCellRect(row, column, true) : getBounds();
          if (r1.width == 0 || r1.height == 0) return at;
          double xPerc = (double)(at.x - r1.x) / r1.width;
          double yPerc = (double)(at.y - r1.y) / r1.height;
          changeFontSize(0, scale);
          Rectangle r2 = column >= 0 && row >= 0 ? getCellRect(row, column, true) : getBounds();
          return new Point((int)(r2.x + r2.width * xPerc), (int)(r2.y + r2.height * yPerc));
        }
      });
    }

    @Override
    public FilteredListTableModel<TabularDataHandler.Row> getListTableModel() {
      return (FilteredListTableModel<TabularDataHandler.Row>)super.getListTableModel();
    }

    private void onHeaderClicked(final int column, final MouseEvent e) {
      // A single middle click on a data column header hides that column.
      if (e.getID() == MouseEvent.MOUSE_CLICKED && e.getButton() == MouseEvent.BUTTON2 && e.getClickCount() == 1) {
        if (column >= 0) {
          setColumnEnabled(column, false);
        }
        return;
      }

      if (e.isPopupTrigger()) {
        final DefaultActionGroup actions = new DefaultActionGroup("", true);
        for (int i = 0, myColumnsLength = myColumns.length; i < myColumnsLength; i++) {
          // Missing params entries are filled with defaults before the toggles are built, since
          // MyToggleAction reads them.
          if (!myParamsMap.containsKey(myColumns[i])) {
            myParamsMap.put(myColumns[i], new FiltersAndOrderingDialog.Params());
          }
          actions.add(new MyToggleAction(i));
        }
        final ActionPopupMenu popupMenu = ActionManager.getInstance().createActionPopupMenu("unknown", actions);
        popupMenu.getComponent().show(e.getComponent(), e.getX(), e.getY());
      }
    }
  }

  // Requires a params entry for the column. The model is updated only when its column infos match
  // the current columns plus the row-number column.
  public void setColumnEnabled(final int index, final boolean state) {
    myParamsMap.get(myColumns[index]).enabled = state;
    ColumnInfo[] infos = myTable.getListTableModel().getOriginalColumnInfos();
    if (infos.length == myColumns.length + 1) {
      myTable.getListTableModel().setColumnEnabled(infos[index + 1], state);
      myTable.updateColumnSizes();
      revalidate();
      repaint();
    }
  }

  // Part of the TabularDataHandler contract; this panel throws if it is called.
  public void showPropertiesDialog() { throw new AssertionError("not supposed to be called"); }

  // Merges the new settings and rebuilds the query, which needs a known table. If the query
  // changed, the page is reloaded and visibility is applied afterwards. Otherwise visibility is
  // applied at once.
  public void setColumnParams(final Map<TabularDataHandler.Column, FiltersAndOrderingDialog.Params> params) {
    myParamsMap.putAll(params);
    final Runnable runnable = new Runnable() {
      public void run() {
        ColumnInfo[] infos = myTable.getListTableModel().getOriginalColumnInfos();
        if (infos.length == myColumns.length + 1) {
          for (int i = 0; i < myColumns.length; i++) {
            myTable.getListTableModel().setColumnEnabled(infos[i + 1], myParamsMap.get(myColumns[i]).enabled);
          }
          myTable.updateColumnSizes();
          revalidate();
          repaint();
        }
      }
    };

    String prevQuery = myQueryText;
    myQueryText = createTableQuery();
    if (!Comparing.equal(myQueryText, prevQuery)) {
      reload(getPageStart(), true).doWhenDone(runnable);
    }
    else {
      runnable.run();
    }
  }

  // With wheel font change enabled, no trackpad and the font-size modifier held, the wheel zooms:
  // each notch up adds one point, and each notch down removes one, down to the scheme size.
  private class MyScrollPane extends JBScrollPane {
    public MyScrollPane() {
      super(myTable);
    }

    @Override
    protected void processMouseWheelEvent(MouseWheelEvent e) {
      if (EditorSettingsExternalizable.getInstance().isWheelFontChangeEnabled()
          && !MouseGestureManager.getInstance().hasTrackpad()
          && EditorUtil.isChangeFontSize(e)) {
        changeFontSize(-e.getWheelRotation(), 1);
      }
      else {
        super.processMouseWheelEvent(e);
      }
    }
  }
}
