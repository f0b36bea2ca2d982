/*
 * Edits one value per file in a two-column table, beside a tree that lists the given root nodes
 * with their root files. The values map and the row list are the shared state. rebuild() derives
 * the rows from the root nodes first, then from the files that hold values, and refreshes both the
 * tree and the table. reset() and expandValues() go through rebuild(), while cell edits write
 * straight into the values map. getValues() returns a filtered copy of that map.
 */
package com.jetbrains.php.ui;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileFilter;
import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A two-column table of files and a value for each: one row per root file of the given root nodes
 * (and per file that holds a value), the file in column 0 and its editable value in column 1. The
 * tree beside it holds the root nodes with their root files. A value the subclass counts as null
 * (isNullObject) is dropped from getValues().
 */
public abstract class PhpAbstractFileTreeTable<T> extends JTable {
  /**
   * Checked in setValueAt, so only values of this class are stored as they are.
   */
  private final Class<T> myValueClass;
  private final ProjectRootNode[] myRootNodes;
  /**
   * Insertion-ordered, so extra rows and getValues() follow the order in which files first got a
   * value.
   */
  private final Map<VirtualFile, T> myValues = new LinkedHashMap<>();
  /**
   * Each file appears at most once: first the root files in root-node order, then the remaining
   * files that hold values.
   */
  private final List<VirtualFile> myRows = new ArrayList<>();
  /**
   * Starts with an empty root; rebuild() replaces it.
   */
  private final JTree myTree = new JTree(new DefaultTreeModel(new DefaultMutableTreeNode()));

  protected PhpAbstractFileTreeTable(@NotNull Project project, @NotNull Class<T> valueClass, @NotNull String valueTitle,
                                     @NotNull ProjectRootNode[] rootNodes) {
    myValueClass = valueClass;
    myRootNodes = rootNodes;
    setModel(new AbstractTableModel() {
      @Override
      public int getRowCount() {
        return myRows.size();
      }

      @Override
      public int getColumnCount() {
        return 2;
      }

      @Override
      public String getColumnName(int column) {
        return column == 0 ? "" : valueTitle;
      }

      @Override
      public Object getValueAt(int row, int column) {
        VirtualFile file = myRows.get(row);
        // A file that has no entry in the map shows null in the value column.
        return column == 0 ? file : myValues.get(file);
      }

      @Override
      public boolean isCellEditable(int row, int column) {
        return column == 1;
      }

      @Override
      public void setValueAt(Object value, int row, int column) {
        // Any value that is not of the value class, null included, is stored as null. The file
        // stays a key, so its row survives later rebuilds, and getValues() drops it only when
        // isNullObject(null) is true.
        myValues.put(myRows.get(row), myValueClass.isInstance(value) ? myValueClass.cast(value) : null);
      }
    });
    // Runs after myRootNodes is set, since the root files are read from it.
    rebuild();
  }

  /**
   * Overriding this lets a non-null value also count as empty, so getValues() leaves it out.
   */
  protected boolean isNullObject(T value) {
    return value == null;
  }

  public TableColumn getValueColumn() {
    return getColumnModel().getColumn(1);
  }

  public JTree getTree() {
    return myTree;
  }

  public void reset(@NotNull Map<VirtualFile, T> values) {
    myValues.clear();
    // The map is copied, so later changes to the argument do not reach the table.
    myValues.putAll(values);
    rebuild();
  }

  public @NotNull Map<VirtualFile, T> getValues() {
    Map<VirtualFile, T> result = new LinkedHashMap<>();
    myValues.forEach((file, value) -> {
      // With the default isNullObject, {a=X, b=null} yields {a=X}.
      if (!isNullObject(value)) result.put(file, value);
    });
    return result;
  }

  /** Shows the files that hold a value. */
  public void expandValues() {
    rebuild();
  }

  private void rebuild() {
    DefaultMutableTreeNode root = new DefaultMutableTreeNode();
    myRows.clear();
    // Each root node becomes a child of a fresh root that holds no object.
    for (ProjectRootNode rootNode : myRootNodes) {
      DefaultMutableTreeNode node = new DefaultMutableTreeNode(rootNode);
      for (VirtualFile file : rootNode.getRoots()) {
        node.add(new DefaultMutableTreeNode(file));
        // A file listed under two root nodes appears in the tree under both, but gets one table
        // row.
        if (!myRows.contains(file)) myRows.add(file);
      }
      root.add(node);
    }
    // Files that hold a value but lie under no root node are appended after the root files.
    for (VirtualFile file : myValues.keySet()) {
      if (!myRows.contains(file)) myRows.add(file);
    }
    ((DefaultTreeModel)myTree.getModel()).setRoot(root);
    ((AbstractTableModel)getModel()).fireTableDataChanged();
  }

  /** A top node of the table: the project and the root files it lists, filtered. */
  public abstract static class ProjectRootNode {
    private final Project myProject;
    private final VirtualFileFilter myFilter;

    protected ProjectRootNode(@NotNull Project project, @NotNull VirtualFileFilter filter) {
      myProject = project;
      myFilter = filter;
    }

    public Project getObject() {
      return myProject;
    }

    public VirtualFileFilter getFilter() {
      return myFilter;
    }

    /**
     * Called on every rebuild, so the rows follow the current roots.
     */
    protected abstract VirtualFile[] getRoots();

    protected String getPresentableText() {
      return myProject.getName();
    }

    public Icon getIcon(boolean expanded) {
      // No icon by default.
      return null;
    }

    @Override
    public String toString() {
      // JTree shows this text for the node, since the node's text comes from toString.
      return getPresentableText();
    }
  }

  /** The project's content roots. */
  public static class ProjectRootContentsNode extends ProjectRootNode {
    public ProjectRootContentsNode(@NotNull Project project, @NotNull VirtualFileFilter filter) {
      super(project, filter);
    }

    @Override
    protected VirtualFile[] getRoots() {
      List<VirtualFile> roots = new ArrayList<>();
      // Content roots are read from the project each time and kept only if the filter accepts
      // them; the result is empty when none pass.
      for (VirtualFile root : ProjectRootManager.getInstance(getObject()).getContentRoots()) {
        if (getFilter().accept(root)) roots.add(root);
      }
      return roots.toArray(VirtualFile.EMPTY_ARRAY);
    }
  }

  /** Accepts the files in the project's content. */
  public static class ProjectContentFileFilter implements VirtualFileFilter {
    private final Project myProject;

    public ProjectContentFileFilter(@NotNull Project project) {
      myProject = project;
    }

    @Override
    public boolean accept(VirtualFile file) {
      return ProjectRootManager.getInstance(myProject).getFileIndex().isInContent(file);
    }
  }
}
