/*
 * Supplies editor highlighting for Smarty config files by reusing the Smarty template highlighter
 * with the config lexer swapped in.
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

  public SmartyConfigHighlighter(@Nullable final Project project, @Nullable final VirtualFile virtualFile,
                                 @NotNull final EditorColorsScheme colors) {
    // The anonymous subclass keeps the rest of SmartyHighlighter.SmartyFileHighlighter and
    // replaces only its lexer. LexerEditorHighlighter then colors each token using the given
    // scheme.
    super(new SmartyHighlighter.SmartyFileHighlighter(project) {
      @NotNull
      public Lexer getHighlightingLexer() {
        return new LayeredLexer(new SmartyConfigLexer());
      }
    }, colors);
  }
}
