// Stand-in for the IDE platform's editor Document: the text of an open file.
package com.intellij.openapi.editor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.util.TextRange;

public interface Document {
  void insertString(int offset, CharSequence s);

  String getText();

  default CharSequence getCharsSequence() {
    return getText();
  }

  default CharSequence getImmutableCharSequence() {
    return getText();
  }

  default String getText(TextRange range) {
    return getText().substring(range.getStartOffset(), range.getEndOffset());
  }

  default void replaceString(int startOffset, int endOffset, CharSequence s) {
    throw new UnsupportedOperationException("read-only document");
  }

  default void deleteString(int startOffset, int endOffset) {
    replaceString(startOffset, endOffset, "");
  }

  /** Documents that can change tell their listeners (see EditorFactory.createDocument); fixed texts have none to tell. */
  default void addDocumentListener(DocumentListener listener) {
  }

  /** The listener stays for the document's life (the stand-in does not follow the parent's disposal). */
  default void addDocumentListener(DocumentListener listener, Disposable parentDisposable) {
    addDocumentListener(listener);
  }

  default void removeDocumentListener(DocumentListener listener) {
  }

  default boolean isWritable() {
    return true;
  }

  default int getTextLength() {
    return getText().length();
  }

  /** Lines are separated by '\n'; an empty text has one line. */
  default int getLineCount() {
    return getLineNumber(getTextLength()) + 1;
  }

  default int getLineNumber(int offset) {
    CharSequence text = getCharsSequence();
    int line = 0;
    for (int i = 0; i < offset && i < text.length(); i++) {
      if (text.charAt(i) == '\n') line++;
    }
    return line;
  }

  default int getLineStartOffset(int line) {
    CharSequence text = getCharsSequence();
    int offset = 0;
    for (int l = 0; l < line; l++) {
      while (offset < text.length() && text.charAt(offset) != '\n') offset++;
      if (offset < text.length()) offset++;
    }
    return offset;
  }

  default int getLineEndOffset(int line) {
    CharSequence text = getCharsSequence();
    int offset = getLineStartOffset(line);
    while (offset < text.length() && text.charAt(offset) != '\n') offset++;
    return offset;
  }

  default void setText(CharSequence text) {
    replaceString(0, getTextLength(), text);
  }

  /** A range of this text that follows later edits as the IDE's does: an edit before it shifts it, one inside it stretches it
   * (text typed at its start or end stays out unless it is greedy there); an edit across a bound leaves it where it was. */
  default RangeMarker createRangeMarker(int startOffset, int endOffset) {
    class Marker implements RangeMarker, DocumentListener {
      int myStart = startOffset, myEnd = endOffset;
      boolean myGreedyToLeft, myGreedyToRight;

      @Override
      public int getStartOffset() {
        return myStart;
      }

      @Override
      public int getEndOffset() {
        return myEnd;
      }

      @Override
      public void setGreedyToLeft(boolean greedy) {
        myGreedyToLeft = greedy;
      }

      @Override
      public void setGreedyToRight(boolean greedy) {
        myGreedyToRight = greedy;
      }

      @Override
      public void dispose() {
        removeDocumentListener(this);
      }

      @Override
      public void documentChanged(DocumentEvent event) {
        int offset = event.getOffset(), changeEnd = offset + event.getOldLength(), delta = event.getNewLength() - event.getOldLength();
        boolean insertion = event.getOldLength() == 0;
        if (changeEnd < myStart || changeEnd == myStart && !(insertion && myGreedyToLeft && offset == myStart)
                                   && !(insertion && myStart == myEnd && myGreedyToRight)) {
          myStart += delta;
          myEnd += delta;
        }
        else if (offset > myEnd || offset == myEnd && !(insertion && myGreedyToRight)) {
          return;
        }
        else if (offset >= myStart && changeEnd <= myEnd) {
          myEnd += delta;
        }
      }
    }
    Marker marker = new Marker();
    addDocumentListener(marker);
    return marker;
  }

  default RangeMarker createRangeMarker(com.intellij.openapi.util.TextRange range) {
    return createRangeMarker(range.getStartOffset(), range.getEndOffset());
  }

  default RangeMarker createRangeMarker(int startOffset, int endOffset, boolean surviveOnExternalChange) {
    return createRangeMarker(startOffset, endOffset);
  }
}
