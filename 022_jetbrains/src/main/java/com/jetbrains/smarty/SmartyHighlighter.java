/*
 * Syntax highlighting for Smarty templates, built in two layers. SmartyFileHighlighter colours
 * Smarty tokens from a static token-to-key map. The editor highlighter also registers a second
 * layer, so TEMPLATE_HTML_TEXT ranges are coloured by the highlighter of the file's template data
 * language. The data layer falls back to plain text when no project or file is known, or when that
 * language has no associated file type.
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
import com.intellij.openapi.fileTypes.SyntaxHighlighterBase;
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory;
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
    public SmartyHighlighter(@Nullable Project project, @Nullable VirtualFile virtualFile, @NotNull EditorColorsScheme colors) {
        super(new SmartyFileHighlighter(project), colors);
        // The template data language can only be looked up when both the project and the file are
        // known.
        FileType dataFileType = project != null && virtualFile != null
                ? SmartyFileViewProvider.getTemplateDataLanguage(virtualFile, project).getAssociatedFileType()
                : null;

        if (dataFileType == null) dataFileType = StdFileTypes.PLAIN_TEXT;

        // Text between Smarty constructs is handed to the data language's own highlighter, for
        // example HTML colouring for markup.
        registerLayer(SmartyElementTypes.TEMPLATE_HTML_TEXT, new LayerDescriptor(SyntaxHighlighterFactory.getSyntaxHighlighter(dataFileType, project, virtualFile), ""));
    }

    public static class SmartyFileHighlighter extends SyntaxHighlighterBase {
        /**
         * Filled once when the class loads and shared by all instances; only keys1 is read by
         * getTokenHighlights.
         */
        private static final Map<IElementType, TextAttributesKey> keys1 = new HashMap<>();
        private static final Map<IElementType, TextAttributesKey> keys2 = new HashMap<>();

        static {
            // fillMap maps every token type in the set to the same attributes key, so all keywords
            // share KEYWORD.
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
         * Null when built with the no-argument constructor; getHighlightingLexer then creates the
         * lexer with a null project.
         */
        private Project myProject = null;

        public SmartyFileHighlighter(Project project) {
            myProject = project;
        }

        public SmartyFileHighlighter() {
        }

        @NotNull
        @Override
        public Lexer getHighlightingLexer() {
            LayeredLexer m_lexer;
            if (myProject != null) {
                m_lexer = new LayeredLexer(SmartyLexer.createLexer(myProject));
                return m_lexer;
            }
            m_lexer = new LayeredLexer(SmartyLexer.createLexer(null));
            return m_lexer;
        }

        @NotNull
        public TextAttributesKey[] getTokenHighlights(IElementType tokenType) {
            // SMARTY_TEMPLATE comes first so every token gets the template background, with the
            // token's own key layered on top; a token type missing from keys1 looks up null and
            // gets only SMARTY_TEMPLATE.
            TextAttributesKey[] attributesKeys = pack(SmartyHighlighterData.SMARTY_TEMPLATE, keys1.get(tokenType));
            return attributesKeys;
        }
    }
}
