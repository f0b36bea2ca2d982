/*
 * Two lexers work together here: the base highlighter runs TwigSyntaxHighlighter over the whole
 * text and colours each token through a static table. For every TEMPLATE_HTML_TEXT range, the
 * registered layer lexes that range again with the data language's highlighter. That data language
 * is resolved once, in the constructor, so the choice stays fixed for the life of this instance.
 */
package com.jetbrains.twig;

import com.intellij.lexer.Lexer;
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.ex.util.LayerDescriptor;
import com.intellij.openapi.editor.ex.util.LayeredLexerEditorHighlighter;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.openapi.fileTypes.SyntaxHighlighterBase;
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.tree.IElementType;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Editor colouring of a Twig file: Twig's own tokens by TwigLexer, and the template text between
 * Twig's delimiters by the highlighter of the file's template data language (HTML unless mapped
 * otherwise), as a layer over TEMPLATE_HTML_TEXT.
 */
public class TwigHighlighter extends LayeredLexerEditorHighlighter {
  public TwigHighlighter(@Nullable Project project, @Nullable VirtualFile virtualFile, @NotNull EditorColorsScheme colors) {
    super(new TwigSyntaxHighlighter(), colors);
    // Without a project or a file there is no per-file language mapping to read, so HTML's
    // language is used.
    SyntaxHighlighter dataHighlighter = SyntaxHighlighterFactory.getSyntaxHighlighter(
      project == null || virtualFile == null ? com.intellij.openapi.fileTypes.StdFileTypes.HTML.getLanguage()
                                             : TwigFileViewProvider.getTemplateDataLanguage(virtualFile, project),
      project, virtualFile);
    // If the language has no highlighter, no layer is registered, and template text then gets only
    // Twig's own map, which leaves it uncoloured.
    if (dataHighlighter != null) {
      registerLayer(TwigElementTypes.TEMPLATE_HTML_TEXT, new LayerDescriptor(dataHighlighter, ""));
    }
  }

  /** Colours Twig's tokens: keywords and tag names, strings, numbers, comments, operators and delimiters. */
  static class TwigSyntaxHighlighter extends SyntaxHighlighterBase {
    /**
     * Filled once in the static initializer and only read after that; any token type missing from
     * it gets no attributes.
     */
    private static final Map<IElementType, TextAttributesKey> KEYS = new HashMap<>();

    static {
      // fillMap gives each type in the set the same key, and a later put overwrites an earlier
      // one, so a type in two sets keeps the key of the later call.
      fillMap(KEYS, TwigTokenTypes.KEYWORDS, DefaultLanguageHighlighterColors.KEYWORD);
      fillMap(KEYS, TwigTokenTypes.STRING_LITERALS, DefaultLanguageHighlighterColors.STRING);
      fillMap(KEYS, TwigTokenTypes.OPERATORS, DefaultLanguageHighlighterColors.OPERATION_SIGN);
      fillMap(KEYS, TwigTokenTypes.PARENTHS, DefaultLanguageHighlighterColors.BRACES);
      KEYS.put(TwigTokenTypes.NUMBER, DefaultLanguageHighlighterColors.NUMBER);
      KEYS.put(TwigTokenTypes.COMMENT, DefaultLanguageHighlighterColors.BLOCK_COMMENT);
      KEYS.put(TwigTokenTypes.IDENTIFIER, DefaultLanguageHighlighterColors.IDENTIFIER);
    }

    @NotNull
    @Override
    public Lexer getHighlightingLexer() {
      // A fresh lexer per call, since TwigLexer keeps its position and state in instance fields.
      return new TwigLexer();
    }

    @Override
    public TextAttributesKey @NotNull [] getTokenHighlights(IElementType tokenType) {
      // For a type not in KEYS, pack receives null and returns an empty array, so that token is
      // not coloured.
      return pack(KEYS.get(tokenType));
    }
  }
}
