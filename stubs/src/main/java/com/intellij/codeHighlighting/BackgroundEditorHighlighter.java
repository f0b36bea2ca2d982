// Stand-in for the IDE platform's BackgroundEditorHighlighter: the highlighting passes an editor runs in the background.
package com.intellij.codeHighlighting;

public interface BackgroundEditorHighlighter {
}
