// Stand-in for the IDE platform's ParserDefinition: a language's lexer, parser, token classes and PSI factory.
package com.intellij.lang;

import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;
import org.jetbrains.annotations.NotNull;

/**
 * Each language supplies its lexer, parser, token sets and PSI factory; whitespace defaults to the
 * platform's whitespace token and spacing between tokens to MAY.
 */
public interface ParserDefinition {
  @NotNull Lexer createLexer(Project project);

  @NotNull PsiParser createParser(Project project);

  @NotNull IFileElementType getFileNodeType();

  default @NotNull TokenSet getWhitespaceTokens() {
    return TokenSet.create(TokenType.WHITE_SPACE);
  }

  @NotNull TokenSet getCommentTokens();

  @NotNull TokenSet getStringLiteralElements();

  @NotNull PsiElement createElement(ASTNode node);

  @NotNull PsiFile createFile(@NotNull FileViewProvider viewProvider);

  default @NotNull SpaceRequirements spaceExistenceTypeBetweenTokens(ASTNode left, ASTNode right) {
    return spaceExistanceTypeBetweenTokens(left, right);
  }

  default SpaceRequirements spaceExistanceTypeBetweenTokens(ASTNode left, ASTNode right) {
    return SpaceRequirements.MAY;
  }

  enum SpaceRequirements {
    MAY, MUST, MUST_NOT, MUST_LINE_BREAK
  }
}
