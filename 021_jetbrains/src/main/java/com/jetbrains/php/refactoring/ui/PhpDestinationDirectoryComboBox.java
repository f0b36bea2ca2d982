/*
 * Combo box with a browse button for choosing a destination directory, whose items wrap full paths
 * and show them shortened against the project's parent directory. setInitialDirectory must run
 * first. It adds the initial item and installs an editor that turns typed text into items through
 * updateItem. It also installs the list renderer, the folder browser, and an F2 key that makes the
 * box editable until its editor loses focus. updateDirectories later rebuilds the list around that
 * initial item, and getSelectedPath reads the chosen item back with forward slashes.
 */
package com.jetbrains.php.refactoring.ui;

import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.fileChooser.FileChooserFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBoxWithWidePopup;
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
  /**
   * Presentable path of the directory above the project base directory, or an empty string when
   * there is no base directory or it has no parent; with the empty string every non-empty path
   * starts with it, so items show as the full path behind the "..." prefix.
   */
  private final String myProjectBasePath;
  /**
   * Item for the directory passed to setInitialDirectory; it stays null until then, and methods
   * that compare against it check for null first.
   */
  private ItemWrapper myInitialItem;

  public PhpDestinationDirectoryComboBox(@NotNull Project project) {
    super(new ComboBoxWithWidePopup());

    final VirtualFile baseProjectDir = project.getBaseDir();
    final VirtualFile projectParentDir = baseProjectDir == null ? null : baseProjectDir.getParent();
    myProjectBasePath = projectParentDir == null ? "" : projectParentDir.getPresentableUrl();
    myProject = project;
  }

  public void setInitialDirectory(@NotNull final PsiDirectory initialDirectory) {
    final String initialDirectoryPath = getPath(initialDirectory);
    myInitialItem = initialDirectoryPath == null ? null : addDirectory(initialDirectoryPath);

    final JComboBox comboBox = getComboBox();
    final FileChooserDescriptor descriptor = FileChooserDescriptorFactory.createSingleFolderDescriptor();

    // The editor keeps its own current item so that typed text can be mapped back onto an
    // ItemWrapper rather than left as a plain string.
    final ComboBoxEditor comboBoxEditor = new BasicComboBoxEditor() {
      @Nullable
      private ItemWrapper mySelectedItem;

      @Override
      public void setItem(Object anObject) {
        if (anObject instanceof ItemWrapper) {
          mySelectedItem = (ItemWrapper)anObject;
          // Shows the full path while editing, whereas the list renderer shows the shortened one.
          editor.setText(mySelectedItem.getFullPresentablePath());
        }
      }

      @Override
      public Object getItem() {
        // Reading the item commits the typed text: updateItem returns the initial item, a new item
        // or the same item with its path changed, and that result is also made the combo box
        // selection.
        mySelectedItem = updateItem(mySelectedItem, editor.getText());
        comboBox.setSelectedItem(mySelectedItem);
        return mySelectedItem;
      }

      @Override
      protected JTextField createEditorComponent() {
        final JTextField editorComponent = super.createEditorComponent();
        FileChooserFactory.getInstance().installFileCompletion(editorComponent, descriptor, false, myProject);
        return editorComponent;
      }
    };

    // Editing is only possible after F2 is pressed; leaving the text field switches the combo box
    // back to non-editable.
    comboBoxEditor.getEditorComponent().addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent e) {
        comboBox.setEditable(false);
      }
    });

    comboBox.setEditor(comboBoxEditor);
    comboBox.setRenderer(new ListCellRendererWrapper<ItemWrapper>() {
      @Override
      public void customize(JList list, ItemWrapper value, int index, boolean selected, boolean hasFocus) {
        setText(value.getPresentablePath());
      }
    });

    addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The folder chooser opens at the initial directory; a cancelled choice returns null and
        // leaves the list unchanged, otherwise the chosen folder is appended as a new item and
        // selected.
        final VirtualFile file = FileChooser.chooseFile(descriptor, initialDirectory.getProject(), initialDirectory.getVirtualFile());
        if (file != null) {
          final String path = file.getPresentableUrl();
          final JComboBox comboBox = getComboBox();
          final ItemWrapper directoryItem = addDirectory(comboBox, path);
          comboBox.setSelectedItem(directoryItem);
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

  /**
   * Trailing separators are cut, so "/p/src/" matches an initial item of "/p/src". This method
   * never changes the initial item's path: typing its path returns it, editing away from it adds a
   * new item, and any other item has its path changed in place, which also clears its cached short
   * form.
   */
  public ItemWrapper updateItem(@NotNull ItemWrapper item, @NotNull String value) {
    String newPath = StringUtil.trimEnd(value, File.separator);

    if (myInitialItem != null && equalsToInitialPath(newPath)) {
      return myInitialItem;
    }
    else if (item == myInitialItem) {
      return addDirectory(newPath);
    }
    else {
      item.updatePath(newPath);
      return item;
    }
  }

  public String getSelectedPath() {
    final Object selectedItem = getComboBox().getSelectedItem();
    // Assumes the selection is an ItemWrapper; with a backslash separator a full path such as
    // C:\p\src comes back as C:/p/src.
    return ((ItemWrapper)selectedItem).getFullPath();
  }

  @Nullable
  private static String getPath(@Nullable PsiDirectory directory) {
    return directory == null ? null : directory.getVirtualFile().getPresentableUrl();
  }

  private ItemWrapper addDirectory(@NotNull String directoryPath) {
    return addDirectory(getComboBox(), directoryPath);
  }

  private ItemWrapper addDirectory(@NotNull JComboBox comboBox, @NotNull String directoryPath) {
    ItemWrapper item = new ItemWrapper(directoryPath, myProjectBasePath);
    comboBox.addItem(item);
    return item;
  }

  /**
   * Rebuilds the list in a fixed order: the initial item first unless its path equals the main
   * path, then the main path, which becomes selected, then each extra directory except one equal
   * to the initial path. Only the initial path is filtered out, and a null set adds nothing more.
   */
  public void updateDirectories(@NotNull String mainDirectoryPath, @Nullable Set<String> directories) {
    final JComboBox comboBox = getComboBox();
    comboBox.removeAllItems();

    if (myInitialItem != null && !equalsToInitialPath(mainDirectoryPath)) {
      comboBox.addItem(myInitialItem);
    }

    final ItemWrapper mainDirectoryItem = addDirectory(comboBox, mainDirectoryPath);
    comboBox.setSelectedItem(mainDirectoryItem);

    if (directories != null) {
      for (String directory : directories) {
        if (myInitialItem == null || !equalsToInitialPath(directory)) {
          addDirectory(comboBox, directory);
        }
      }
    }
  }

  private boolean equalsToInitialPath(@Nullable String path) {
    // Compares against the initial item's full path as stored, so callers must ensure
    // myInitialItem is not null.
    return StringUtil.equals(path, myInitialItem.getFullPresentablePath());
  }

  public static class ItemWrapper {
    private static final String PATH_PREFIX = "...";

    private final String myProjectBasePath;
    private String myFullPath;
    /**
     * Cached short form built by getPresentablePath; null means it must be rebuilt on the next
     * call.
     */
    private String myRelativeToProjectPath;

    public ItemWrapper(String fullPath, String projectPath) {
      myFullPath = fullPath;
      myProjectBasePath = projectPath;
      myRelativeToProjectPath = null;
    }

    public void updatePath(@NotNull String newPath) {
      myFullPath = newPath;
      myRelativeToProjectPath = null;
    }

    public String getPresentablePath() {
      if (myRelativeToProjectPath == null) {
        // With base /home/u and full path /home/u/proj/src this yields .../proj/src; a path equal
        // to the base or outside it is shown unchanged, and a null path as an empty string.
        if (myFullPath != null && myFullPath.startsWith(myProjectBasePath) && !StringUtil.equals(myFullPath, myProjectBasePath)) {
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

    public String getFullPath() {
      return myFullPath.replace(File.separatorChar, '/');
    }
  }
}
