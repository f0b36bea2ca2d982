// Stand-in for the IDE platform's EditorHighlighter: colours the text of a document in the editor (nothing is drawn here).
package com.intellij.openapi.editor.highlighter;

public interface EditorHighlighter {
}
