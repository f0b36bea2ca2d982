/*
 * Shows local files and folders as a tree table, one row per file, where the value column holds
 * the server path mapped to it. The rows come from two roots: project content filtered by
 * ProjectContentFileFilter, and the effective include path filtered to folders and PHP files. Each
 * edit of the value column opens an editable combo box whose suggestions are rebuilt for that row.
 * Blank strings count as no mapping.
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

    public PhpPathMappingsTreeTable(@NotNull final Project project, final boolean suggestMirror,
                                   @NotNull final Collection<String> fileSuggestions, @NotNull final Collection<String> folderSuggestions) {
        super(project, String.class, PhpBundle.message("debug.path.on.server"),
              new ProjectRootNode[]{new ProjectRootContentsNode(project, new ProjectContentFileFilter(project)),
                      new IncludePathRootNode(project)
                     });


        // The combo is editable so a user can type any server path, not only one of the
        // suggestions.
        JComboBox editorDelegate = new JComboBox();
        editorDelegate.setEditable(true);
        editorDelegate.setLightWeightPopupEnabled(true);

        editorDelegate.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, Color.gray));

        //noinspection unchecked
        getValueColumn().setCellRenderer(new DefaultTableCellRenderer() {

            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                // On a selected row without focus, an editable value cell that holds nothing shows
                // an edit icon as a hint. All other cells clear the icon, because the same
                // renderer instance paints every cell.
                if (isSelected && !hasFocus && column == 1 && table.getValueAt(row, 1) == null && table.isCellEditable(row, column)) {
                    super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                    setIcon(PlatformIcons.EDIT_IN_SECTION_ICON);
                } else {
                    super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                    setIcon(null);
                }
                return this;
            }
        });

        getValueColumn().setCellEditor(new DefaultCellEditor(editorDelegate) {


            public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
                Component tableCellEditorComponent = super.getTableCellEditorComponent(table, value, isSelected, row, column);

                // LinkedHashSet keeps insertion order and drops repeats, so the list reads:
                // current value, empty entry, local mirror path, then folder or file suggestions.
                Set<String> suggestions = new LinkedHashSet<String>();

                String initialValue;
                if (value instanceof String) {
                    initialValue = (String)value;
                    suggestions.add(initialValue);
                } else {
                    initialValue = null;
                }

                // The empty entry lets the user clear a mapping, since isNullObject treats an
                // empty string as no value.
                suggestions.add("");

                // Column 0 holds the row's file. For a row that is not a VirtualFile, only the
                // current value and the empty entry are offered.
                Object valueAt = table.getValueAt(row, 0);
                if (valueAt instanceof VirtualFile) {
                    VirtualFile file = (VirtualFile)valueAt;
                    if (suggestMirror) {
                        // The mirror suggestion is the file's own local path, for setups where the
                        // server path equals the local one.
                        String presentableUrl = file.getPresentableUrl();
                        if (!presentableUrl.equals(initialValue)) {
                            suggestions.add(presentableUrl);
                        }
                    }
                    // Directories get the folder suggestions and plain files get the file
                    // suggestions, never both.
                    if (file.isDirectory()) {
                        suggestions.addAll(folderSuggestions);
                    } else {
                        suggestions.addAll(fileSuggestions);
                    }
                }

                JComboBox box = (JComboBox)tableCellEditorComponent;
                //noinspection unchecked
                box.setModel(new DefaultComboBoxModel(ArrayUtil.toStringArray(suggestions)));
                return tableCellEditorComponent;
            }
        });
    }

    @Override
    protected boolean isNullObject(String value) {
        // Whitespace-only input such as "  " counts as no mapping, the same as null or "".
        return StringUtil.isEmptyOrSpaces(value);
    }

    private static class IncludePathRootNode extends ProjectRootNode {
        public IncludePathRootNode(@NotNull Project project) {
            super(project, new MyIncludePathFileFilter());
        }

        @Override
        protected VirtualFile[] getRoots() {
            final Project project = getObject();
            // Each include path is looked up in the local file system, and paths with no existing
            // file are skipped rather than shown as broken roots.
            final String[] localIncludePaths = PhpProjectConfigurationFacade.getInstance(project).getEffectiveIncludePath();

            List<VirtualFile> list = new ArrayList<VirtualFile>();

            for (String localIncludePath : localIncludePaths) {
                VirtualFile localFile = LocalFileSystem.getInstance().findFileByPath(localIncludePath);
                if (localFile != null) {
                    list.add(localFile);
                }
            }

            return VfsUtil.toVirtualFileArray(list);
        }

        @Override
        protected String getPresentableText() {
            return "Include path";
        }

        @Override
        public Icon getIcon(boolean expanded) {
            return PlatformIcons.LIBRARY_ICON;
        }
    }

    private static class MyIncludePathFileFilter implements VirtualFileFilter {
        public boolean accept(VirtualFile file) {
            // Directories must pass so the tree can be expanded down to the PHP files inside them.
            return file.isDirectory() || file.getFileType() == PhpFileType.INSTANCE;
        }
    }
}
