/*
 * Editable combo box whose list is always rebuilt in the same order: the initial namespace, then
 * the last text the user typed, then directory-based suggestions. The constructor runs
 * setInitialNamespace once. That installs a renderer that shows an empty string as the
 * global-namespace label, a PHP editor with namespace completion, and a popup listener that
 * captures newly typed text just before the list opens. Callers can replace the initial item and
 * the suggestions through updateItems(String, List). getSelectedNamespace reads the editor text
 * rather than the selected list item.
 */
package com.jetbrains.php.roots.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.EditorComboBoxEditor;
import com.intellij.ui.EditorTextField;
import com.intellij.ui.ListCellRendererWrapper;
import com.intellij.ui.StringComboboxEditor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.completion.PhpCompletionUtil;
import com.jetbrains.php.lang.PhpFileType;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Editable combo box for choosing a namespace, with namespace completion.
 */
public class PhpNamespaceComboBox extends ComboBox {
  @SuppressWarnings("SpellCheckingInspection") 
  private static final String GLOBAL = "<global namespace>";

  private Project myProject;
  private String myInitialNamespaceItem;
  /**
   * Typed text that differs from the initial item. It stays null until the popup first opens with
   * such text, and afterwards it is listed second.
   */
  private String myEditedNamespace = null;

  /**
   * Suggestions appended after the initial and edited entries. updateItems(String, List) replaces
   * them as a whole.
   */
  private ArrayList<String> mySuggestionsByDirectory = ContainerUtil.newArrayList();

  private PopupMenuListener myTargetNamespaceListener = null;

  public PhpNamespaceComboBox(@NotNull Project project, @NotNull String initNamespace, @NotNull Disposable disposable) {
    super();
    myProject = project;
    setInitialNamespace(initNamespace, disposable);
  }

  /**
   * Clears the list and refills it in order: initial item, edited text if any, then suggestions.
   * Entries are not deduplicated, so a suggestion equal to the initial item is listed twice.
   */
  public void updateItems() {
    removeAllItems();
    addItem(myInitialNamespaceItem);
    if (myEditedNamespace != null) {
      addItem(myEditedNamespace);
    }
    if (mySuggestionsByDirectory != null) {
      for (String s : mySuggestionsByDirectory) {
        addItem(s);
      }
    }
  }

  /**
   * Old suggestions are cleared before copying, so a null newItems leaves only the initial and
   * edited entries.
   */
  public void updateItems(@NotNull String selectedItem, @Nullable List<String> newItems) {
    mySuggestionsByDirectory.clear();
    myInitialNamespaceItem = selectedItem;
    if (newItems != null) {
      mySuggestionsByDirectory.addAll(newItems);
    }
    updateItems();
  }

  private void setInitialNamespace(@NotNull String initialNamespace, @NotNull final Disposable disposable) {
    setRenderer(new ListCellRendererWrapper() {
      @Override
      public void customize(JList list, Object o, int i, boolean b, boolean b2) {
        // Only empty strings are relabelled. Every other value keeps the wrapper's default
        // rendering.
        if (o instanceof String && StringUtil.isEmpty((String)o)) {
          setText(GLOBAL);
        }
      }
    });

    myInitialNamespaceItem = initialNamespace;
    final EditorComboBoxEditor comboEditor = new StringComboboxEditor(myProject, PhpFileType.INSTANCE, this);
    comboEditor.setItem(myInitialNamespaceItem);
    myTargetNamespaceListener = new PopupMenuListener() {
      @Override
      public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        String newItem = (String)comboEditor.getItem();
        // Checking both stored values keeps a reopened popup with unchanged text from rebuilding
        // the list. For example, with initial "App" and typed "App\Models", the typed text is
        // stored, listed second and selected.
        if (!StringUtil.equals(myInitialNamespaceItem, newItem) && !StringUtil.equals(myEditedNamespace, newItem)) {
          myEditedNamespace = newItem;
          updateItems();
          setSelectedItem(myEditedNamespace);
        }
      }

      @Override
      public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
      }

      @Override
      public void popupMenuCanceled(PopupMenuEvent e) {
      }
    };
    addPopupMenuListener(myTargetNamespaceListener);
    // Completion is seeded with the initial namespace and lives as long as the given disposable.
    PhpCompletionUtil.installNamespaceCompletion(comboEditor.getEditorComponent(), initialNamespace, disposable);
    setEditor(comboEditor);
    // The editor is set before the list is filled, so selecting the initial item writes it into
    // the completion-enabled editor.
    updateItems();
    setSelectedItem(myInitialNamespaceItem);
  }

  public EditorTextField getEditorTextField() {
    return (EditorTextField)getEditor().getEditorComponent();
  }

  public String getSelectedNamespace() {
    // Because this reads the editor text, it also returns typed text that the popup listener has
    // not captured yet.
    return getEditorTextField().getText();
  }

  public void removeDocumentListeners() {
    // Does nothing if the listener was never created. Only the popup listener is removed.
    if (myTargetNamespaceListener != null) {
      removePopupMenuListener(myTargetNamespaceListener);
    }
  }


}
