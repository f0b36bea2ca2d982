/*
 * Tells the platform how to lex and parse Smarty config files. The parser builds a flat tree: one
 * root node of the file element type, holding CONFIG_VARIABLE nodes alongside the loose tokens
 * around them. createElement wraps every composite node in a SmartyCompositeElement, and
 * createFile wraps the root in a SmartyConfigFile, whose top-level variables SmartyFile later
 * walks. The whitespace and comment sets let the builder skip those tokens whenever the parser
 * asks for the next token type.
 */
package com.jetbrains.smarty;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiBuilder;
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
import com.jetbrains.smarty.lang.psi.SmartyCompositeElement;
import com.jetbrains.smarty.lang.psi.SmartyCompositeElementTypes;

import org.jetbrains.annotations.NotNull;

public class SmartyConfigParserDefinition implements ParserDefinition {

  private static final TokenSet WHITE_SPACE = TokenSet.create(SmartyTokenTypes.WHITE_SPACE);
  private static final TokenSet COMMENT = TokenSet.create(SmartyTokenTypes.COMMENT);

  @NotNull
  public Lexer createLexer(Project project) {
    return new SmartyConfigLexer();
  }

  public PsiParser createParser(final Project project) {
    return new PsiParser() {
      @NotNull
      public ASTNode parse(final IElementType IElementType, final PsiBuilder builder) {
        // The root marker is opened before the first token and closed after the loop, so every
        // token, matched or skipped, ends up under the file node.
        final PsiBuilder.Marker mark = builder.mark();

        // Only "identifier = string" sequences become config variables; everything else is skipped
        while (!builder.eof()) {
          if (builder.getTokenType() == SmartyTokenTypes.IDENTIFIER) {
            // Opened on the identifier, so a finished variable node spans from the name through
            // the string.
            final PsiBuilder.Marker variableMark = builder.mark();
            builder.advanceLexer();
            // On a mismatch the marker is dropped but the current token is not consumed, so it is
            // checked again from the top of the loop. For a b = "x", a is dropped and b = "x"
            // still becomes a variable. At end of input the token type is null, which also lands
            // here and ends the loop.
            if (builder.getTokenType() != SmartyTokenTypes.EQ) {
              variableMark.drop();
              continue;
            }
            builder.advanceLexer();
            if (builder.getTokenType() != SmartyTokenTypes.STRING_LITERAL) {
              variableMark.drop();
              continue;
            }
            builder.advanceLexer();
            // Completed only after the string is consumed, so the node covers all three tokens.
            variableMark.done(SmartyCompositeElementTypes.CONFIG_VARIABLE);
          } else {
            builder.advanceLexer();
          }
        }

        mark.done(IElementType);
        return builder.getTreeBuilt();
      }
    };
  }

  public IFileElementType getFileNodeType() {
    return SmartyElementTypes.SMARTY_CONFIG_FILE;
  }

  @NotNull
  public TokenSet getWhitespaceTokens() {
    return WHITE_SPACE;
  }

  @NotNull
  public TokenSet getCommentTokens() {
    return COMMENT;
  }

  @NotNull
  public TokenSet getStringLiteralElements() {
    return SmartyTokenTypes.STRING_LITERALS;
  }

  @NotNull
  public PsiElement createElement(final ASTNode node) {
    return new SmartyCompositeElement(node);
  }

  public PsiFile createFile(FileViewProvider viewProvider) {
    return new SmartyConfigFile(viewProvider);
  }

  /**
   * Any two tokens may sit together with or without a space between them.
   */
  public SpaceRequirements spaceExistanceTypeBetweenTokens(ASTNode left, ASTNode right) {
    return SpaceRequirements.MAY;
  }

  @Override
  public String toString() {
    return "SmartyConfigParserDefinition";
  }
}
