/*
 * Tells the platform how to lex and parse PHP files and which token kinds count as whitespace,
 * comments and strings, and hands each built node to the element creator for its PSI wrapper.
 * Which parser is made depends on isDumb: when the plugin with the given ID is present, a parser
 * that wraps the whole file in one flat node replaces the full PHP parser.
 */
package com.jetbrains.php.lang.parser;

import com.intellij.ide.plugins.PluginManager;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.project.Project;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.lexer.PhpLexer;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpFile;

import org.jetbrains.annotations.NotNull;

public class PhpParserDefinition implements ParserDefinition {

  private static final PluginId ID = PluginId.getId("org.jetbrains.plugins.php.base");

  @NotNull
  public Lexer createLexer(Project project) {
    final PhpLexer lexer = new PhpLexer(false);
    return lexer;
  }

  /**
   * isDumb is checked on each call, so every new parser follows whether that plugin is present at
   * that moment.
   */
  public PsiParser createParser(final Project project) {
    return isDumb() ? new PhpPsiParserDumb() : new PhpPsiParser();
  }

  @Override
  public IFileElementType getFileNodeType() {
    return PhpStubElementTypes.FILE;
  }

  @NotNull
  public TokenSet getWhitespaceTokens() {
    // Both plain and doc whitespace are listed so the builder skips either kind between tokens.
    TokenSet ts = TokenSet.create(PhpTokenTypes.WHITE_SPACE, PhpTokenTypes.DOC_WHITESPACE);
    return ts;
  }

  @NotNull
  public TokenSet getCommentTokens() {
    return PhpTokenTypes.tsCOMMENTS;
  }

  @NotNull
  public TokenSet getStringLiteralElements() {
    return PhpTokenTypes.tsSTRINGS;
  }

  @NotNull
  public PsiElement createElement(ASTNode node) {
    return PhpPsiElementCreator.create(node);
  }

  public PsiFile createFile(FileViewProvider viewProvider) {
    return new PhpFile(viewProvider);
  }

  public SpaceRequirements spaceExistanceTypeBetweenTokens(ASTNode left, ASTNode right) {
    // MAY lets two tokens stand next to each other or be separated by space, for any pair of
    // nodes.
    return SpaceRequirements.MAY;
  }

  public static boolean isDumb() {
    return PluginManager.getPlugin(ID) != null;
  }

  /**
   * Reads past every token and closes a single PHP_OUTER_TYPE node over them, so the tree has no
   * inner structure and no parse errors are reported.
   */
  private static class PhpPsiParserDumb implements PsiParser {

    private PhpPsiParserDumb() {
    }

    @NotNull
    public ASTNode parse(IElementType root, PsiBuilder builder) {
      PsiBuilder.Marker marker = builder.mark();
      while (!builder.eof()) {
        builder.advanceLexer();
      }

      marker.done(PhpElementTypes.PHP_OUTER_TYPE);
      return builder.getTreeBuilt();
    }
  }
}
