/*
 * Wires the Composer log language into the platform parser. It supplies the lexer, the generated
 * parser, the whitespace, comment and string token sets, the root file node type, and the
 * factories for PSI elements and files. The lexer produces tokens, the generated parser builds an
 * AST rooted at COMPOSER_LOG_FILE, and createElement and createFile turn its nodes into PSI.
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
   * Root node type tagged with the log language, and shared as a constant so that every file
   * parses to the same root type.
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

  @NotNull
  @Override
  public TokenSet getWhitespaceTokens() {
    // Tokens in these sets are treated as insignificant by the platform's parser builder.
    return ComposerLogTokenTypes.WHITESPACES;
  }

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

  @NotNull
  @Override
  public PsiElement createElement(ASTNode node) {
    // Node-to-PSI mapping is delegated to the factory that belongs to the generated element types.
    return ComposerLogElementTypes.Factory.createElement(node);
  }

  @Override
  public PsiFile createFile(FileViewProvider viewProvider) {
    return new ComposerLogPsiFile(viewProvider);
  }

  @Override
  public SpaceRequirements spaceExistenceTypeBetweenTokens(ASTNode left, ASTNode right) {
    // MAY lets any two adjacent tokens appear with or without whitespace between them.
    return SpaceRequirements.MAY;
  }
}
