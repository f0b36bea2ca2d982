/*
 * Wires Blade HTML into parsing. The HTML parser it creates swaps in BladeHtmlParsing for tag
 * handling, the root node type is BLADE_FILE, and each parsed file becomes a BladeHtmlFileImpl.
 * All other parsing behaviour is inherited from the HTML parser definition.
 */
package com.jetbrains.php.blade.html;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.lang.html.HTMLParser;
import com.intellij.lang.html.HTMLParserDefinition;
import com.intellij.lang.html.HtmlParsing;
import com.intellij.openapi.project.Project;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiFile;
import com.intellij.psi.stubs.PsiFileStub;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.IStubFileElementType;

import org.jetbrains.annotations.NotNull;

public class BladeHTMLParserDefinition extends HTMLParserDefinition {
    /**
     * Shared root element type; BladeHtmlFileImpl passes this same object to its superclass, so
     * the file node and the PSI file agree on their type.
     */
    public static final BladeHtmlFileElementType BLADE_FILE = new BladeHtmlFileElementType();

    @NotNull
    @Override
    public PsiParser createParser(final Project project) {
        // Anonymous HTMLParser whose only change is the parsing helper, so tag names are
        // normalized by BladeHtmlParsing.
        return new HTMLParser() {
            @NotNull
            @Override
            protected HtmlParsing createHtmlParsing(@NotNull PsiBuilder builder) {
                return new BladeHtmlParsing(builder);
            }
        };
    }

    @NotNull
    @Override
    public IFileElementType getFileNodeType() {
        return BLADE_FILE;
    }

    @NotNull
    @Override
    public PsiFile createFile(@NotNull FileViewProvider viewProvider) {
        return new BladeHtmlFileImpl(viewProvider);
    }

    public static class BladeHtmlFileElementType extends IStubFileElementType<PsiFileStub<?>> {
        BladeHtmlFileElementType() {
            super("blade file", BladeHTMLLanguage.INSTANCE);
        }
    }
}
