/*
 * ColumnInfo for tree-table nodes whose cell value is the node's own object. Subclasses customize
 * sorting and rendering through the aspect hooks, which receive that object instead of the node
 * and return null unless overridden.
 */
package com.jetbrains.php.profiler.ui;

import com.intellij.ui.treeStructure.treetable.TreeTableModel;
import com.intellij.util.ui.ColumnInfo;

import java.util.Comparator;

import javax.swing.table.TableCellRenderer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TreeTableColumnInfo<Aspect> extends ColumnInfo<ProfilerTreeNode<Aspect>, Aspect> {

  public TreeTableColumnInfo(@NotNull String name) {
    super(name);
  }

  @Override
  public final Aspect valueOf(ProfilerTreeNode<Aspect> node) {
    return node.getObject();
  }

  @Override
  public final Class getColumnClass() {
    return TreeTableModel.class;
  }

  /**
   * Wraps the aspect comparator so that nodes compare by their objects; with no aspect comparator
   * the result is null, leaving the column without a comparator.
   */
  @Override
  public Comparator<ProfilerTreeNode<Aspect>> getComparator() {
    final Comparator<Aspect> aspectComparator = getAspectComparator();
    if (aspectComparator != null) {
      return new Comparator<ProfilerTreeNode<Aspect>>() {
        @Override
        public int compare(ProfilerTreeNode<Aspect> o1,
                           ProfilerTreeNode<Aspect> o2) {
          return aspectComparator.compare(o1.getObject(), o2.getObject());
        }
      };
    }
    return null;
  }

  @Nullable
  public Comparator<Aspect> getAspectComparator() {
    return null;
  }

  /**
   * The renderer is chosen from the node's object; null makes ProfilerTreeTableView use its
   * default renderer.
   */
  @Override
  public TableCellRenderer getRenderer(@NotNull final ProfilerTreeNode<Aspect> node) {
    return getAspectRenderer(node.getObject());
  }

  @Nullable
  public TableCellRenderer getAspectRenderer(@Nullable Aspect callable) {
    return null;
  }
}
