/*
 * Registers the PHPT language's parsing pieces with the platform. It pairs PhpTLexer with
 * PhpTParser, names the root file node type, and builds PSI elements through PhpTTypes.Factory and
 * files as PhpTFileImpl.
 */
package com.jetbrains.php.phpt.parser;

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
import com.jetbrains.php.phpt.PhpTFileImpl;
import com.jetbrains.php.phpt.PhpTLanguage;
import com.jetbrains.php.phpt.PhpTParser;
import com.jetbrains.php.phpt.lexer.PhpTLexer;
import com.jetbrains.php.phpt.psi.PhpTTypes;

import org.jetbrains.annotations.NotNull;

public class PhpTParserDefinition implements ParserDefinition {

  /**
   * The platform's whitespace set, which PhpTLexer's constructor reads to decide which tokens to
   * merge.
   */
  public static final TokenSet WS;
  public static final IFileElementType FILE_ELEMENT_TYPE;
  static {
    WS = TokenSet.WHITE_SPACE;
    FILE_ELEMENT_TYPE = new IFileElementType("FILE_ELEMENT_TYPE", PhpTLanguage.INSTANCE);
  }

  @NotNull
  @Override
  public Lexer createLexer(Project project) {
    return new PhpTLexer();
  }

  @Override
  public PsiParser createParser(Project project) {
    return new PhpTParser();
  }

  @Override
  public IFileElementType getFileNodeType() {
    return FILE_ELEMENT_TYPE;
  }

  /**
   * Returns an empty set, so no PHPT token is treated as a comment.
   */
  @NotNull
  @Override
  public TokenSet getCommentTokens() {
    return TokenSet.EMPTY;
  }

  /**
   * Returns an empty set, so no PHPT token is treated as a string literal.
   */
  @NotNull
  @Override
  public TokenSet getStringLiteralElements() {
    return TokenSet.EMPTY;
  }

  /**
   * Returns MAY for every token pair, so no pair needs or forbids a space between them.
   */
  @Override
  public SpaceRequirements spaceExistenceTypeBetweenTokens(ASTNode left, ASTNode right) {
    return SpaceRequirements.MAY;
  }

  @NotNull
  @Override
  public PsiElement createElement(ASTNode node) {
    return PhpTTypes.Factory.createElement(node);
  }

  @Override
  public PsiFile createFile(FileViewProvider viewProvider) {
    return new PhpTFileImpl(viewProvider);
  }


}
