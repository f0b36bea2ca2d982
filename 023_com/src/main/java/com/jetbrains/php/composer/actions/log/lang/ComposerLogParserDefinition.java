/*
 * Defines how text in the Composer Log language is turned into a tree, for the IntelliJ platform.
 * The platform asks it for a ComposerLogLexer to split text into tokens and for the generated
 * parser to build nodes from them. It also gives the token sets that mark whitespace, comments and
 * string literals. The element factory turns each composite node into a PSI element, and
 * ComposerLogPsiFile wraps the whole tree.
 */
package com.jetbrains.php.composer.actions.log.lang;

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
import com.jetbrains.php.composer.actions.log.lang.lexer.ComposerLogLexer;
import com.jetbrains.php.composer.actions.log.lang.lexer.ComposerLogTokenTypes;
import com.jetbrains.php.composer.actions.log.lang.parser.ComposerLogElementTypes;
import com.jetbrains.php.composer.actions.log.lang.parser.ComposerLogGeneratedParser;
import com.jetbrains.php.composer.actions.log.lang.psi.ComposerLogPsiFile;

import org.jetbrains.annotations.NotNull;

public class ComposerLogParserDefinition implements ParserDefinition {
  /**
   * Root element type of every parsed log. It is bound to ComposerLogLanguage.INSTANCE, so trees
   * built with it belong to that language.
   */
  public static final IFileElementType COMPOSER_LOG_FILE = new IFileElementType("COMPOSER_LOG_FILE", ComposerLogLanguage.INSTANCE);

  @NotNull
  @Override
  public Lexer createLexer(Project project) {
    return new ComposerLogLexer();
  }

  @Override
  public PsiParser createParser(Project project) {
    return new ComposerLogGeneratedParser();
  }

  @Override
  public IFileElementType getFileNodeType() {
    return COMPOSER_LOG_FILE;
  }

  /**
   * The parser builder hides tokens in this set from the grammar, so rules never have to match
   * whitespace.
   */
  @NotNull
  @Override
  public TokenSet getWhitespaceTokens() {
    return ComposerLogTokenTypes.WHITESPACES;
  }

  /**
   * Tokens in this set are also skipped by the parser, like whitespace.
   */
  @NotNull
  @Override
  public TokenSet getCommentTokens() {
    return ComposerLogTokenTypes.COMMENTS;
  }

  @NotNull
  @Override
  public TokenSet getStringLiteralElements() {
    return ComposerLogTokenTypes.STRING_LITERALS;
  }

  /**
   * Each composite node from the generated parser is mapped to its PSI class through the generated
   * factory, keyed by the node's element type.
   */
  @NotNull
  @Override
  public PsiElement createElement(ASTNode node) {
    return ComposerLogElementTypes.Factory.createElement(node);
  }

  @Override
  public PsiFile createFile(FileViewProvider viewProvider) {
    return new ComposerLogPsiFile(viewProvider);
  }

  /**
   * MAY places no rule on spacing, so any two adjacent tokens may be joined or split by
   * whitespace.
   */
  @Override
  public SpaceRequirements spaceExistanceTypeBetweenTokens(ASTNode left, ASTNode right) {
    return SpaceRequirements.MAY;
  }
}
