// Stand-in for the IDE platform's HighlighterFactory: makes the editor highlighter of a file from its type.
package com.intellij.ide.highlighter;

import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.ex.util.LexerEditorHighlighter;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.openapi.fileTypes.EditorHighlighterProvider;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeEditorHighlighterProviders;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.fileTypes.PlainTextFileType;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class HighlighterFactory {
  /** The scheme that stands for the editor's colours; nothing is drawn here. */
  private static final EditorColorsScheme DEFAULT_SCHEME = () -> "Default";

  private HighlighterFactory() {
  }

  @NotNull
  public static EditorHighlighter createHighlighter(@Nullable SyntaxHighlighter highlighter, @NotNull EditorColorsScheme scheme) {
    return new LexerEditorHighlighter(highlighter != null ? highlighter : SyntaxHighlighterFactory.getSyntaxHighlighter(
      PlainTextFileType.INSTANCE.getLanguage(), null, null), scheme);
  }

  /** The highlighter that a provider joined to the file's type makes, or else one over the type's syntax highlighter. */
  @NotNull
  public static EditorHighlighter createHighlighter(@Nullable Project project, @NotNull VirtualFile file) {
    FileType type = FileTypeRegistry.getInstance().getFileTypeByFile(file);
    for (EditorHighlighterProvider provider : FileTypeEditorHighlighterProviders.INSTANCE.forKey(type)) {
      EditorHighlighter highlighter = provider.getEditorHighlighter(project, type, file, DEFAULT_SCHEME);
      if (highlighter != null) return highlighter;
    }
    return createHighlighter(SyntaxHighlighterFactory.getSyntaxHighlighter(type, project, file), DEFAULT_SCHEME);
  }
}
