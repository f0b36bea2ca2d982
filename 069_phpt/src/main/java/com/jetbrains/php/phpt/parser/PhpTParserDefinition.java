/*
 * Tells the IDE platform how to turn a PHPT file into a tree. The platform asks this class for a
 * PhpTLexer and a PhpTParser, roots the tree at FILE_ELEMENT_TYPE, and wraps the root in
 * PhpTFileImpl. It turns each composite node into PSI through PhpTTypes.Factory. No tokens count
 * as comments or string literals, and any two tokens may sit with or without space between them.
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
  public final static TokenSet WS = TokenSet.WHITE_SPACE;
  /**
   * Created once when the class loads. The platform compares element types by identity, so
   * getFileNodeType must keep returning this same instance.
   */
  public final static IFileElementType FILE_ELEMENT_TYPE = new IFileElementType("FILE_ELEMENT_TYPE", PhpTLanguage.INSTANCE);

  @NotNull
  public Lexer createLexer(Project project) {
    return new PhpTLexer();
  }

  @NotNull
  public PsiParser createParser(Project project) {
    return new PhpTParser();
  }

  @NotNull
  public IFileElementType getFileNodeType() {
    return FILE_ELEMENT_TYPE;
  }

  @NotNull
  public TokenSet getCommentTokens() {
    return TokenSet.EMPTY;
  }

  @NotNull
  public TokenSet getStringLiteralElements() {
    return TokenSet.EMPTY;
  }

  @NotNull
  public SpaceRequirements spaceExistenceTypeBetweenTokens(ASTNode left, ASTNode right) {
    return SpaceRequirements.MAY;
  }

  @NotNull
  public PsiElement createElement(ASTNode node) {
    // A node whose type has no branch in the factory makes it throw AssertionError, so the
    // PsiElement returned here is never null.
    return PhpTTypes.Factory.createElement(node);
  }

  @NotNull
  public PsiFile createFile(@NotNull FileViewProvider viewProvider) {
    return new PhpTFileImpl(viewProvider);
  }

}
