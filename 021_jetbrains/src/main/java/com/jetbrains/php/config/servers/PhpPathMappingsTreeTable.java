/*
 * A tree table pairing local files and folders with a path on the server, one per row, under two
 * roots: the project contents and the effective include path. The value column shows an edit icon
 * on empty editable selected cells and edits through an editable combo box. The combo box's
 * choices are rebuilt each time a cell is edited, from the current value, an empty entry,
 * optionally the file's own path, and the caller's file or folder suggestions. Blank or
 * whitespace-only values are reported to the base table as null objects.
 */
package com.jetbrains.php.config.servers;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileFilter;
import com.intellij.util.ArrayUtil;
import com.intellij.util.PlatformIcons;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.ui.PhpAbstractFileTreeTable;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import org.jetbrains.annotations.NotNull;

public class PhpPathMappingsTreeTable extends PhpAbstractFileTreeTable<String> {

  public PhpPathMappingsTreeTable(final @NotNull Project project,
                                  final boolean suggestMirror,
                                  final @NotNull Collection<String> fileSuggestions,
                                  final @NotNull Collection<String> folderSuggestions) {
    // The first root walks project content through ProjectContentFileFilter; the second lists the
    // include path roots with PHP files only.
    super(project, String.class, PhpBundle.message("debug.path.on.server"), new ProjectRootNode[]{
      new ProjectRootContentsNode(project, new ProjectContentFileFilter(project)),
      new IncludePathRootNode(project)
    });

    // One combo box serves as the editor for every row, so its model must be replaced on each edit
    // start or one row's suggestions would show in the next.
    final JComboBox editorDelegate = new JComboBox();
    editorDelegate.setEditable(true);
    editorDelegate.setLightWeightPopupEnabled(true);
    editorDelegate.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.gray));

    getValueColumn().setCellRenderer(new DefaultTableCellRenderer() {
      public Component getTableCellRendererComponent(final JTable table,
                                                     final Object value,
                                                     final boolean isSelected,
                                                     final boolean hasFocus,
                                                     final int row,
                                                     final int column) {
        // The edit icon appears only in the value column (column 1) when the row is selected, the
        // table lacks focus, the cell is empty and can be edited.
        if (isSelected && !hasFocus && column == 1 && table.getValueAt(row, 1) == null && table.isCellEditable(row, column)) {
          super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
          setIcon(PlatformIcons.EDIT_IN_SECTION_ICON);
          return this;
        } else {
          // The renderer component is reused for every cell, so the icon must be cleared here or
          // an earlier cell's icon would remain.
          super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
          setIcon(null);
        }

        return this;
      }
    });

    getValueColumn().setCellEditor(new DefaultCellEditor(editorDelegate) {
      public Component getTableCellEditorComponent(final JTable table,
                                                   final Object value,
                                                   final boolean isSelected,
                                                   final int row,
                                                   final int column) {
        final Component tableCellEditorComponent = super.getTableCellEditorComponent(table, value, isSelected, row, column);
        String initialValue;
        // Keeps insertion order and drops duplicates: a suggestion equal to the current value
        // appears once, at the top.
        final Set<String> suggestions = new LinkedHashSet<String>();

        if (value instanceof String) {
          initialValue = (String) value;
          suggestions.add(initialValue);
        } else {
          initialValue = null;
        }

        // An empty choice is always offered so the user can clear the mapping.
        suggestions.add("");

        // Column 0 holds the row's file; rows without a VirtualFile get only the current value and
        // the empty entry.
        final Object valueAt = table.getValueAt(row, 0);
        if (valueAt instanceof VirtualFile) {
          final VirtualFile file = (VirtualFile) valueAt;

          if (suggestMirror) {
            String presentableUrl = file.getPresentableUrl();
            if (!presentableUrl.equals(initialValue)) {
              suggestions.add(presentableUrl);
            }
          }

          // For example, with value "/var/www", a directory row and suggestMirror on, the list is
          // "/var/www", "", the directory's presentable URL, then folderSuggestions.
          if (file.isDirectory()) {
            suggestions.addAll(folderSuggestions);
          } else {
            suggestions.addAll(fileSuggestions);
          }
        }

        final JComboBox box = (JComboBox) tableCellEditorComponent;
        box.setModel(new DefaultComboBoxModel(ArrayUtil.toStringArray(suggestions)));

        return tableCellEditorComponent;
      }
    });
  }

  protected boolean isNullObject(final String s) {
    return StringUtil.isEmptyOrSpaces(s);
  }

  private static class IncludePathRootNode extends ProjectRootNode {
    public IncludePathRootNode(@NotNull final Project project) {
      super(project, new MyIncludePathFileFilter());
    }

    protected VirtualFile[] getRoots() {
      final Project project = getObject();
      // Include path entries that findFileByPath cannot resolve are dropped, so only existing
      // local files become roots.
      final String[] localIncludePaths = PhpProjectConfigurationFacade.getInstance(project).getEffectiveIncludePath();
      final List<VirtualFile> list = new ArrayList<VirtualFile>();
      for (final String localIncludePath : localIncludePaths) {
        final VirtualFile localFile = LocalFileSystem.getInstance().findFileByPath(localIncludePath);
        if (localFile != null) {
          list.add(localFile);
        }
      }
      
      return VfsUtil.toVirtualFileArray(list);
    }

    protected String getPresentableText() {
      return "Include path";
    }

    @Override
    public Icon getIcon(final boolean expanded) {
      return PlatformIcons.LIBRARY_ICON;
    }
  }

  private static class MyIncludePathFileFilter implements VirtualFileFilter {
    public boolean accept(final VirtualFile file) {
      // Directories pass so the tree can be expanded down to the PHP files inside them.
      return file.isDirectory() || file.getFileType() == PhpFileType.INSTANCE;
    }
  }
}
