/*
 * Base parser definition for PHP files. It supplies the PhpLexer, the PHP token sets for
 * whitespace, comments and strings, and the file node type. It chooses between the full
 * PhpPsiParser and a minimal parser that builds no structure. The choice depends only on whether a
 * plugin with the id "org.jetbrains.plugins.php.base" is installed, and it is made each time
 * createParser is called. Subclasses stay abstract and must supply the remaining ParserDefinition
 * members.
 */
package com.jetbrains.php.lang.documentation.phpdoc.parser;

import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.project.Project;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.lexer.PhpLexer;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpPsiParser;

import org.jetbrains.annotations.NotNull;

public abstract class BasicPhpParserDefinition implements ParserDefinition {
  public static final IFileElementType FILE_ELEMENT_TYPE = new IFileElementType("php.FILE", PhpLanguage.INSTANCE);
  /**
   * A separate file element type bound to PhpLanguage.INJECTABLE_INSTANCE; getFileNodeType below
   * returns FILE_ELEMENT_TYPE, not this one.
   */
  public static final IFileElementType INJECTED_PHP_FILE = new IFileElementType("php.FILE.INJECTED",
                                                                                PhpLanguage.INJECTABLE_INSTANCE);

  public @NotNull Lexer createLexer(Project project) {
    return new PhpLexer(false);
  }

  public @NotNull PsiParser createParser(final Project project) {
    // When isDumb() is true, for example because the base plugin is present, files get a single
    // flat node instead of a real PHP tree.
    return isDumb() ? new PhpPsiParserDumb() : new PhpPsiParser(project);
  }

  @Override
  public @NotNull IFileElementType getFileNodeType() {
    return FILE_ELEMENT_TYPE;
  }

  @Override
  public @NotNull TokenSet getWhitespaceTokens() {
    return PhpElementTypes.WHITESPACE_TOKENS;
  }

  @Override
  public @NotNull TokenSet getCommentTokens() {
    return PhpElementTypes.tsCOMMENTS;
  }

  @Override
  public @NotNull TokenSet getStringLiteralElements() {
    return PhpTokenTypes.tsSTRINGS;
  }

  @Override
  public @NotNull SpaceRequirements spaceExistenceTypeBetweenTokens(ASTNode left, ASTNode right) {
    // MAY lets any two adjacent tokens stand without whitespace between them, whatever their
    // types.
    return SpaceRequirements.MAY;
  }

  private static boolean isDumb() {
    // Plugin presence alone decides the result: a non-null descriptor from getPlugin counts as
    // found.
    return PluginManagerCore
      .getPlugin(PluginId.getId("org.jetbrains.plugins.php.base")) != null;
  }

  /**
   * Consumes every token and wraps the whole input in one PHP_OUTER_TYPE node, so no PHP structure
   * is produced.
   */
  private static class PhpPsiParserDumb implements PsiParser {
    @Override
    public @NotNull ASTNode parse(final @NotNull IElementType root, PsiBuilder builder) {
      // The marker is opened before any token is advanced so that done() at the end spans the
      // entire input, including empty input.
      PsiBuilder.Marker mark = builder.mark();
      while (!builder.eof()) {
        builder.advanceLexer();
      }
      mark.done(PhpElementTypes.PHP_OUTER_TYPE);
      return builder.getTreeBuilt();
    }
  }
}
