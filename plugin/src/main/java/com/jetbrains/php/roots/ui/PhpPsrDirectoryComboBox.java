/*
 * A combo box with a browse button for picking a directory, which may not exist yet, for a PHP
 * namespace. `init` must run first: it stores the base directory and namespace, adds their entry
 * and installs the path editor, renderer, browse action and F2 key handler. `updateDirectories`
 * asks the `PhpDirectoryProvider` for candidate paths, off the UI thread in the one-argument form,
 * and rebuilds the list from them. The list and the editor filter candidates by their nearest
 * existing ancestor on disk. Each entry is an `ItemWrapper`, which keeps the full path, that
 * ancestor, and a cached short label and icon.
 */
package com.jetbrains.php.roots.ui;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.fileChooser.FileChooserFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.FileIndex;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.ui.ComboBoxWithWidePopup;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.ComboboxWithBrowseButton;
import com.intellij.ui.SimpleListCellRenderer;
import com.intellij.util.ObjectUtils;
import com.intellij.util.PathUtil;
import com.intellij.util.PlatformIcons;
import com.intellij.util.concurrency.AppExecutorUtil;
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

import javax.swing.ComboBoxEditor;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicComboBoxEditor;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpPsrDirectoryComboBox extends ComboboxWithBrowseButton {

  private final Project myProject;

  protected PhpDirectoryProvider myDirectoryProvider;

  /**
   * Presentable path of the project base directory's parent, or empty when either is absent;
   * `ItemWrapper` uses it to shorten labels.
   */
  private final String myProjectBasePath;

  /**
   * Set by `init`; `getBaseDirectory` and the browse dialog's start folder rely on it.
   */
  protected VirtualFile myBaseDir;
  protected String myBaseNamespace;

  /**
   * Tested against the nearest existing ancestor of each suggested path; the default accepts every
   * directory.
   */
  private Condition<VirtualFile> myDirectoriesFilter = Conditions.alwaysTrue();

  /**
   * Entry for the `init` base directory; the editor and `updateDirectories` compare typed or
   * suggested paths against it so it is not duplicated.
   */
  private ItemWrapper myInitialItem;

  /**
   * Set by `dispose` so that a pending background suggestion expires instead of touching the list.
   */
  private boolean isDisposed = false;

  public PhpPsrDirectoryComboBox(@NotNull Project project) {
    this(project, PhpDirectoryByPsrProvider.getDefaultProvider());
  }

  public PhpPsrDirectoryComboBox(@NotNull Project project, @NotNull PhpDirectoryProvider provider) {
    super(new ComboBoxWithWidePopup<>());
    myProject = project;
    myDirectoryProvider = provider;
    VirtualFile projectDir = project.getBaseDir();
    if (projectDir != null) {
      VirtualFile projectParent = projectDir.getParent();
      myProjectBasePath = projectParent == null ? "" : projectParent.getPresentableUrl();
    } else {
      myProjectBasePath = "";
    }
  }

  public void init(@NotNull VirtualFile baseDir, @NotNull String namespace) {
    myBaseNamespace = namespace;
    myBaseDir = baseDir;
    String path = myBaseDir.getPresentableUrl();
    myInitialItem = addDirectory(getComboBox(), path, myBaseDir);
    setTextFieldPreferredWidth(path.length());

    final JComboBox<ItemWrapper> comboBox = getComboBox();
    final FileChooserDescriptor descriptor = FileChooserDescriptorFactory.createSingleFolderDescriptor();
    ComboBoxEditor editor = new BasicComboBoxEditor() {
      // The entry whose path the text field currently edits.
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
        // Trimming the trailing separator lets "/p/src/" match an initial path of "/p/src".
        String newPath = StringUtil.trimEnd(editor.getText(), File.separator);
        if (myInitialItem != null && StringUtil.equals(newPath, myInitialItem.getFullPresentablePath())) {
          mySelectedItem = myInitialItem;
        }
        else if (mySelectedItem == myInitialItem) {
          mySelectedItem = addDirectory(getComboBox(), newPath, findExistingParent(newPath));
        } else {
          mySelectedItem.updatePath(newPath, findExistingParent(newPath));
        }
        comboBox.setSelectedItem(mySelectedItem);
        return mySelectedItem;
      }

      @Override
      protected JTextField createEditorComponent() {
        JTextField field = super.createEditorComponent();
        FileChooserFactory.getInstance().installFileCompletion(field, descriptor, false, PhpPsrDirectoryComboBox.this);
        return field;
      }
    };
    // Editing is turned on only by F2 and ends as soon as the text field loses focus.
    editor.getEditorComponent().addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent e) {
        comboBox.setEditable(false);
      }
    });

    comboBox.setEditor(editor);
    final ProjectFileIndex fileIndex = ProjectRootManager.getInstance(myProject).getFileIndex();
    comboBox.setRenderer(SimpleListCellRenderer.create(
        (label, value, index) -> {
          ItemWrapper itemWrapper = value;
          label.setText(itemWrapper.getPresentablePath());
          // Can be null on the first paint while the icon is still being computed, so the label
          // then has no icon.
          final Icon icon = itemWrapper.getIcon(fileIndex);
          if (icon != null) {
            label.setIcon(icon);
          }
        }
    ));
    addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The dialog opens at the base directory; cancelling returns null and leaves the list
        // unchanged.
        VirtualFile file = FileChooser.chooseFile(descriptor, myProject, getBaseDirectory());
        if (file != null) {
          chooseFile(file);
        }
      }
    });
    comboBox.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        // F2 switches the combo box into path editing mode
        if (e.getKeyCode() == KeyEvent.VK_F2) {
          comboBox.setEditable(true);
        }
      }
    });
  }

  @NotNull
  public VirtualFile getBaseDirectory() {
    return myBaseDir;
  }

  public void setDirectoriesFilter(@NotNull Condition<VirtualFile> filter) {
    myDirectoriesFilter = filter;
  }

  public void setDirectoryProvider(@NotNull PhpDirectoryProvider directoryProvider) {
    myDirectoryProvider = directoryProvider;
  }

  public String getSelectedPath() {
    // Expects the selection to be an `ItemWrapper`; the result uses forward slashes.
    Object item = getComboBox().getSelectedItem();
    return ((ItemWrapper)item).getFullIndependentPath();
  }

  @Nullable
  public VirtualFile getExistingParent() {
    // Nearest ancestor of the selected path that exists on disk, or null if none was found.
    Object item = getComboBox().getSelectedItem();
    return ((ItemWrapper)item).getExistingParent();
  }

  public String getRelativePath() {
    // Part of the selected path below its existing ancestor, i.e. the folders that would still
    // have to be created.
    Object item = getComboBox().getSelectedItem();
    return ((ItemWrapper)item).getRelativePath();
  }

  @NotNull
  public List<String> suggestDirectories(@NotNull String namespace, @NotNull VirtualFile directory) {
    // Passes the namespace given to `init`, so `init` must have run.
    return myDirectoryProvider.suggestDirectories(myProject, namespace, directory, myBaseNamespace);
  }

  @ApiStatus.Internal
  public void updateDirectories(@NotNull String namespace) {
    VirtualFile baseDirectory = getBaseDirectory();
    updateDirectoriesInternal(namespace, baseDirectory);
  }

  /**
   * Synchronous form: it runs on the caller's thread. An empty suggestion list leaves the combo
   * untouched.
   */
  public void updateDirectories(@NotNull String namespace, @NotNull VirtualFile virtualFile) {
    List<String> directories = suggestDirectories(namespace, virtualFile);
    updateDirectoriesIfNotEmpty(directories);
  }

  private void updateDirectoriesInternal(@NotNull String namespace, @NotNull VirtualFile directory) {
    // The suggestion is computed in a non-blocking read action and applied on the UI thread.
    // `coalesceBy(this)` lets a newer request replace an unfinished one. `expireWhen` drops the
    // result once this combo or the project is disposed.
    ReadAction.nonBlocking(() -> {
          return suggestDirectories(namespace, directory);
        })
        .finishOnUiThread(ModalityState.current(), (it) -> updateDirectoriesIfNotEmpty(it))
        .coalesceBy(this)
        .expireWhen(() -> isDisposed || myProject.isDisposed())
        .submit(AppExecutorUtil.getAppExecutorService())
        ;
  }

  private void updateDirectoriesIfNotEmpty(@NotNull List<String> directories) {
    if (!directories.isEmpty()) {
      updateDirectories(directories);
    }
  }

  /**
   * Appends a new entry even when the same path is already listed, then selects it.
   */
  protected void chooseFile(@NotNull VirtualFile file) {
    String path = file.getPresentableUrl();
    final JComboBox comboBox = getComboBox();
    ItemWrapper item = addDirectory(comboBox, path, file);
    comboBox.setSelectedItem(item);
  }

  /**
   * Needs a non-empty collection, since the first `next()` is unguarded; the only caller checks
   * this. The first suggestion whose existing parent passes the filter becomes the selected main
   * entry, and earlier rejected ones are dropped. Example: for [a, b, c] with a rejected and b
   * accepted, the list becomes initial, b (selected), then c if it passes.
   */
  private void updateDirectories(@NotNull Collection<String> directories) {
    JComboBox box = getComboBox();
    box.removeAllItems();
    Iterator<String> iterator = directories.iterator();
    String mainDirectory = iterator.next();
    VirtualFile mainParent = findExistingParent(mainDirectory);
    while (iterator.hasNext() && !myDirectoriesFilter.value(mainParent)) {
      mainDirectory = iterator.next();
      mainParent = findExistingParent(mainDirectory);
    }
    // Reached when every suggestion was rejected, so only the initial entry remains and nothing
    // new is selected.
    if (!iterator.hasNext() && !myDirectoriesFilter.value(mainParent)) {
      box.addItem(myInitialItem);
    } else {
      // When the main suggestion equals the initial path, its fresh entry stands in for the
      // initial one, avoiding two rows with one path.
      if (!StringUtil.equals(mainDirectory, myInitialItem.getFullPresentablePath())) {
        box.addItem(myInitialItem);
      }
      box.setSelectedItem(addDirectory(box, mainDirectory, mainParent));
      while (iterator.hasNext()) {
        String directory = iterator.next();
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
    if (StringUtil.isEmpty(path)) {
      return null;
    }
    VirtualFile directory = LocalFileSystem.getInstance().findFileByPath(path);
    return directory == null ? findExistingParent(PathUtil.getParentPath(path)) :  directory;
  }

  private ItemWrapper addDirectory(@NotNull JComboBox comboBox, @NotNull String directory, @Nullable VirtualFile baseDirectory) {
    // Always appends, with no check for an existing entry with the same path.
    ItemWrapper item = new ItemWrapper(directory, myProjectBasePath, baseDirectory);
    comboBox.addItem(item);
    return item;
  }

  public void selectDirectory(@NotNull String path) {
    // Selects the first entry whose path equals the given path or lies under it. Example: "/p/src"
    // selects "/p/src/Foo" if that row comes first. Nothing changes if no entry matches.
    ItemWrapper directory = getDirectory(path);
    if (directory != null) {
      getComboBox().setSelectedItem(directory);
    }
  }

  @Nullable
  private ItemWrapper getDirectory(@NotNull String path) {
    JComboBox<?> comboBox = getComboBox();
    for (int i = 0; i < comboBox.getItemCount(); i++) {
      ItemWrapper directory = ObjectUtils.tryCast(comboBox.getItemAt(i), ItemWrapper.class);
      if (directory != null && VfsUtilCore.isEqualOrAncestor(path, directory.getFullIndependentPath())) {
        return directory;
      }
    }
    return null;
  }

  @Override
  public void dispose() {
    isDisposed = true;
    super.dispose();
  }

  public static class ItemWrapper {
    /**
     * Stands in for the project parent path at the start of shortened labels.
     */
    private static final String PATH_PREFIX = "...";

    private final String myProjectBasePath;
    private String myFullPath;
    private VirtualFile myExistingParent;
    private Icon myIcon;
    private String myCachedPathPresentation;

    public ItemWrapper(@NotNull String path, @NotNull String projectPath, @Nullable VirtualFile existingParent) {
      myFullPath = path;
      myProjectBasePath = projectPath;
      myExistingParent = existingParent;
      myCachedPathPresentation = null;
    }

    /**
     * Clears the cached label and icon so both are recomputed for the new path.
     */
    public void updatePath(@NotNull String path, @Nullable VirtualFile baseDirectory) {
      myFullPath = path;
      myExistingParent = baseDirectory;
      myCachedPathPresentation = null;
      myIcon = null;
    }

    public VirtualFile getExistingParent() {
      return myExistingParent;
    }

    @NlsSafe
    public String getRelativePath() {
      if (myExistingParent == null) {
        return myFullPath;
      }
      String relativeDirPath = FileUtil.getRelativePath(myExistingParent.getPath(), getFullIndependentPath(), '/');
      return StringUtil.equals(relativeDirPath, ".") ? "" : relativeDirPath;
    }

    @NlsSafe
    public String getPresentablePath() {
      if (myCachedPathPresentation == null) {
        // For example, with base "/home/u" and path "/home/u/proj/src", the display is
        // ".../proj/src". The base path itself, a path beside it such as "/home/user", and any path
        // under an empty base are shown in full.
        if (myFullPath != null && !myProjectBasePath.isEmpty() && FileUtil.isAncestor(myProjectBasePath, myFullPath, true)) {
          myCachedPathPresentation = PATH_PREFIX + myFullPath.substring(myProjectBasePath.length());
        }
        else {
          myCachedPathPresentation = StringUtil.notNullize(myFullPath);
        }
      }
      return myCachedPathPresentation;
    }

    @NlsSafe
    public String getFullPresentablePath() {
      return myFullPath;
    }

    @NlsSafe
    public String getFullIndependentPath() {
      return FileUtil.toSystemIndependentName(myFullPath);
    }

    // The icon is computed in the background; until it is ready, null is returned
    public Icon getIcon(FileIndex fileIndex) {
      // While no icon is stored, each call submits a pooled task; the stored result shows up on
      // the next repaint.
      if (myIcon == null) {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
          myIcon = ReadAction.nonBlocking(() -> {
            // Test source roots are checked before plain source roots; a missing parent or a plain
            // directory falls back to the folder icon.
            if (myExistingParent != null) {
              if (fileIndex.isInTestSourceContent(myExistingParent))  {
                return PlatformIcons.MODULES_TEST_SOURCE_FOLDER;
              }
              if (fileIndex.isInSourceContent(myExistingParent))  {
                return PlatformIcons.MODULES_SOURCE_FOLDERS_ICON;
              }
            }
            return PlatformIcons.FOLDER_ICON;
          }).executeSynchronously();
        });
      }
      return myIcon;
    }
  }
}
