/*
 * Keeps a view-to-model row map for a tree table, rebuilt from the tree's visible rows whenever
 * sort keys are set or the model reports any change. toggleSortOrder and setSortKeys store the
 * keys, re-sort, then notify listeners. Sorting only takes effect for columns given a comparator
 * through setComparator. The two convert methods read the map, and treat its absence as identity.
 */
package com.jetbrains.php.profiler.ui.xmodel.callTree;

import com.intellij.ui.treeStructure.treetable.TreeTable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTree;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.TableModel;
import javax.swing.tree.TreePath;

import org.jetbrains.annotations.NotNull;

/**
 * Sorts a tree table without breaking its tree: the children of each node are ordered by the
 * comparator of the first sort key's column (applied to the tree nodes), and every node stays
 * right above its own children. Columns without a comparator leave the tree's order.
 */
public class TreeTableRowSorter extends RowSorter<TableModel> {
  private final TreeTable myTable;
  /**
   * Comparators receive tree nodes (last path components), not cell values.
   */
  private final Map<Integer, Comparator<Object>> myComparators = new HashMap<>();
  private List<SortKey> mySortKeys = List.of();
  /**
   * Null means view order equals model order; otherwise index is the view row and the value its
   * model row.
   */
  private int[] myViewToModel;

  public TreeTableRowSorter(@NotNull TreeTable table) {
    myTable = table;
  }

  @SuppressWarnings("unchecked")
  public void setComparator(int column, Comparator<?> comparator) {
    myComparators.put(column, (Comparator<Object>)comparator);
  }

  @Override
  public TableModel getModel() {
    return myTable.getModel();
  }

  /** A click on the sorted column flips its order; on another column it sorts that column ascending. */
  @Override
  public void toggleSortOrder(int column) {
    // Only the first key counts: ascending on column 2 then a click on 2 gives descending; a click
    // on 3 gives ascending.
    SortOrder order = !mySortKeys.isEmpty() && mySortKeys.get(0).getColumn() == column && mySortKeys.get(0).getSortOrder() == SortOrder.ASCENDING
                      ? SortOrder.DESCENDING : SortOrder.ASCENDING;
    setSortKeys(List.of(new SortKey(column, order)));
  }

  @Override
  public int convertRowIndexToModel(int index) {
    return myViewToModel == null ? index : myViewToModel[index];
  }

  @Override
  public int convertRowIndexToView(int index) {
    if (myViewToModel == null) return index;
    // Linear search over the map, so each call costs one pass over all rows.
    for (int i = 0; i < myViewToModel.length; i++) {
      if (myViewToModel[i] == index) return i;
    }
    return -1;
  }

  @Override
  public void setSortKeys(List<? extends SortKey> keys) {
    mySortKeys = keys == null ? List.of() : List.copyOf(keys);
    // The old map is kept so listeners can translate rows from the previous view order.
    int[] lastViewToModel = myViewToModel;
    sort();
    fireSortOrderChanged();
    fireRowSorterChanged(lastViewToModel);
  }

  @Override
  public List<? extends SortKey> getSortKeys() {
    return mySortKeys;
  }

  @Override
  public int getViewRowCount() {
    // No rows are filtered, so both counts are the model's row count.
    return getModelRowCount();
  }

  @Override
  public int getModelRowCount() {
    return myTable.getModel().getRowCount();
  }

  @Override
  public void modelStructureChanged() {
    // Every change notification re-sorts in full; the given row ranges are ignored.
    sort();
  }

  @Override
  public void allRowsChanged() {
    sort();
  }

  @Override
  public void rowsInserted(int firstRow, int endRow) {
    sort();
  }

  @Override
  public void rowsDeleted(int firstRow, int endRow) {
    sort();
  }

  @Override
  public void rowsUpdated(int firstRow, int endRow) {
    sort();
  }

  @Override
  public void rowsUpdated(int firstRow, int endRow, int column) {
    sort();
  }

  private void sort() {
    SortKey key = mySortKeys.isEmpty() ? null : mySortKeys.get(0);
    Comparator<Object> comparator = key == null ? null : myComparators.get(key.getColumn());
    // No key, no comparator for its column, or UNSORTED all fall back to the identity order.
    if (comparator == null || key.getSortOrder() == SortOrder.UNSORTED) {
      myViewToModel = null;
      return;
    }
    Comparator<Object> order = key.getSortOrder() == SortOrder.DESCENDING ? comparator.reversed() : comparator;
    JTree tree = myTable.getTree();
    // Insertion order keeps tree order, and List.sort is stable, so siblings that compare equal
    // keep their tree order.
    Map<TreePath, Integer> rows = new LinkedHashMap<>();
    // Only visible rows count; children of collapsed nodes are not table rows and are not placed.
    for (int row = 0; row < tree.getRowCount(); row++) {
      rows.put(tree.getPathForRow(row), row);
    }
    // Rows whose parent is not a visible row are the top level.
    Map<TreePath, List<TreePath>> children = new HashMap<>();
    List<TreePath> top = new ArrayList<>();
    for (TreePath path : rows.keySet()) {
      TreePath parent = path.getParentPath();
      // With a hidden root, its children have no visible parent and so form the top level.
      if (parent != null && rows.containsKey(parent)) {
        children.computeIfAbsent(parent, p -> new ArrayList<>()).add(path);
      }
      else {
        top.add(path);
      }
    }
    List<Integer> viewToModel = new ArrayList<>();
    append(top, children, rows, order, viewToModel);
    myViewToModel = viewToModel.stream().mapToInt(Integer::intValue).toArray();
  }

  private static void append(List<TreePath> siblings, Map<TreePath, List<TreePath>> children, Map<TreePath, Integer> rows,
                             Comparator<Object> order, List<Integer> viewToModel) {
    // Descending with siblings of cost 5 and 3 puts 5 first; each is followed at once by its own
    // sorted children.
    siblings.sort((a, b) -> order.compare(a.getLastPathComponent(), b.getLastPathComponent()));
    for (TreePath path : siblings) {
      viewToModel.add(rows.get(path));
      // A leaf has no entry, so an empty list ends the recursion.
      append(children.getOrDefault(path, new ArrayList<>()), children, rows, order, viewToModel);
    }
  }
}
