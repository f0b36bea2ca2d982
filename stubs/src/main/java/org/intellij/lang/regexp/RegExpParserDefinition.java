// Stand-in for the RegExp plugin's RegExpParserDefinition: lexer, parser, elements and file of plain regular expressions.
package org.intellij.lang.regexp;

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
import org.intellij.lang.regexp.psi.impl.RegExpElementImpl;
import org.jetbrains.annotations.NotNull;

import java.util.EnumSet;

public class RegExpParserDefinition implements ParserDefinition {
  public static final IFileElementType REGEXP_FILE = new IFileElementType("REGEXP_FILE", RegExpLanguage.INSTANCE);

  @Override
  public @NotNull Lexer createLexer(Project project) {
    // No capabilities are passed here, so comment mode stays off, while the plugin's definition
    // passes its default capability set.
    return new RegExpLexer(EnumSet.noneOf(RegExpCapability.class));
  }

  @Override
  public @NotNull PsiParser createParser(Project project) {
    return new RegExpParser(EnumSet.noneOf(RegExpCapability.class));
  }

  @Override
  public @NotNull IFileElementType getFileNodeType() {
    return REGEXP_FILE;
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
    return RegExpElementImpl.create(node);
  }

  @Override
  public @NotNull PsiFile createFile(@NotNull FileViewProvider viewProvider) {
    return new RegExpFile(viewProvider, RegExpLanguage.INSTANCE);
  }
}
