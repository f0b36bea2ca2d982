/*
 * Tells the platform how to lex and parse Smarty config files. The parser builds a flat tree: each
 * run of identifier, equals sign and string literal becomes a CONFIG_VARIABLE node directly under
 * the file root, and every other token stays a plain leaf. Nodes are wrapped in
 * SmartyCompositeElement, and the root is wrapped in SmartyConfigFile.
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

/**
 * Smarty config parser definition
 */
public class SmartyConfigParserDefinition implements ParserDefinition {
  /**
   * The PsiBuilder skips tokens in these sets, so the parse loop never sees whitespace or comments
   * between the parts of a variable.
   */
  private static final TokenSet WHITE_SPACE = TokenSet.create(SmartyTokenTypes.WHITE_SPACE);
  private static final TokenSet COMMENT = TokenSet.create(SmartyTokenTypes.COMMENT);

  @NotNull
  public Lexer createLexer(Project project) {
    return new SmartyConfigLexer();
  }

  public PsiParser createParser(Project project) {
    return new PsiParser() {
      @NotNull
      public ASTNode parse(IElementType root, PsiBuilder builder) {
        final PsiBuilder.Marker rootMarker = builder.mark();

        // Example: the tokens name, =, "x" form one CONFIG_VARIABLE, while name followed by
        // anything other than = leaves name as a leaf.
        while (!builder.eof()) {
          IElementType tokenType = builder.getTokenType();
          if (tokenType == SmartyTokenTypes.IDENTIFIER) {
            final PsiBuilder.Marker configVariableMarker = builder.mark();
            builder.advanceLexer();
            IElementType nexType = builder.getTokenType();
            if (nexType == SmartyTokenTypes.EQ) {
              builder.advanceLexer();
              IElementType thirdType = builder.getTokenType();
              if (thirdType == SmartyTokenTypes.STRING_LITERAL) {
                builder.advanceLexer();
                configVariableMarker.done(SmartyCompositeElementTypes.CONFIG_VARIABLE);
                continue;
              }
            }
            // Dropping the marker keeps the tokens already consumed as plain leaves. The continue
            // does not advance, so a mismatched token, such as a second identifier, is checked
            // again as a possible start of a variable.
            configVariableMarker.drop();
            continue;
          }
          // A token that cannot start a variable is skipped, which keeps the loop moving toward
          // eof.
          builder.advanceLexer();
        }

        // The root is closed after the loop so that it covers every token.
        rootMarker.done(root);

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
  public PsiElement createElement(ASTNode node) {
    return new SmartyCompositeElement(node);
  }

  public PsiFile createFile(FileViewProvider viewProvider) {
    return new SmartyConfigFile(viewProvider);
  }

  /**
   * Any spacing is allowed between any two tokens.
   */
  public SpaceRequirements spaceExistanceTypeBetweenTokens(ASTNode node, ASTNode node1) {
    return SpaceRequirements.MAY;
  }

  public String toString() {
    return "SmartyConfigParserDefinition";
  }
}
