/*
 * Provides a destination-directory chooser whose list shows shortened paths while its edit field
 * holds full ones. The constructor only records the project and base path; setInitialDirectory
 * must then be called to add the initial item and install the editor, renderer, browse action and
 * F2 handling. updateItem reconciles typed text into an item, and updateDirectories rebuilds the
 * list around a main directory while keeping the initial one. getSelectedPath returns the chosen
 * path with forward slashes.
 */
package com.jetbrains.php.refactoring.ui;

import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.fileChooser.FileChooserFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBoxWithWidePopup;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.ui.ComboboxWithBrowseButton;
import com.intellij.ui.ListCellRendererWrapper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Set;

import javax.swing.ComboBoxEditor;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicComboBoxEditor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDestinationDirectoryComboBox extends ComboboxWithBrowseButton {
  private final Project myProject;
  private final String myProjectBasePath;
  private ItemWrapper myInitialItem;

  /**
   * Holds one full directory path and lazily caches the shorter form shown in the list; updatePath
   * clears that cache.
   */
  public static class ItemWrapper {
    private static final String PATH_PREFIX = "...";
    private final String myProjectBasePath;
    private String myFullPath;
    private String myRelativeToProjectPath;

    public ItemWrapper(String path, String projectPath) {
      myFullPath = path;
      myProjectBasePath = projectPath;
      myRelativeToProjectPath = null;
    }

    public void updatePath(@NotNull String path) {
      myFullPath = path;
      myRelativeToProjectPath = null;
    }

    public String getPresentablePath() {
      if (myRelativeToProjectPath == null) {
        // Example: with base /home/u/work, the path /home/u/work/proj/src is shown as
        // .../proj/src. Paths outside the base, or any path when the base is empty, are shown in
        // full, and a null path is shown as an empty string.
        if (myFullPath != null && !myProjectBasePath.isEmpty() && myFullPath.startsWith(myProjectBasePath + File.separator) && !StringUtil.equals(myFullPath, myProjectBasePath)) {
          myRelativeToProjectPath = PATH_PREFIX + myFullPath.substring(myProjectBasePath.length());
        }
        else {
          myRelativeToProjectPath = StringUtil.notNullize(myFullPath);
        }
      }
      return myRelativeToProjectPath;
    }

    public String getFullPresentablePath() {
      return myFullPath;
    }

    public String getFullIndependentPath() {
      return FileUtil.toSystemIndependentName(myFullPath);
    }
  }

  public void setInitialDirectory(@NotNull final PsiDirectory initial) {
    final String path = getPath(initial);
    myInitialItem = path == null ? null : addDirectory(path);
    final JComboBox comboBox = getComboBox();

    final FileChooserDescriptor descriptor = FileChooserDescriptorFactory.createSingleFolderDescriptor();

    // The edit field shows the full path. Reading it back turns the text into an item through
    // updateItem and selects that item, so a typed path takes effect when the combo box reads its
    // editor.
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
        mySelectedItem = updateItem(mySelectedItem, editor.getText());
        comboBox.setSelectedItem(mySelectedItem);
        return mySelectedItem;
      }

      @Override
      protected JTextField createEditorComponent() {
        final JTextField field = super.createEditorComponent();
        final FileChooserFactory fileChooserFactory = FileChooserFactory.getInstance();
        fileChooserFactory.installFileCompletion(field, descriptor, false, myProject);
        return field;
      }
    };

    // F2 below turns editing on and losing focus turns it off, so the box otherwise acts as a
    // plain selector.
    editor.getEditorComponent().addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent e) {
        comboBox.setEditable(false);
      }
    });
    comboBox.setEditor(editor);
    comboBox.setRenderer(new ListCellRendererWrapper<ItemWrapper>() {
      @Override
      public void customize(JList list, ItemWrapper itemWrapper, int index, boolean selected, boolean hasFocus) {
        setText(itemWrapper.getPresentablePath());
      }
    });

    addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The chooser opens at the initial directory. A chosen folder is added as a new item and
        // selected, while cancelling changes nothing.
        final VirtualFile file = FileChooser.chooseFile(descriptor, initial.getProject(), initial.getVirtualFile());
        if (file != null) {
          String path = file.getPresentableUrl();
          JComboBox comboBox = getComboBox();
          ItemWrapper item = addDirectory(comboBox, path);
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
    // A trailing separator is dropped first, so typing /p/src/ when the initial path is /p/src
    // reuses the initial item.
    newPath  = StringUtil.trimEnd(newPath, File.separator);
    if (myInitialItem != null && equalsToInitialPath(newPath)) {
      return myInitialItem;
    }
    // The initial item is never renamed in place: editing it adds a new item, so the initial
    // choice stays in the list. Any other item just takes the new path.
    if (item == myInitialItem) {
      return addDirectory(newPath);
    }
    item.updatePath(newPath);
    return item;
  }

  public String getSelectedPath() {
    Object item = getComboBox().getSelectedItem();
    // The selected object is cast without a check, which relies on the box holding only
    // ItemWrapper objects.
    return ((ItemWrapper)item).getFullIndependentPath();
  }

  @Nullable
  private static String getPath(@Nullable PsiDirectory directory) {
    return directory == null? null : directory.getVirtualFile().getPresentableUrl();
  }

  public PhpDestinationDirectoryComboBox(@NotNull Project project) {
    super(new ComboBoxWithWidePopup());
    final VirtualFile baseDir = project.getBaseDir();
    final VirtualFile parent = baseDir == null ? null : baseDir.getParent();
    // The base used for shortening is the parent of the project folder, so the project's own
    // folder name stays visible after the prefix. Without a base directory it is empty and nothing
    // is shortened.
    myProjectBasePath = parent == null? "" : parent.getPresentableUrl();
    myProject = project;
  }

  private ItemWrapper addDirectory(@NotNull String directory) {
    return addDirectory(getComboBox(), directory);
  }

  private ItemWrapper addDirectory(@NotNull JComboBox comboBox, @NotNull String directory) {
    final ItemWrapper item = new ItemWrapper(directory, myProjectBasePath);
    comboBox.addItem(item);
    return item;
  }

  public void updateDirectories(@NotNull String mainDirectory, @Nullable Set<String> directories) {
    JComboBox box = getComboBox();
    box.removeAllItems();
    // The list is rebuilt in this order: the initial directory first unless it equals the main
    // one, then the main directory, which is selected, then the others in the set's iteration
    // order, skipping any equal to the initial path.
    if (myInitialItem != null && !equalsToInitialPath(mainDirectory)) {
      box.addItem(myInitialItem);
    }
    ItemWrapper mainItem = addDirectory(box, mainDirectory);
    box.setSelectedItem(mainItem);
    if (directories != null) {
      for (String directory : directories) {
        if (!equalsToInitialPath(directory)) {
          addDirectory(box, directory);
        }
      }
    }
  }

  private boolean equalsToInitialPath(@Nullable String path) {
    // This is an exact string match against the initial full path, and it is false when there is
    // no initial item.
    return myInitialItem != null && StringUtil.equals(path, myInitialItem.getFullPresentablePath());
  }
}
