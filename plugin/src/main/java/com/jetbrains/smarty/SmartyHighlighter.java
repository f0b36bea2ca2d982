/*
 * Highlights Smarty files in two layers. The base layer is SmartyFileHighlighter, which colors
 * Smarty tokens through the keys1 map and puts the Smarty background key under every token. Text
 * typed as TEMPLATE_HTML_TEXT goes to a second layer colored by the template data language's
 * highlighter, or by plain text's when no file type is found.
 */
package com.jetbrains.smarty;

import com.intellij.lexer.LayeredLexer;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.ex.util.LayerDescriptor;
import com.intellij.openapi.editor.ex.util.LayeredLexerEditorHighlighter;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.StdFileTypes;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.openapi.fileTypes.SyntaxHighlighterBase;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.smarty.lang.SmartyElementTypes;
import com.jetbrains.smarty.lang.SmartyTokenTypes;
import com.jetbrains.smarty.lang.lexer.SmartyLexer;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SmartyHighlighter extends LayeredLexerEditorHighlighter {
  public SmartyHighlighter(@Nullable Project project, @Nullable VirtualFile virtualFile, @NotNull EditorColorsScheme scheme) {
    // The base highlighter is created before anything else runs in this constructor, so it gets
    // the project alone and no file.
    super(new SmartyFileHighlighter(project), scheme);
    FileType dataLanguageType = null;
    // Without both a project and a file the data language is not looked up; a language with no
    // associated file type also falls back to plain text below.
    if (project != null && virtualFile != null) {
      dataLanguageType = SmartyFileViewProvider.getTemplateDataLanguage(virtualFile, project).getAssociatedFileType();
    }
    if (dataLanguageType == null) dataLanguageType = StdFileTypes.PLAIN_TEXT;
    registerLayer(SmartyElementTypes.TEMPLATE_HTML_TEXT, new LayerDescriptor(SyntaxHighlighter.PROVIDER.create(dataLanguageType, project, virtualFile), ""));
  }

  public static class SmartyFileHighlighter extends SyntaxHighlighterBase {
    private static final Map<IElementType, TextAttributesKey> keys1;
    private static final Map<IElementType, TextAttributesKey> keys2;

    static {
      // Filled once when the class loads; fillMap maps every token in a set to one key, and the
      // single puts cover tokens outside those sets.
      keys1 = new HashMap<IElementType, TextAttributesKey>();
      keys2 = new HashMap<IElementType, TextAttributesKey>();

      fillMap(keys1, SmartyTokenTypes.KEYWORDS, SmartyHighlighterData.KEYWORD);
      fillMap(keys1, SmartyTokenTypes.OPERATORS, SmartyHighlighterData.OPERATION_SIGN);
      fillMap(keys1, SmartyTokenTypes.STRING_LITERALS, SmartyHighlighterData.STRING);
      fillMap(keys1, SmartyTokenTypes.PARENTHS, SmartyHighlighterData.BRACKETS);

      keys1.put(SmartyTokenTypes.COMMENT, SmartyHighlighterData.COMMENT);
      keys1.put(SmartyTokenTypes.NUMERIC_LITERAL, SmartyHighlighterData.NUMBER);
      keys1.put(SmartyTokenTypes.BAD_CHARACTER, SmartyHighlighterData.BAD_CHARACTER);
      keys1.put(SmartyTokenTypes.IDENTIFIER, SmartyHighlighterData.IDENTIFIER);
    }

    /**
     * Null when built by the no-argument constructor; getHighlightingLexer then creates the lexer
     * with a null project.
     */
    private Project myProject = null;

    public SmartyFileHighlighter(Project project) {
      myProject = project;
    }

    public SmartyFileHighlighter() {
    }

    @NotNull
    public Lexer getHighlightingLexer() {
      // Both branches build the same LayeredLexer over SmartyLexer and differ only in the project
      // passed; the throw is never reached.
      if (myProject != null) {
        LayeredLexer layeredLexer = new LayeredLexer(SmartyLexer.createLexer(myProject));
        if (layeredLexer != null) return layeredLexer;
      }
      else {
        LayeredLexer layeredLexer = new LayeredLexer(SmartyLexer.createLexer(null));
        if (layeredLexer != null) return layeredLexer;
      }
      throw new IllegalStateException("@NotNull method com/jetbrains/smarty/SmartyHighlighter$SmartyFileHighlighter.getHighlightingLexer must not return null");
    }

    @NotNull
    public TextAttributesKey[] getTokenHighlights(IElementType tokenType) {
      // Every token gets SMARTY_TEMPLATE first and then its mapped key; tokens absent from keys1
      // give null as the second key.
      TextAttributesKey[] keys = pack(SmartyHighlighterData.SMARTY_TEMPLATE, keys1.get(tokenType));
      if (keys != null) return keys;
      throw new IllegalStateException(
              "@NotNull method com/jetbrains/smarty/SmartyHighlighter$SmartyFileHighlighter.getTokenHighlights must not return null");
    }
  }
}
