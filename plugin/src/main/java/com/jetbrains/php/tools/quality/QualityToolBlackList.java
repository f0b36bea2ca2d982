package com.jetbrains.php.tools.quality;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.xmlb.XmlSerializerUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents black list of files configurable component that TODO: consider make it top level, and not for-quality-tool-specific
 */
public class QualityToolBlackList implements PersistentStateComponent<QualityToolBlackList> {
    /**
     * List of blacklisted files
     */
    private List<VirtualFile> myFiles = new ArrayList<VirtualFile>();

    public QualityToolBlackList() {

    }

    /**
     * Adds file to black list
     *
     * @param file file that should be added
     * @return {TRUE} if file actually added
     */
    public boolean addFile(@NotNull VirtualFile file) {
        // Prevents duplicates, using VirtualFile equality.
        if (!myFiles.contains(file)) {
            return myFiles.add(file);
        }

        return false;
    }

    /**
     * Checks whether specified file included to current black list
     *
     * @param file specified file
     * @return {TRUE} if specified file included to current black list
     */
    public boolean containsFile(VirtualFile file) {
        return myFiles.contains(file);
    }

    @Nullable
    @Override
    public QualityToolBlackList getState() {
        // The component is its own state. XML serialization goes through the filePaths bean
        // property.
        return this;
    }

    @Override
    public void loadState(QualityToolBlackList state) {
        // Copies bean properties from state into this, which calls setFilePaths.
        XmlSerializerUtil.copyBean(state, this);
    }

    /**
     * List of blacklisted file paths for serialization
     *
     * @return string list of file paths
     */
    public List<String> getFilePaths() {
        final List<String> filePaths = new ArrayList<String>();

        for (VirtualFile file : myFiles) {
            filePaths.add(file.getPath());
        }

        return filePaths;
    }

    /**
     * Sets paths to black list items
     * @param filePaths file paths that will be added to black list
     */
    public void setFilePaths(List<String> filePaths) {
        // The given paths replace the list. Paths that no longer resolve to a file are skipped
        // without notice.
        myFiles.clear();
        for (String filePath : filePaths) {
            final URL url = VfsUtil.convertToURL(VfsUtilCore.pathToUrl(filePath));

            if (url != null) {
                VirtualFile virtualFile = VfsUtil.findFileByURL(url);
                if (virtualFile != null) {
                    myFiles.add(virtualFile);
                }
            }
        }
    }

    /**
     * Model that supposes to use paired with JTable for edit blacklist
     */
    @NotNull
    public BlackListTableModel createTableModel() {
        return new BlackListTableModel();
    }

    /**
     * Component table model that tooted to edit current black list items
     */
    public class BlackListTableModel extends AbstractTableModel {
        /**
         * Edits go to this copy. The black list itself changes only on commit().
         */
        private List<VirtualFile> myEditableFileList = new ArrayList<VirtualFile>();
        private boolean myModifiedFlag = false;

        public List<VirtualFile> getEditableFileList() {
            return myEditableFileList;
        }

        public BlackListTableModel() {
            myEditableFileList.addAll(myFiles);
        }

        @Override
        public int getRowCount() {
            return myEditableFileList.size();
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // Column 0 is the display name and column 1 the full path. Any other column gives
            // null.
            switch (columnIndex) {
                case 0:
                    return myEditableFileList.get(rowIndex).getPresentableName();
                case 1:
                    return myEditableFileList.get(rowIndex).getPath();
            }

            return null;
        }

        @Override
        public String getColumnName(int column) {
            switch (column) {
                case 0:
                    return "Name";
                case 1:
                    return "Path";
            }
            return null;
        }

        /**
         * Resets current state with contents from black list
         */
        public void reset() {
            myEditableFileList.clear();
            myEditableFileList.addAll(myFiles);
            myModifiedFlag = false;
            this.fireTableDataChanged();
        }

        /**
         * Commits changes to configurable entry
         */
        public void commit() {
            // Replaces the whole black list with the edited copy. No table event is fired here.
            myFiles.clear();
            myFiles.addAll(myEditableFileList);
            myModifiedFlag = false;
        }

        /**
         * Checks whether current model contains any modification
         * @return true if current model contains any modification, false otherwise
         */
        public boolean isModified() {
            return myModifiedFlag;
        }

        /**
         * Removes all elements at given indices
         * @param indices indices of elements that want to remove
         */
        public void removeAll(int[] indices) {
            if ( indices == null || indices.length == 0 ) return;

            final List<VirtualFile> toRemove = new ArrayList<VirtualFile>();

            // Elements are collected before removing anything, because removing by index one at a
            // time would shift the later indices. An index out of range throws.
            for ( int i  : indices ) {
                toRemove.add(myEditableFileList.get(i));
            }

            // Removes by equality, so every entry equal to a selected one is removed.
            myEditableFileList.removeAll(toRemove);
            myModifiedFlag = true;
            this.fireTableDataChanged();
        }

        public void clear() {
            myEditableFileList.clear();
            // The model counts as modified even if the list was already empty.
            myModifiedFlag = true;
            this.fireTableDataChanged();
        }
    }
}
