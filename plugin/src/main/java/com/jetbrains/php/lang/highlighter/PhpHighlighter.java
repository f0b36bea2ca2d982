/*
 * Builds the editor highlighter for PHP files. The base layer colours PHP tokens, and text in HTML
 * tokens is lexed again with the highlighter of the file's template data language. That language
 * comes from the project's template data mappings, else from the second-to-last file extension,
 * else HTML; without a project or file the layer uses the plain-text highlighter.
 */
package com.jetbrains.php.lang.highlighter;

import com.intellij.lang.Language;
import com.intellij.lang.html.HTMLLanguage;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.ex.util.LayerDescriptor;
import com.intellij.openapi.editor.ex.util.LayeredLexerEditorHighlighter;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.fileTypes.FileTypes;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.templateLanguages.TemplateDataLanguageMappings;
import com.intellij.psi.templateLanguages.TemplateLanguage;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpHighlighter extends LayeredLexerEditorHighlighter {
  public PhpHighlighter(@Nullable Project project, @Nullable VirtualFile file, @NotNull EditorColorsScheme scheme) {
    this(project, file, scheme, null);
  }

  /**
   * The lexer may be null and goes unchanged to the PHP syntax highlighter. The data-language
   * highlighter is resolved once here and reused each time the layer is lexed.
   */
  public PhpHighlighter(@Nullable Project project, @Nullable VirtualFile file, @NotNull EditorColorsScheme colors, @Nullable Lexer lexer) {
    super(new PhpFileSyntaxHighlighter(lexer, project), colors);

    final SyntaxHighlighter highlighter = getHighlighter(project, file);
    // Each HTML token's text is handed to this layer, whose lexer and token colours both come from
    // the resolved data-language highlighter.
    registerLayer(PhpTokenTypes.HTML, new LayerDescriptor(new SyntaxHighlighter() {
      @Override
      public @NotNull Lexer getHighlightingLexer() {
        return highlighter.getHighlightingLexer();
      }

      @Override
      public TextAttributesKey @NotNull [] getTokenHighlights(IElementType tokenType) {
        return highlighter.getTokenHighlights(tokenType);
      }
    }, ""));
  }

  @NotNull
  public static Language getTemplateDataLanguage(@NotNull VirtualFile file, @NotNull Project project) {
    // A per-file mapping set in the project wins over the extension guess.
    Language result = TemplateDataLanguageMappings.getInstance(project).getMapping(file);
    if (result == null) {
      result = getTemplateDataLanguageByExtension(file);
    }
    return result;
  }

  @NotNull
  private static Language getTemplateDataLanguageByExtension(VirtualFile file) {
    // The data language is taken from the second-to-last extension, e.g. "name.js.php"
    String name = file.getName();
    int secondPoint = name.lastIndexOf('.');
    // With no dot, or a dot before index 3 as in "a.php", there is no room for a second extension,
    // so HTML is used.
    if (secondPoint < 3) {
      return HTMLLanguage.INSTANCE;
    }
    // For "name.js.php" the last dot is at 7 and the previous one at 4, so firstPoint is 5 and the
    // extension is "js". With no earlier dot lastIndexOf gives -1 and firstPoint is 0.
    int firstPoint = name.lastIndexOf('.', secondPoint - 1) + 1;
    if (firstPoint < 1) {
      return HTMLLanguage.INSTANCE;
    }
    String extension = name.substring(firstPoint, secondPoint);
    final FileType fileType = FileTypeManager.getInstance().getFileTypeByExtension(extension);
    if (fileType instanceof LanguageFileType) {
      final Language language = ((LanguageFileType)fileType).getLanguage();
      // Only non-template languages whose class simple name is one of these four are accepted;
      // unknown extensions and any other type fall back to HTML.
      if (!(language instanceof TemplateLanguage)) {
        final String className = language.getClass().getSimpleName();
        if (className.equals("JSLanguageDialect") || className.equals("JavascriptLanguage") ||
            className.equals("CSSLanguage") || className.equals("XMLLanguage")) {
          return language;
        }
      }
    }
    return HTMLLanguage.INSTANCE;
  }

  @NotNull
  private static SyntaxHighlighter getHighlighter(Project project, VirtualFile file) {
    FileType dataFileType = null;
    if (project != null && file != null) {
      final Language dataLanguage = getTemplateDataLanguage(file, project);
      dataFileType = dataLanguage.getAssociatedFileType();
    }
    // Plain text is used when the project or file is null, or when the data language has no
    // associated file type.
    FileType type = dataFileType != null ? dataFileType : FileTypes.PLAIN_TEXT;

    SyntaxHighlighter enclosed = SyntaxHighlighterFactory.getSyntaxHighlighter(type, project, file);
    // The factory is expected to give a highlighter for any type, plain text included.
    assert enclosed != null;
    return enclosed;
  }
}
