// Stand-in for the IDE platform's EditorComboBox: an editable combo box whose text lives in a document, with a
// history of earlier entries.
package com.intellij.ui;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextComponentAccessor;

import javax.swing.JComboBox;

public class EditorComboBox extends JComboBox<String> implements TextAccessor {
  public static final TextComponentAccessor<EditorComboBox> COMPONENT_ACCESSOR = new TextComponentAccessor<>() {
    @Override
    public String getText(EditorComboBox component) {
      return component.getText();
    }

    @Override
    public void setText(EditorComboBox component, String text) {
      component.setText(text);
    }
  };

  private final Document myDocument;

  public EditorComboBox(String text, Project project, FileType fileType) {
    myDocument = EditorFactory.getInstance().createDocument(text);
    setEditable(true);
  }

  public Document getDocument() {
    return myDocument;
  }

  @Override
  public String getText() {
    return myDocument.getText();
  }

  @Override
  public void setText(String text) {
    myDocument.replaceString(0, myDocument.getTextLength(), text == null ? "" : text);
  }

  /** Replaces the list of earlier entries. */
  public void setHistory(String[] history) {
    removeAllItems();
    for (String item : history) addItem(item);
  }

  /** Puts an entry at the top of the list. */
  public void prependItem(String item) {
    insertItemAt(item, 0);
  }

  @Override
  public void setSelectedItem(Object item) {
    super.setSelectedItem(item);
    if (myDocument != null) setText(item == null ? "" : item.toString());
  }
}
