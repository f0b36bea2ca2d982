// Stand-in for the IDE platform's PlainTextParserDefinition: a plain text file is one PLAIN_TEXT token under the file root,
// its PSI a PsiPlainTextFileImpl.
package com.intellij.openapi.fileTypes;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.PsiPlainTextFileImpl;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;
import org.jetbrains.annotations.NotNull;

/**
 * Parses plain text: the plain highlighter's lexer yields the whole range as one token, the parser
 * puts it all under the file root, no token counts as whitespace, comment or string, and the
 * file's PSI is a PsiPlainTextFileImpl.
 */
public class PlainTextParserDefinition implements ParserDefinition {
  public static final IFileElementType PLAIN_FILE_ELEMENT_TYPE = new IFileElementType("PLAIN_TEXT_FILE", PlainTextLanguage.INSTANCE);

  @Override
  public @NotNull Lexer createLexer(Project project) {
    // The plain highlighter's lexer: the whole text as one PLAIN_TEXT token.
    return new SyntaxHighlighterFactory.PlainHighlighter().getHighlightingLexer();
  }

  @Override
  public @NotNull PsiParser createParser(Project project) {
    return (root, builder) -> {
      PsiBuilder.Marker file = builder.mark();
      while (!builder.eof()) builder.advanceLexer();
      file.done(root);
      return builder.getTreeBuilt();
    };
  }

  @Override
  public @NotNull IFileElementType getFileNodeType() {
    return PLAIN_FILE_ELEMENT_TYPE;
  }

  @Override
  public @NotNull TokenSet getWhitespaceTokens() {
    return TokenSet.EMPTY;
  }

  @Override
  public @NotNull TokenSet getCommentTokens() {
    return TokenSet.EMPTY;
  }

  @Override
  public @NotNull TokenSet getStringLiteralElements() {
    return TokenSet.EMPTY;
  }

  @Override
  public @NotNull PsiElement createElement(ASTNode node) {
    return new ASTWrapperPsiElement(node);
  }

  @Override
  public @NotNull PsiFile createFile(@NotNull FileViewProvider viewProvider) {
    return new PsiPlainTextFileImpl(viewProvider);
  }
}
