/*
 * Colors Smarty config files by reusing the Smarty file highlighter's token coloring while
 * supplying a config-file lexer in place of its own.
 */
package com.jetbrains.smarty;

import com.intellij.lexer.LayeredLexer;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.ex.util.LexerEditorHighlighter;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SmartyConfigHighlighter extends LexerEditorHighlighter {

  public SmartyConfigHighlighter(@Nullable Project project, @Nullable VirtualFile virtualFile, @NotNull EditorColorsScheme colors) {
    super(new SmartyHighlighter.SmartyFileHighlighter(project) {
      @NotNull
      public Lexer getHighlightingLexer() {
        // No layers are registered on the LayeredLexer, so tokens come through as
        // SmartyConfigLexer produces them.
        return new LayeredLexer(new SmartyConfigLexer());
      }
    }, colors);
  }
}
