// Stand-in for the IDE platform's EditorHighlighter: colours the text of a document in the editor (nothing is drawn here).
package com.intellij.openapi.editor.highlighter;

public interface EditorHighlighter {
  /** Walks the highlighted tokens from the one at the offset; no text is highlighted here, so it is at its end at once. */
  default HighlighterIterator createIterator(int startOffset) {
    return new HighlighterIterator() {
      @Override
      public com.intellij.psi.tree.IElementType getTokenType() {
        return null;
      }

      @Override
      public int getStart() {
        return startOffset;
      }

      @Override
      public int getEnd() {
        return startOffset;
      }

      @Override
      public void advance() {
      }

      @Override
      public void retreat() {
      }

      @Override
      public boolean atEnd() {
        return true;
      }

      @Override
      public com.intellij.openapi.editor.Document getDocument() {
        return null;
      }
    };
  }

  /** Takes the text to colour; nothing is coloured here. */
  default void setText(CharSequence text) {
  }
}
