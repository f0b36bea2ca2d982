/*
 * Supplies the platform with the DQL pieces in the order it uses them. DqlLexer tokens feed
 * DqlGeneratedParser, which builds a tree rooted at FILE. createFile wraps that root in a DqlFile,
 * and createElement turns each other node into PSI.
 */
package com.jetbrains.php.dql;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiParser;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.dql.lexer.DqlLexer;
import com.jetbrains.php.dql.parser.DqlGeneratedParser;

import org.jetbrains.annotations.NotNull;

/**
 * Joins the DQL lexer, the generated parser and the PSI factory of DqlTypes.
 */
public class DqlParserDefinition implements ParserDefinition {
  public static final IFileElementType FILE = new IFileElementType(DqlLanguage.INSTANCE);
  /**
   * The unclosed-string token is included so that a string missing its closing quote still counts
   * as a string literal.
   */
  private static final TokenSet STRINGS = TokenSet.create(DqlTypes.DQL_STRING, DqlLexer.DQL_STRING_UNCLOSED);

  @Override
  public @NotNull Lexer createLexer(Project project) {
    return new DqlLexer();
  }

  @Override
  public @NotNull PsiParser createParser(Project project) {
    return new DqlGeneratedParser();
  }

  @Override
  public @NotNull IFileElementType getFileNodeType() {
    return FILE;
  }

  @Override
  public @NotNull TokenSet getCommentTokens() {
    // No token type counts as a comment for the platform.
    return TokenSet.EMPTY;
  }

  @Override
  public @NotNull TokenSet getStringLiteralElements() {
    return STRINGS;
  }

  @Override
  public @NotNull PsiElement createElement(ASTNode node) {
    // Each node type maps to its PSI class through the factory in DqlTypes.
    return DqlTypes.Factory.createElement(node);
  }

  @Override
  public @NotNull PsiFile createFile(@NotNull FileViewProvider viewProvider) {
    return new DqlFile(viewProvider);
  }
}
