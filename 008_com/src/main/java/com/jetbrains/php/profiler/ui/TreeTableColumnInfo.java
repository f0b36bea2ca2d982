/*
 * Describes a table column whose cell value is the aspect object held by a profiler tree node, and
 * whose column class is reported as TreeTableModel. Sorting and per-cell rendering are built from
 * two aspect-level hooks, getAspectComparator and getAspectRenderer, which subclasses override;
 * both return null here, so the base column neither sorts nor supplies a renderer.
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

    public final Aspect valueOf(ProfilerTreeNode<Aspect> node) {
        return node.getObject();
    }

    public final Class getColumnClass() {
        return TreeTableModel.class;
    }

    /**
     * Returns null when there is no aspect comparator. Otherwise it wraps that comparator so nodes
     * are ordered by comparing their getObject() values.
     */
    public Comparator<ProfilerTreeNode<Aspect>> getComparator() {
        Comparator<Aspect> aspectComparator = getAspectComparator();
        if (aspectComparator != null) {
            return new Comparator<ProfilerTreeNode<Aspect>>() {
                @Override
                public int compare(ProfilerTreeNode<Aspect> o1, ProfilerTreeNode<Aspect> o2) {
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
     * Looks up the renderer per node by passing the node's aspect to getAspectRenderer, so a
     * subclass can choose a renderer per value.
     */
    public TableCellRenderer getRenderer(@NotNull ProfilerTreeNode<Aspect> node) {
        return getAspectRenderer(node.getObject());
    }

    @Nullable
    public TableCellRenderer getAspectRenderer(@Nullable Aspect callable) {
        return null;
    }
}
