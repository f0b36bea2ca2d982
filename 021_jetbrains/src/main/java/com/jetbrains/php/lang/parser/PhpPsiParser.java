/*
 * Builds a PSI tree from a PHP token stream. Each entry point wraps the platform builder in a
 * PhpPsiBuilder, opens a root marker, lets one grammar routine consume tokens, then closes the
 * marker with the given root type and returns the finished tree.
 */
package com.jetbrains.php.lang.parser;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.parser.parsing.Program;
import com.jetbrains.php.lang.parser.parsing.StatementList;

import org.jetbrains.annotations.NotNull;

class PhpPsiParser implements PsiParser {

    @NotNull
    public ASTNode parse(IElementType root, PsiBuilder builder) {
        final PhpPsiBuilder psiBuilder = new PhpPsiBuilder(builder);
        final PsiBuilder.Marker rootMarker = psiBuilder.mark();

        Program.parse(psiBuilder);

        rootMarker.done(root);
        return psiBuilder.getTreeBuilt();
    }

    @NotNull
    public static ASTNode parseBlockDeep(IElementType root, PsiBuilder builder) {
        final PhpPsiBuilder psiBuilder = new PhpPsiBuilder(builder);
        final PsiBuilder.Marker rootMarker = psiBuilder.mark();

        // Unlike parse, only a block body is read here, through StatementList.parseBlockDeep.
        StatementList.parseBlockDeep(psiBuilder);

        rootMarker.done(root);
        return psiBuilder.getTreeBuilt();
    }
}
