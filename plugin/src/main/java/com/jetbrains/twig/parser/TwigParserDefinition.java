/*
 * Registers the Twig lexer, parser, file node type and token classes with the IntelliJ parsing
 * framework, which calls these factories to tokenize a file, build its tree and wrap nodes in PSI
 * elements.
 */
package com.jetbrains.twig.parser;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiParser;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.twig.TwigCompositeElementType;
import com.jetbrains.twig.TwigElementTypes;
import com.jetbrains.twig.TwigFile;
import com.jetbrains.twig.TwigLexer;
import com.jetbrains.twig.TwigTokenTypes;

import org.jetbrains.annotations.NotNull;

public class TwigParserDefinition implements ParserDefinition {
    /**
     * PsiBuilder skips tokens in these two sets, so the parser never sees whitespace or comments,
     * and the platform places them between tree nodes.
     */
    private static final TokenSet WHITE_SPACE = TokenSet.create(TwigTokenTypes.WHITE_SPACE);
    private static final TokenSet COMMENT = TokenSet.create(TwigTokenTypes.COMMENT);

    @NotNull
    public Lexer createLexer(Project project) {
        return new TwigLexer();
    }

    public PsiParser createParser(Project project) {
        return new TwigParser();
    }

    public IFileElementType getFileNodeType() {
        return TwigElementTypes.TWIG_FILE;
    }

    @NotNull
    public TokenSet getWhitespaceTokens() {
        return WHITE_SPACE;
    }

    @NotNull
    public TokenSet getCommentTokens() {
        return COMMENT;
    }

    @NotNull
    public TokenSet getStringLiteralElements() {
        return TwigTokenTypes.STRING_LITERALS;
    }

    @NotNull
    public PsiElement createElement(ASTNode node) {
        IElementType type = node.getElementType();
        // Every composite node must come from a TwigCompositeElementType, which builds its own PSI
        // element. Any other type that reaches here fails with an AssertionError naming that type.
        if (type instanceof TwigCompositeElementType) {
            return ((TwigCompositeElementType)type).createPsiElement(node);
        }
        throw new AssertionError("Unknown type: " + type);
    }

    public PsiFile createFile(FileViewProvider viewProvider) {
        return new TwigFile(viewProvider);
    }

    public SpaceRequirements spaceExistanceTypeBetweenTokens(ASTNode left, ASTNode right) {
        // MAY lets the platform place any two Twig tokens next to each other, with or without
        // whitespace, when it rewrites code.
        return SpaceRequirements.MAY;
    }

    public String toString() {
        return "TwigParserDefinition";
    }
}
