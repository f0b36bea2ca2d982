/*
 * A column bound to one aspect of a tree node: its value is the node's object. Subclasses supply
 * per-object sorting and rendering by overriding getAspectComparator and getAspectRenderer, and
 * this class lifts both to node level. The column declares TreeTableModel as its class, which is
 * the class a TreeTable draws with its tree.
 */
package com.jetbrains.php.profiler.ui;

import com.intellij.ui.treeStructure.treetable.TreeTableModel;
import com.intellij.util.ui.ColumnInfo;

import java.util.Comparator;

import javax.swing.table.TableCellRenderer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TreeTableColumnInfo<Aspect> extends ColumnInfo<ProfilerTreeNode<Aspect>, Aspect> {
  public TreeTableColumnInfo(@NotNull final String name) {
    super(name);
  }

  @Override
  public final Aspect valueOf(final ProfilerTreeNode<Aspect> node) {
    return node.getObject();
  }

  @Override
  public final Class getColumnClass() {
    return TreeTableModel.class;
  }

  @Override
  public Comparator<ProfilerTreeNode<Aspect>> getComparator() {
    final Comparator<Aspect> aspectComparator = getAspectComparator();

    if (aspectComparator != null) {
      // Compares two nodes by their objects alone.
      return new Comparator<ProfilerTreeNode<Aspect>>() {
        @Override
        public int compare(final ProfilerTreeNode<Aspect> o1, final ProfilerTreeNode<Aspect> o2) {
          return aspectComparator.compare(o1.getObject(), o2.getObject());
        }
      };
    }

    return null;
  }

  /**
   * Returns comparator for node's object.
   */
  @Nullable
  public Comparator<Aspect> getAspectComparator() {
    return null;
  }

  @Override
  public TableCellRenderer getRenderer(@NotNull final ProfilerTreeNode<Aspect> node) {
    // A null result makes ProfilerTreeTableView fall back to the table's default renderer.
    return getAspectRenderer(node.getObject());
  }

  /**
   * Returns cell renderer for node's object.
   */
  @Nullable
  public TableCellRenderer getAspectRenderer(@Nullable final Aspect callable) {
    return null;
  }
}
