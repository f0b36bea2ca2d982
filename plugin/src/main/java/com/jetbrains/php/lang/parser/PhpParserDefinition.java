/*
 * Describes PHP to the IntelliJ platform: the lexer, the whitespace, comment and string token
 * sets, and the factories for file and PSI nodes. The parser it hands out depends on isDumb.
 * Normally it is the full PhpPsiParser. When the plugin with ID is installed, it is a nested
 * parser that puts every token into one outer node.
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
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.lexer.PhpLexer;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpFileImpl;

import org.jetbrains.annotations.NotNull;

public class PhpParserDefinition implements ParserDefinition {
  @NotNull
  public Lexer createLexer(Project project) {
    return new PhpLexer(false);
  }

  public PsiParser createParser(Project project) {
    // The check runs on each call, so the choice follows the plugin state at the moment a parser
    // is created.
    return isDumb() ? new PhpPsiParserDumb() : new PhpPsiParser(project);
  }

  public IFileElementType getFileNodeType() {
    return PhpStubElementTypes.FILE;
  }

  @NotNull
  public TokenSet getWhitespaceTokens() {
    return WHITESPACE_TOKENS;
  }

  @Override
  @NotNull
  public TokenSet getCommentTokens() {
    return PhpElementTypes.tsCOMMENTS;
  }

  @NotNull
  public TokenSet getStringLiteralElements() {
    return PhpTokenTypes.tsSTRINGS;
  }

  @NotNull
  public PsiElement createElement(ASTNode node) {
    return PhpPsiElementCreator.create(node);
  }

  @Override
  public PsiFile createFile(final FileViewProvider viewProvider) {
    return new PhpFileImpl(viewProvider);
  }

  public ParserDefinition.SpaceRequirements spaceExistanceTypeBetweenTokens(ASTNode left, ASTNode right) {
    // MAY lets any two adjacent tokens stand with or without space between them.
    return ParserDefinition.SpaceRequirements.MAY;
  }

  private static final PluginId ID = PluginId.getId("org.jetbrains.plugins.php.base");

  // parsing is skipped when this plugin is installed
  public static boolean isDumb() {
    // PluginManager returns null for a plugin that is not installed, so a non-null result selects
    // the dumb parser.
    return PluginManager.getPlugin(ID) != null;
  }

  /**
   * PhpDoc whitespace is listed as well, so doc comment spacing is skipped like ordinary
   * whitespace.
   */
  private static final TokenSet WHITESPACE_TOKENS = TokenSet.create(PhpTokenTypes.WHITE_SPACE, PhpDocTokenTypes.DOC_WHITESPACE);

  private static class PhpPsiParserDumb implements PsiParser {
    @Override
    @NotNull
    public ASTNode parse(IElementType root, PsiBuilder builder) {
      final PsiBuilder.Marker rootMarker = builder.mark();
      // The inner marker covers every token, so the file gets a single PHP_OUTER_TYPE child under
      // the root. The loop consumes all input before either marker is closed.
      final PsiBuilder.Marker marker = builder.mark();
      while (!builder.eof()) {
        builder.advanceLexer();
      }
      marker.done(PhpElementTypes.PHP_OUTER_TYPE);
      rootMarker.done(root);
      return builder.getTreeBuilt();
    }
  }
}
