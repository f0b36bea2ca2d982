/*
 * Builds the editor highlighter for PHP files: the PHP syntax highlighter colours the whole text,
 * and tokens of type PhpTokenTypes.HTML are lexed again by a second layer. That layer uses the
 * highlighter of the file's template data language. The language comes from the project's template
 * data mapping for the file, or else from the second-to-last extension of the file name. It falls
 * back to HTML, and to plain text when there is no project or no file.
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
    public PhpHighlighter(@Nullable final Project project, final @Nullable VirtualFile virtualFile, final @NotNull EditorColorsScheme colors) {
        this(project, virtualFile, colors, null);
    }

    public PhpHighlighter(@Nullable final Project project, final @Nullable VirtualFile virtualFile, final @NotNull EditorColorsScheme colors, @Nullable Lexer highlightingLexer) {
        super(new PhpFileSyntaxHighlighter(highlightingLexer, project), colors);

        // The data-language highlighter is resolved once and captured, so a later change to the
        // file's mapping does not reach this instance.
        final SyntaxHighlighter highlighter = getHighlighter(project, virtualFile);
        // The wrapper forwards both the lexer and the token colours to the captured highlighter.
        registerLayer(PhpTokenTypes.HTML, new LayerDescriptor(new SyntaxHighlighter() {
            @Override
            @NotNull
            public Lexer getHighlightingLexer() {
                return highlighter.getHighlightingLexer();
            }

            @Override
            public TextAttributesKey @NotNull [] getTokenHighlights(IElementType tokenType) {
                return highlighter.getTokenHighlights(tokenType);
            }
        }, ""));
    }

    @NotNull
    public static Language getTemplateDataLanguage(@NotNull VirtualFile virtualFile, @NotNull Project project) {
        Language language1 = TemplateDataLanguageMappings.getInstance(project).getMapping(virtualFile);
        if (language1 == null) {
            language1 = getTemplateDataLanguageByExtension(virtualFile);
        }

        return language1;
    }

    @NotNull
    private static Language getTemplateDataLanguageByExtension(VirtualFile virtualFile) {
        String name = virtualFile.getName();
        int lastDotIndex = name.lastIndexOf('.');
        // No dot gives -1 and a.php gives 1, both below 3, so HTML is returned.
        if (lastDotIndex < 3) {
            return HTMLLanguage.INSTANCE;
        }

        int prevDotIndex = 1 + name.lastIndexOf('.', lastDotIndex - 1);
        // A name with a single dot, such as index.php, gets -1 from lastIndexOf, which makes
        // prevDotIndex 0.
        if (prevDotIndex < 1) {
            return HTMLLanguage.INSTANCE;
        }

        String dataLanguageFileExtension = name.substring(prevDotIndex, lastDotIndex);
        FileTypeManager fileTypeManager = FileTypeManager.getInstance();
        FileType fileTypeByExtension = fileTypeManager.getFileTypeByExtension(dataLanguageFileExtension);

        // Only a non-template language whose class simple name is one of the four listed is
        // accepted; an unknown extension or any other type falls through to HTML.
        if (fileTypeByExtension instanceof LanguageFileType) {
            Language dataLanguage = ((LanguageFileType)fileTypeByExtension).getLanguage();
            if (!(dataLanguage instanceof TemplateLanguage)) {
                String name1 = dataLanguage.getClass().getSimpleName();
                if (name1.equals("JSLanguageDialect") ||
                        name1.equals("JavascriptLanguage") ||
                        name1.equals("CSSLanguage") ||
                        name1.equals("XMLLanguage")) {
                    return dataLanguage;
                }
            }
        }

        return HTMLLanguage.INSTANCE;
    }

    @NotNull
    private static SyntaxHighlighter getHighlighter(Project project, VirtualFile virtualFile) {
        Language dataLanguage = null;
        if (project != null && virtualFile != null) {
            dataLanguage = getTemplateDataLanguage(virtualFile, project);
        }

        FileType dataFileType = dataLanguage != null ? dataLanguage.getAssociatedFileType() : null;

        SyntaxHighlighter syntaxHighlighter = SyntaxHighlighterFactory.getSyntaxHighlighter(dataFileType == null ? FileTypes.PLAIN_TEXT : dataFileType, project, virtualFile);

        assert syntaxHighlighter != null;
        return syntaxHighlighter;
    }
}
