/*
 * Directory picker that pairs a wide-popup combo box with a browse button. Each item is an
 * ItemWrapper holding a full path, an optional existing base directory used for the icon, and a
 * cached label shortened against the parent of the project base directory. Call
 * setInitialDirectory after construction: it adds the initial item and installs the editor,
 * renderer, browse action and F2 handler. The combo becomes editable only after F2 and goes back
 * to read-only when the editor loses focus. Editing away from the initial item creates a new item
 * rather than changing the initial one.
 */
package com.jetbrains.php.roots.ui;

import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.fileChooser.FileChooserFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.FileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.ui.ComboBoxWithWidePopup;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.ui.ComboboxWithBrowseButton;
import com.intellij.ui.ListCellRendererWrapper;
import com.intellij.util.PathUtil;
import com.intellij.util.PlatformIcons;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Collection;

import javax.swing.ComboBoxEditor;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicComboBoxEditor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Field for choosing directory.
 * Like {@link com.intellij.ide.util.DirectoryChooser.ChooseDirectoryPathPanel} but without file system projection
 */
public class PhpDirectoryChooser extends ComboboxWithBrowseButton {

  private final Project myProject;
  @NotNull
  private final String myProjectBasePath;
  private ItemWrapper myInitialItem;

  public PhpDirectoryChooser(@NotNull Project project) {
    super(new ComboBoxWithWidePopup());
    VirtualFile projectBaseDirectory = project.getBaseDir();
    VirtualFile projectDirectory = projectBaseDirectory == null ? null : projectBaseDirectory.getParent();
    // Labels are shortened against the parent of the base directory so the project folder's own
    // name stays visible. For example, with base /home/u/site the prefix is /home/u, and
    // /home/u/site/src shows as .../site/src.
    myProjectBasePath = projectDirectory == null ? "" : projectDirectory.getPresentableUrl();
    myProject = project;
  }

  public void setInitialDirectory(@NotNull final PsiDirectory initial) {
    String path = getPath(initial);
    myInitialItem = path == null ? null : addDirectory(path, initial.getVirtualFile());

    final JComboBox comboBox = getComboBox();
    final FileChooserDescriptor descriptor = FileChooserDescriptorFactory.createSingleFolderDescriptor();

    ComboBoxEditor editor = new BasicComboBoxEditor() {
      private ItemWrapper mySelectedItem;

      @Override
      public void setItem(Object anObject) {
        if (anObject instanceof ItemWrapper) {
          mySelectedItem = (ItemWrapper)anObject;
          editor.setText(((ItemWrapper)anObject).getFullPresentablePath());
        }
      }

      @Override
      public Object getItem() {
        // Reading the item commits the typed text. updateItem maps it to the initial item, a new
        // item, or the same wrapper with a new path, and the result also becomes the combo's
        // selection.
        mySelectedItem = updateItem(mySelectedItem, editor.getText());
        comboBox.setSelectedItem(mySelectedItem);
        return mySelectedItem;
      }

      @Override
      protected JTextField createEditorComponent() {
        JTextField myTextField = super.createEditorComponent();
        FileChooserFactory.getInstance().installFileCompletion(myTextField, descriptor, false, myProject);
        return myTextField;
      }
    };
    editor.getEditorComponent().addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent e) {
        // Losing focus makes the combo read-only again, so editing has to be re-enabled with F2
        // each time.
        comboBox.setEditable(false);
      }
    });
    comboBox.setEditor(editor);
    comboBox.setRenderer(new ListCellRendererWrapper<ItemWrapper>() {
      @Override
      public void customize(JList list, ItemWrapper itemWrapper, int i, boolean b, boolean b2) {
        setText(itemWrapper.getPresentablePath());
        // The icon is looked up in the project file index on every render, so it reflects the
        // current source and test roots.
        setIcon(itemWrapper.getIcon(ProjectRootManager.getInstance(myProject).getFileIndex()));
      }
    });
    addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The chooser always opens at the initial directory, not at the current selection. A
        // chosen folder is appended as a new item and selected.
        VirtualFile file = FileChooser.chooseFile(descriptor, initial.getProject(), initial.getVirtualFile());
        if (file != null) {
          String path = file.getPresentableUrl();
          final JComboBox comboBox = getComboBox();
          ItemWrapper item = addDirectory(comboBox, path, file);
          comboBox.setSelectedItem(item);
        }
      }
    });
    comboBox.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_F2) {
          comboBox.setEditable(true);
        }
      }
    });
  }

  public ItemWrapper updateItem(@NotNull ItemWrapper item, @NotNull String newPath) {
    // Only one trailing separator is removed, so with '/' separators "/a/b/" becomes "/a/b" before
    // the comparison. Text equal to the initial path returns the initial item. Editing the initial
    // item adds a new entry so the initial one stays available. Any other item is updated in
    // place.
    newPath = StringUtil.trimEnd(newPath, File.separator);
    if (myInitialItem != null && equalsToInitialPath(newPath)) {
      return myInitialItem;
    }
    else if (item == myInitialItem) {
      return addDirectory(newPath, findBaseDirectory(newPath));
    }
    else {
      item.updatePath(newPath, findBaseDirectory(newPath));
      return item;
    }
  }

  @Nullable
  private static VirtualFile findBaseDirectory(@NotNull String path) {
    if (StringUtil.isEmpty(path)) return null;

    VirtualFile directory = LocalFileSystem.getInstance().findFileByPath(path);
    return directory == null ? findBaseDirectory(PathUtil.getParentPath(path)) : directory;
  }

  public String getSelectedPath() {
    // Requires a selected item. The path is returned with '/' separators whatever the platform.
    ItemWrapper item = (ItemWrapper)getComboBox().getSelectedItem();
    return item.getFullIndependentPath();
  }

  @Nullable
  private static String getPath(@Nullable PsiDirectory directory) {
    return directory == null ? null : directory.getVirtualFile().getPresentableUrl();
  }

  private ItemWrapper addDirectory(@NotNull String directory, @Nullable VirtualFile baseDirectory) {
    return addDirectory(getComboBox(), directory, baseDirectory);
  }

  private ItemWrapper addDirectory(@NotNull JComboBox comboBox, @NotNull String directory, @Nullable VirtualFile baseDirectory) {
    final ItemWrapper item = new ItemWrapper(directory, myProjectBasePath, baseDirectory);
    comboBox.addItem(item);
    return item;
  }

  /**
   * When mainDirectory differs from the initial path, the initial item stays first; otherwise a
   * fresh item with the same path replaces it. The main item is then added and selected, followed
   * by the other directories, except one equal to the initial path.
   */
  public void updateDirectories(@NotNull String mainDirectory, @Nullable Collection<String> directories) {
    JComboBox box = getComboBox();
    box.removeAllItems();
    if (myInitialItem != null && !equalsToInitialPath(mainDirectory)) {
      box.addItem(myInitialItem);
    }
    ItemWrapper mainItem = addDirectory(box, mainDirectory, findBaseDirectory(mainDirectory));
    box.setSelectedItem(mainItem);
    if (directories != null) {
      for (String directory : directories) {
        if (!equalsToInitialPath(directory)) {
          addDirectory(box, directory, findBaseDirectory(directory));
        }
      }
    }
  }

  private boolean equalsToInitialPath(@Nullable String path) {
    // This is an exact string comparison, so a different separator style or a trailing separator
    // counts as a different path.
    return StringUtil.equals(path, myInitialItem.getFullPresentablePath());
  }

  /**
   * Mutable list entry. updatePath replaces the path and base directory and clears the cached
   * label so it is rebuilt on the next render.
   */
  public static class ItemWrapper {
    private static final String PATH_PREFIX = "...";

    private final String myProjectBasePath;
    private String myFullPath;
    private VirtualFile myBaseDirectory;
    private String myCachedPathPresentation;

    public ItemWrapper(@NotNull String path, @NotNull String projectPath, @Nullable VirtualFile baseDirectory) {
      myFullPath = path;
      myProjectBasePath = projectPath;
      myBaseDirectory = baseDirectory;
      myCachedPathPresentation = null;
    }

    public void updatePath(@NotNull String path, @Nullable VirtualFile baseDirectory) {
      myFullPath = path;
      myBaseDirectory = baseDirectory;
      myCachedPathPresentation = null;
    }

    public String getPresentablePath() {
      if (myCachedPathPresentation == null) {
        // The label is shortened only when the base is a whole-directory prefix, meaning a
        // separator follows it or it already ends with one. So /home/u2/x is not shortened against
        // /home/u, and a path equal to the base is shown in full.
        if (myFullPath != null && myFullPath.startsWith(myProjectBasePath) &&
            !StringUtil.equals(myFullPath, myProjectBasePath) &&
            (myProjectBasePath.isEmpty() || myProjectBasePath.endsWith(File.separator) ||
             myFullPath.charAt(myProjectBasePath.length()) == File.separatorChar)) {
          myCachedPathPresentation = PATH_PREFIX + myFullPath.substring(myProjectBasePath.length());
        }
        else {
          myCachedPathPresentation = StringUtil.notNullize(myFullPath);
        }
      }
      return myCachedPathPresentation;
    }

    public String getFullPresentablePath() {
      return myFullPath;
    }

    public String getFullIndependentPath() {
      return FileUtil.toSystemIndependentName(myFullPath);
    }

    public Icon getIcon(FileIndex fileIndex) {
      if(myBaseDirectory != null) {
        // Test roots are checked first because test source content also counts as source content.
        // Without an existing base directory, the plain folder icon is used.
        if (fileIndex.isInTestSourceContent(myBaseDirectory)) {
          return PlatformIcons.MODULES_TEST_SOURCE_FOLDER;
        }
        if (fileIndex.isInSourceContent(myBaseDirectory)) {
          return PlatformIcons.MODULES_SOURCE_FOLDERS_ICON;
        }
      }
      return PlatformIcons.FOLDER_ICON;
    }
  }
}
