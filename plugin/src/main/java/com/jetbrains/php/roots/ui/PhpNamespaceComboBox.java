/*
 * Lets the user pick or type a PHP namespace, listing the initial namespace, then the last
 * namespace typed by hand, then suggestions derived from a directory. The editor is a PHP-typed
 * text field with namespace completion, and an empty namespace is rendered as "<global
 * namespace>". When the popup opens, text typed in the editor that is new becomes the edited entry
 * and is selected. getSelectedNamespace() reads the editor's text, not the list selection.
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

import javax.swing.ComboBoxEditor;
import javax.swing.JList;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpNamespaceComboBox extends ComboBox {
  private static final String GLOBAL = "<global namespace>";
  private final Project myProject;

  private String myInitialNamespaceItem;
  private String myEditedNamespace = null;
  private final ArrayList<String> mySuggestionsByDirectory = ContainerUtil.newArrayList();
  private PopupMenuListener myTargetNamespaceListener = null;

  public PhpNamespaceComboBox(@NotNull Project project, @NotNull String initNamespace, @NotNull Disposable disposable) {
    super();
    myProject = project;
    setInitialNamespace(initNamespace, disposable);
  }

  /**
   * Rebuilds the list in a fixed order: initial item, edited item if any, then suggestions; the
   * selection is left to the callers.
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
   * Replaces both the initial item and every suggestion but keeps the hand-edited namespace; a
   * null list just clears the suggestions.
   */
  public void updateItems(@NotNull String selectedItem, @Nullable List<String> newItems) {
    mySuggestionsByDirectory.clear();
    myInitialNamespaceItem = selectedItem;
    if(newItems != null) {
      mySuggestionsByDirectory.addAll(newItems);
    }
    updateItems();
  }

  private void setInitialNamespace(@NotNull String initialNamespace, @NotNull Disposable disposable) {
    setRenderer(new ListCellRendererWrapper() {
      @Override
      public void customize(JList list, Object value, int index, boolean selected, boolean hasFocus) {
        // Only the empty string, meaning the global namespace, gets replacement text; other values
        // are left as the wrapper renders them.
        if (value instanceof String && StringUtil.isEmpty((String)value)) {
          setText(GLOBAL);
        }
      }
    });

    myInitialNamespaceItem = initialNamespace;
    EditorComboBoxEditor comboEditor = new StringComboboxEditor(myProject, PhpFileType.INSTANCE, PhpNamespaceComboBox.this);
    comboEditor.setItem(myInitialNamespaceItem);

    // When the popup opens, a manually typed namespace is added to the list and selected
    myTargetNamespaceListener =  new PopupMenuListener() {
      @Override
      public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        // The text is compared with the initial and the previous edited value, so reopening the
        // popup without changes neither rebuilds the list nor moves the selection.
        String newItem = (String)comboEditor.getItem();
        if(!StringUtil.equals(myInitialNamespaceItem, newItem) &&
          !StringUtil.equals(myEditedNamespace, newItem)) {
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

    // Completion is bound to the given Disposable and uses the initial namespace passed in, not
    // any later value.
    PhpCompletionUtil.installNamespaceCompletion(comboEditor.getEditorComponent(), initialNamespace, disposable);
    setEditor(comboEditor);

    updateItems();
    setSelectedItem(myInitialNamespaceItem);
  }

  public EditorTextField getEditorTextField() {
    ComboBoxEditor editor = getEditor();
    return (EditorTextField)editor.getEditorComponent();
  }

  /**
   * Reflects unconfirmed typing as well, since it reads the text field directly.
   */
  public String getSelectedNamespace() {
    return getEditorTextField().getText();
  }

  /**
   * Only detaches the popup listener, after which typed namespaces are no longer added to the
   * list.
   */
  public void removeDocumentListeners() {
    if(myTargetNamespaceListener != null) {
      removePopupMenuListener(myTargetNamespaceListener);
    }
  }
}
