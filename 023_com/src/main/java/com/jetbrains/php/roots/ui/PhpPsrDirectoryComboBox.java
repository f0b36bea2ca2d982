/*
 * Shows a combo box of target directories for a PHP namespace, with a browse button, where each
 * entry wraps a path that may not exist yet together with its nearest existing ancestor. init()
 * must run first: it records the base directory and namespace, adds them as the initial item, and
 * installs the editor, renderer, browse action and key handling. updateDirectories() rebuilds the
 * list from the provider's suggestions for a namespace and applies the directory filter. The
 * getters read the selected ItemWrapper, whose paths and icon all come from its full path and
 * existing parent.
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
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.ComboboxWithBrowseButton;
import com.intellij.ui.ListCellRendererWrapper;
import com.intellij.util.PathUtil;
import com.intellij.util.PlatformIcons;
import com.jetbrains.php.roots.PhpDirectoryByPsrProvider;
import com.jetbrains.php.roots.PhpDirectoryProvider;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicComboBoxEditor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpPsrDirectoryComboBox extends ComboboxWithBrowseButton {
  private final Project myProject;
  private PhpDirectoryProvider myDirectoryProvider;

  /**
   * Presentable URL of the parent of the project's base directory, or "" when either is missing;
   * items under it are shown as "..." plus the rest of the path, so the project folder's own name
   * stays visible.
   */
  private final String myProjectBasePath;
  protected VirtualFile             myBaseDir;
  protected String                  myBaseNamespace;
  private   ItemWrapper             myInitialItem;
  /**
   * Tested against each suggestion's nearest existing ancestor, which can be null; by default
   * every directory passes.
   */
  private   Condition<VirtualFile>  myDirectoriesFilter = Conditions.alwaysTrue();

  public PhpPsrDirectoryComboBox(@NotNull Project project) {
    this(project, PhpDirectoryByPsrProvider.getDefaultProvider());
  }

  public PhpPsrDirectoryComboBox(@NotNull Project project, @NotNull PhpDirectoryProvider provider) {
    super(new ComboBoxWithWidePopup());
    myProject = project;
    myDirectoryProvider = provider;

    final VirtualFile baseDir = project.getBaseDir();
    if (baseDir != null) {
      final VirtualFile parentDir = baseDir.getParent();
      myProjectBasePath = parentDir == null ? "" : parentDir.getPresentableUrl();
    } else {
      myProjectBasePath = "";
    }
  }

  /**
   * Must be called before updateDirectories(), which reads myInitialItem, and before the getters,
   * which cast the selected item to ItemWrapper.
   */
  public void init(@NotNull VirtualFile baseDir, @NotNull String namespace) {
    myBaseNamespace = namespace;
    myBaseDir = baseDir;
    final String path = baseDir.getPresentableUrl();

    myInitialItem = addDirectory(getComboBox(), path, baseDir);
    setTextFieldPreferredWidth(path.length());
    final JComboBox comboBox = getComboBox();
    final FileChooserDescriptor descriptor = FileChooserDescriptorFactory.createSingleFolderDescriptor();

    final BasicComboBoxEditor editor = new BasicComboBoxEditor(){
      private ItemWrapper mySelectedItem;

      @Override
      public void setItem(Object anObject) {
        if (anObject instanceof ItemWrapper) {
          mySelectedItem = (ItemWrapper)anObject;
          editor.setText(mySelectedItem.getFullPresentablePath());
        }
      }

      @Override
      public Object getItem() {
        // Typed text is mapped back to an item: a trailing separator is dropped, so
        // "/home/u/proj/src/" on Unix matches an item for "/home/u/proj/src".
        String newPath = StringUtil.trimEnd(editor.getText(), File.separator);
        if (myInitialItem != null && StringUtil.equals(newPath, myInitialItem.getFullPresentablePath())) {
          mySelectedItem = myInitialItem;
        } else if(mySelectedItem == myInitialItem) {
          // never modify the initial item, add a new one instead
          mySelectedItem = addDirectory(getComboBox(), newPath, findExistingParent(newPath));
        } else {
          mySelectedItem.updatePath(newPath, findExistingParent(newPath));
        }

        comboBox.setSelectedItem(mySelectedItem);
        return mySelectedItem;
      }

      @Override
      protected JTextField createEditorComponent() {
        final JTextField editor = super.createEditorComponent();
        FileChooserFactory.getInstance().installFileCompletion(editor, descriptor, false, myProject);

        return editor;
      }
    };

    // Leaving the text field turns editing off again, so F2 must be pressed again for the next
    // edit.
    editor.getEditorComponent().addFocusListener(new FocusAdapter() {

      @Override
      public void focusLost(FocusEvent e) {
        comboBox.setEditable(false);
      }

    });

    comboBox.setEditor(editor);
    comboBox.setRenderer(new ListCellRendererWrapper<ItemWrapper>() {
      @Override
      public void customize(JList list, ItemWrapper value, int index, boolean selected, boolean hasFocus) {
        setText(value.getPresentablePath());
        setIcon(value.getIcon(ProjectRootManager.getInstance(myProject).getFileIndex()));
      }
    });
    addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The chooser starts at the base directory from init(), and the chosen folder is appended
        // as a new item and selected.
        final VirtualFile selectedFile = FileChooser.chooseFile(descriptor, myProject, baseDir);

        if (selectedFile != null) {
          final String path = selectedFile.getPresentableUrl();
          final JComboBox comboBox = getComboBox();

          final Object addedItem = addDirectory(comboBox, path, selectedFile);
          comboBox.setSelectedItem(addedItem);
        }
      }
    });
    // F2 makes the combo box editable
    comboBox.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        if(e.getKeyCode() == KeyEvent.VK_F2) {
          comboBox.setEditable(true);
        }
      }
    });
  }

  public void setDirectoriesFilter(@NotNull Condition<VirtualFile> filter) {
    myDirectoriesFilter = filter;
  }

  public void setDirectoryProvider(@NotNull PhpDirectoryProvider directoryProvider) {
    myDirectoryProvider = directoryProvider;
  }

  public String getSelectedPath() {
    final Object item = getComboBox().getSelectedItem();
    return ((ItemWrapper)item).getFullIndependentPath();
  }

  @Nullable
  public VirtualFile getExistingParent() {
    final Object item = getComboBox().getSelectedItem();
    return ((ItemWrapper)item).getExistingParent();
  }

  public String getRelativePath() {
    final Object item = getComboBox().getSelectedItem();
    return ((ItemWrapper)item).getRelativePath();
  }

  @NotNull
  public List<String> suggestDirectories(@NotNull String namespace) {
    return myDirectoryProvider.suggestDirectories(myProject, namespace, myBaseDir, myBaseNamespace);
  }

  /**
   * An empty suggestion list leaves the current items untouched, which keeps the private overload
   * from being called with no elements.
   */
  public void updateDirectories(@NotNull String namespace) {
    final List<String> directories = suggestDirectories(namespace);
    if(!directories.isEmpty()) {
      updateDirectories(directories);
    }
  }

  /**
   * Requires at least one element, because the first is read without checking, and requires init()
   * to have set myInitialItem.
   */
  private void updateDirectories(@NotNull Collection<String> directories) {
    JComboBox box;

    box = getComboBox();

    box.removeAllItems();

    VirtualFile mainParent;
    Iterator<String> iterator = directories.iterator();

    // the first directory accepted by the filter becomes the selected one
    String mainDirectory = iterator.next();
    mainParent = findExistingParent(mainDirectory);
    // Stops at the first suggestion whose existing parent passes the filter, or at the last
    // suggestion even if it fails. For [a, b] with only b passing, it stops on b.
    while (iterator.hasNext() && !myDirectoriesFilter.value(mainParent)) {
      mainDirectory = iterator.next();
      mainParent = findExistingParent(mainDirectory);
    }

    // The last suggestion was reached and rejected, so only the initial item is listed. A last
    // suggestion that passes falls through to the else branch instead.
    if (!iterator.hasNext() && !myDirectoriesFilter.value(mainParent)) {
      box.addItem(myInitialItem);
    }
    else {
      // The initial item is kept first unless the chosen main directory has the same path, which
      // avoids listing that path twice.
      if (!StringUtil.equals(mainDirectory, myInitialItem.getFullPresentablePath())) {
        box.addItem(myInitialItem);
      }
      box.setSelectedItem(addDirectory(box, mainDirectory, mainParent));

      while (iterator.hasNext()) {
        final String directory = iterator.next();
        if (!StringUtil.equals(directory, myInitialItem.getFullPresentablePath())) {
          VirtualFile existingParent = findExistingParent(directory);
          if (myDirectoriesFilter.value(existingParent)) {
            addDirectory(box, directory, existingParent);
          }
        }
      }
    }
  }

  @Nullable
  private static VirtualFile findExistingParent(@NotNull String path) {
    if(StringUtil.isEmpty(path)) {
      return null;
    }

    final VirtualFile file = LocalFileSystem.getInstance().findFileByPath(path);

    return file == null
           ? findExistingParent(PathUtil.getParentPath(path))
           : file;
  }

  private ItemWrapper addDirectory(@NotNull JComboBox comboBox, @NotNull String directory, @Nullable VirtualFile existingParent) {
    ItemWrapper item = new ItemWrapper(directory, myProjectBasePath, existingParent);
    comboBox.addItem(item);
    return item;
  }

  public static class ItemWrapper {
    private static final String PATH_PREFIX = "...";

    private String         myFullPath;
    private VirtualFile    myExistingParent;
    private final String   myProjectBasePath;
    private String         myCachedPathPresentation;

    public ItemWrapper(@NotNull String path, @NotNull String projectPath, @Nullable VirtualFile existingParent) {
      myFullPath = path;
      myProjectBasePath = projectPath;
      myExistingParent = existingParent;
      myCachedPathPresentation = null;
    }

    /**
     * Clears the cached presentation so that the renderer shows the new path.
     */
    public void updatePath(@NotNull String path, @Nullable VirtualFile baseDirectory) {
      myFullPath = path;
      myExistingParent = baseDirectory;
      myCachedPathPresentation = null;
    }

    public VirtualFile getExistingParent() {
      return myExistingParent;
    }

    public String getRelativePath() {
      if(myExistingParent == null) {
        return myFullPath;
      }

      // For existing parent "/p/src" and full path "/p/src/App/Model" this gives "App/Model"; when
      // the directory itself exists the result is "." and becomes "".
      String relativePath = FileUtil.getRelativePath(myExistingParent.getPath(), getFullIndependentPath(), '/');
      return StringUtil.equals(relativePath, ".") ? "" : relativePath;
    }

    public String getPresentablePath() {
      if (myCachedPathPresentation != null) {
        return myCachedPathPresentation;
      }

      if (myFullPath == null || !isUnderBase(myFullPath, myProjectBasePath)) {
        myCachedPathPresentation =  StringUtil.notNullize(myFullPath);
      } else {
        // With base "/home/u" and path "/home/u/proj/src", this yields ".../proj/src".
        myCachedPathPresentation = PATH_PREFIX + myFullPath.substring(myProjectBasePath.length());
      }

      return myCachedPathPresentation;
    }

    public String getFullPresentablePath() {
      return myFullPath;
    }

    private static boolean isUnderBase(@NotNull String path, @NotNull String base) {
      // A separator is required at the boundary, so with base "/home/u" the path "/home/ux/src" is
      // not under it, and a path equal to the base is not under it either.
      if (base.isEmpty() || !path.startsWith(base) || path.length() == base.length()) {
        return false;
      }
      final char last = base.charAt(base.length() - 1);
      final char next = path.charAt(base.length());
      return last == '/' || last == '\\' || next == '/' || next == '\\';
    }

    public String getFullIndependentPath() {
      return FileUtil.toSystemIndependentName(myFullPath);
    }

    public Icon getIcon(FileIndex fileIndex) {
      if(myExistingParent != null) {
        // Test sources are checked first, so a folder that counts as both gets the test-source
        // icon.
        if (fileIndex.isInTestSourceContent(myExistingParent)) return PlatformIcons.MODULES_TEST_SOURCE_FOLDER;
        if (fileIndex.isInSourceContent(myExistingParent)) return PlatformIcons.MODULES_SOURCE_FOLDERS_ICON;
      }

      return PlatformIcons.FOLDER_ICON;
    }
  }
}
