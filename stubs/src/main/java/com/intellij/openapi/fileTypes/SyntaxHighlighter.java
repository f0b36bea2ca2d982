// Stand-in for the IDE platform's SyntaxHighlighter: the lexer that splits a text for colouring, and the keys for each token type.
package com.intellij.openapi.fileTypes;

import com.intellij.lexer.Lexer;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SyntaxHighlighter {
  /** Gives the highlighter of a file type, as the registered factories make it. */
  interface Provider {
    @Nullable
    SyntaxHighlighter create(@NotNull FileType fileType, @Nullable Project project, @Nullable VirtualFile file);
  }

  Provider PROVIDER = SyntaxHighlighterFactory::getSyntaxHighlighter;

  @NotNull
  Lexer getHighlightingLexer();

  TextAttributesKey @NotNull [] getTokenHighlights(IElementType tokenType);
}
