/*
 * Builds the editor highlighter for PHP files out of two layers. The base layer colors tokens with
 * PhpFileSyntaxHighlighter, and every range the base lexer marks as PhpTokenTypes.HTML is lexed
 * and colored again by a second highlighter. That second highlighter is picked from the file's
 * template data language. It falls back to plain text when the project or file is null, or when
 * that language has no associated file type.
 */
package com.jetbrains.php.lang.highlighter;

import com.intellij.lexer.Lexer;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.ex.util.LayerDescriptor;
import com.intellij.openapi.editor.ex.util.LayeredLexerEditorHighlighter;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.StdFileTypes;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.PhpFileViewProvider;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("deprecation")
public class PhpHighlighter extends LayeredLexerEditorHighlighter {
  public PhpHighlighter(@Nullable final Project project, @Nullable VirtualFile virtualFile, @NotNull final EditorColorsScheme colors) {
    super(new PhpFileSyntaxHighlighter(), colors);

    // Resolved once per editor highlighter; both methods of the anonymous wrapper below forward to
    // this same instance.
    final SyntaxHighlighter highlighter = getHighlighter(project, virtualFile);
    // The wrapper exposes only the lexer and token highlights of the resolved highlighter to the
    // HTML layer.
    registerLayer(PhpTokenTypes.HTML, new LayerDescriptor(new SyntaxHighlighter() {
      @Override
      @NotNull
      public Lexer getHighlightingLexer() {
        return highlighter.getHighlightingLexer();
      }

      @Override
      @NotNull
      public TextAttributesKey[] getTokenHighlights(IElementType tokenType) {
        return highlighter.getTokenHighlights(tokenType);
      }
    }, ""));
  }

  @NotNull
  private static SyntaxHighlighter getHighlighter(Project project, VirtualFile virtualFile) {
    FileType htmlDataFileType = null;
    // The template data language lookup needs both a project and a file, so either one being null
    // skips it.
    if (project != null && virtualFile != null) {
      htmlDataFileType = PhpFileViewProvider.getTemplateDataLanguage(virtualFile, project).getAssociatedFileType();
    }

    // Covers both the skipped lookup and a language whose associated file type is null.
    if (htmlDataFileType == null) {
      htmlDataFileType = StdFileTypes.PLAIN_TEXT;
    }

    SyntaxHighlighter highlighter = SyntaxHighlighter.PROVIDER.create(htmlDataFileType, project, virtualFile);
    assert highlighter != null;
    return highlighter;
  }
}
