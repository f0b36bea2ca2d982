/*
 * Wires the Smarty language into parsing: it supplies the Smarty lexer and SmartyTagsParser, names
 * SMARTY_FILE as the root node type, and marks which tokens count as whitespace, comments and
 * strings. Parsed nodes become PSI by delegating to their SmartyCompositeElementType, and files
 * are created as SmartyFile over the given view provider.
 */
package com.jetbrains.smarty;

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
import com.jetbrains.smarty.lang.SmartyElementTypes;
import com.jetbrains.smarty.lang.SmartyTokenTypes;
import com.jetbrains.smarty.lang.lexer.SmartyLexer;
import com.jetbrains.smarty.lang.parser.SmartyTagsParser;
import com.jetbrains.smarty.lang.psi.SmartyCompositeElementType;

import org.jetbrains.annotations.NotNull;

public class SmartyParserDefinition implements ParserDefinition {

  /**
   * Single-token sets built once and reused by the getters below.
   */
  private static final TokenSet WHITE_SPACE = TokenSet.create(SmartyTokenTypes.WHITE_SPACE);
  private static final TokenSet COMMENT = TokenSet.create(SmartyTokenTypes.COMMENT);

  @NotNull
  public Lexer createLexer(Project project) {
    // Comes from the same lexer factory the highlighter uses, so parsing and coloring start from
    // the same lexer.
    Lexer lexer = SmartyLexer.createLexer(project);
    if (lexer != null) return lexer;
    throw new IllegalStateException("@NotNull method com/jetbrains/smarty/SmartyParserDefinition.createLexer must not return null");
  }

  public PsiParser createParser(Project project) {
    // A new parser is built for each request, bound to the given project.
    return new SmartyTagsParser(project);
  }

  public IFileElementType getFileNodeType() {
    return SmartyElementTypes.SMARTY_FILE;
  }

  @NotNull
  public TokenSet getWhitespaceTokens() {
    TokenSet tokenSet = WHITE_SPACE;
    if (tokenSet != null) return tokenSet;
    throw new IllegalStateException("@NotNull method com/jetbrains/smarty/SmartyParserDefinition.getWhitespaceTokens must not return null");
  }

  @NotNull
  public TokenSet getCommentTokens() {
    TokenSet tokenSet = COMMENT;
    if (tokenSet != null) return tokenSet;
    throw new IllegalStateException("@NotNull method com/jetbrains/smarty/SmartyParserDefinition.getCommentTokens must not return null");
  }

  @NotNull
  public TokenSet getStringLiteralElements() {
    TokenSet tokenSet = SmartyTokenTypes.STRING_LITERALS;
    if (tokenSet != null) return tokenSet;
    throw new IllegalStateException(
            "@NotNull method com/jetbrains/smarty/SmartyParserDefinition.getStringLiteralElements must not return null");
  }

  @NotNull
  public PsiElement createElement(ASTNode astNode) {
    IElementType type = astNode.getElementType();
    if (type instanceof SmartyCompositeElementType) {
      PsiElement psiElement = ((SmartyCompositeElementType)type).createPsiElement(astNode);
      if (psiElement != null) return psiElement;
      throw new IllegalStateException("@NotNull method com/jetbrains/smarty/SmartyParserDefinition.createElement must not return null");
    }
    throw new AssertionError("Unknown type: " + type);
  }

  @Override
  public PsiFile createFile(FileViewProvider fileViewProvider) {
    // The root PSI element for whatever view provider this definition is asked to serve.
    return new SmartyFile(fileViewProvider);
  }

  public SpaceRequirements spaceExistanceTypeBetweenTokens(ASTNode node, ASTNode node1) {
    // Places no constraint on spacing between any pair of tokens.
    return SpaceRequirements.MAY;
  }

  @Override
  public String toString() {
    return "SmartyParserDefinition";
  }
}
