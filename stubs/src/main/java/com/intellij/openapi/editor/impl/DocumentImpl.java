// Stand-in for the IDE platform's DocumentImpl: an in-memory document of a text.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.event.DocumentListener;

/**
 * Every call is handed on to a document from EditorFactory.createDocument, whereas the platform's
 * DocumentImpl holds the text itself.
 */
public class DocumentImpl implements Document {
  private final Document myDelegate;

  public DocumentImpl(CharSequence text) {
    myDelegate = EditorFactory.getInstance().createDocument(text);
  }

  @Override
  public void insertString(int offset, CharSequence s) {
    myDelegate.insertString(offset, s);
  }

  @Override
  public String getText() {
    return myDelegate.getText();
  }

  @Override
  public void replaceString(int startOffset, int endOffset, CharSequence s) {
    myDelegate.replaceString(startOffset, endOffset, s);
  }

  @Override
  public void addDocumentListener(DocumentListener listener) {
    myDelegate.addDocumentListener(listener);
  }

  @Override
  public void removeDocumentListener(DocumentListener listener) {
    myDelegate.removeDocumentListener(listener);
  }
}
