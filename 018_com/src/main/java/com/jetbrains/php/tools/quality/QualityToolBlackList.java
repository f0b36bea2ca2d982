/*
 * Keeps a list of virtual files that persists between sessions: IntelliJ's XML serialization
 * stores it as path strings through getFilePaths and setFilePaths, and getState and loadState hand
 * this same instance to the serializer. BlackListTableModel lets a settings table edit a private
 * copy of that list. Its removeAll and clear change only the copy and set a modified flag. commit
 * writes the copy back to the persisted list, while reset discards the edits and reloads from it.
 */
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

public class QualityToolBlackList implements PersistentStateComponent<QualityToolBlackList>
{
	/**
	 * addFile keeps this list free of duplicates, but setFilePaths and commit add entries without
	 * checking.
	 */
	private List<VirtualFile> myFiles = new ArrayList<VirtualFile>();

	/**
	 * Returns true only when the file was absent and got added, and false for a duplicate.
	 */
	public boolean addFile(VirtualFile file)
	{
		if(!myFiles.contains(file))
		{
			return myFiles.add(file);
		}
		return false;
	}

	public boolean containsFile(VirtualFile file)
	{
		return myFiles.contains(file);
	}

	@Override
	@Nullable
	public QualityToolBlackList getState()
	{
		// Returns the live instance, so the serializer reads its bean properties, including
		// filePaths.
		return this;
	}

	@Override
	public void loadState(QualityToolBlackList state)
	{
		// Copies the loaded bean's properties into this instance, so setFilePaths runs and replaces
		// whatever myFiles already holds.
		XmlSerializerUtil.copyBean(state, this);
	}

	public List<String> getFilePaths()
	{
		final List<String> filePaths = new ArrayList<String>();
		for(VirtualFile file : myFiles)
		{
			filePaths.add(file.getPath());
		}
		return filePaths;
	}

	/**
	 * Clears the list first, so a load replaces the old contents. A path that fails to convert to
	 * a URL or resolve to a file is dropped, so the list can come back shorter than the stored
	 * paths.
	 */
	public void setFilePaths(List<String> filePaths)
	{
		myFiles.clear();
		for(String filePath : filePaths)
		{
			final URL url = VfsUtil.convertToURL(VfsUtilCore.pathToUrl(filePath));
			if(url != null)
			{
				final VirtualFile virtualFile = VfsUtil.findFileByURL(url);
				// files that no longer exist are skipped
				if(virtualFile != null)
				{
					myFiles.add(virtualFile);
				}
			}
		}
	}

	@NotNull
	public BlackListTableModel createTableModel()
	{
		return new BlackListTableModel();
	}

	public class BlackListTableModel extends AbstractTableModel
	{
		private List<VirtualFile> myEditableFileList = new ArrayList<VirtualFile>();
		private boolean myModifiedFlag = false;

		public BlackListTableModel()
		{
			// Starts as a snapshot of the outer list, so later edits stay invisible to it until
			// commit.
			myEditableFileList.addAll(myFiles);
		}

		@Override
		public int getRowCount()
		{
			return myEditableFileList.size();
		}

		@Override
		public int getColumnCount()
		{
			return 2;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			switch(columnIndex)
			{
				case 0:
					return myEditableFileList.get(rowIndex).getPresentableName();
				case 1:
					return myEditableFileList.get(rowIndex).getPath();
			}
			return null;
		}

		@Override
		public String getColumnName(int columnIndex)
		{
			switch(columnIndex)
			{
				case 0:
					return "Name";
				case 1:
					return "Path";
			}
			return null;
		}

		public void reset()
		{
			myEditableFileList.clear();
			myEditableFileList.addAll(myFiles);
			myModifiedFlag = false;
			fireTableDataChanged();
		}

		/**
		 * Fires no table event, because the copy shown in the table already matches what is
		 * written back.
		 */
		public void commit()
		{
			myFiles.clear();
			myFiles.addAll(myEditableFileList);
			myModifiedFlag = false;
		}

		public boolean isModified()
		{
			return myModifiedFlag;
		}

		/**
		 * Rows are first turned into files and then removed by value, because removing by index
		 * would shift the later rows; for example, rows {0,1} of [a,b,c] remove a and b and leave
		 * [c].
		 */
		public void removeAll(int[] rows)
		{
			// A null or empty selection changes nothing and leaves the modified flag as it was.
			if(rows == null || rows.length == 0)
			{
				return;
			}
			List<VirtualFile> toRemove = new ArrayList<VirtualFile>();
			for(int row : rows)
			{
				toRemove.add(myEditableFileList.get(row));
			}
			myEditableFileList.removeAll(toRemove);
			myModifiedFlag = true;
			fireTableDataChanged();

		}

		public void clear()
		{
			myEditableFileList.clear();
			myModifiedFlag = true;
			fireTableDataChanged();
		}
	}
}
