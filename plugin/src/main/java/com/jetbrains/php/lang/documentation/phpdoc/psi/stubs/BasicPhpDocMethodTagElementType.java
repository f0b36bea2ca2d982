/*
 * Lazily reparses the text of a PHPDoc method tag as PHP code-fragment tokens. parseContents
 * builds a PsiBuilder over the chameleon node's text with a merging lexer, then hands it and a
 * PhpDocMethodSignatureTagParser to the implementor's parse. The lexer first asks the PhpDoc base
 * lexer where the leading tag name ends. After the first opSILENCE token, it folds the tokens up
 * to that offset into one IDENTIFIER, so a tag name that the PHP lexer would split comes out as a
 * single token.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.stubs;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiBuilderFactory;
import com.intellij.lang.PsiParser;
import com.intellij.lexer.FlexAdapter;
import com.intellij.lexer.Lexer;
import com.intellij.lexer.MergeFunction;
import com.intellij.lexer.MergingLexerAdapterBase;
import com.intellij.openapi.project.Project;
import com.intellij.psi.tree.ICustomParsingType;
import com.intellij.psi.tree.ILazyParseableElementTypeBase;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocLexer;
import com.jetbrains.php.lang.documentation.phpdoc.parser.tags.PhpDocMethodSignatureTagParser;
import com.jetbrains.php.lang.lexer.PhpCodeFragmentLexer;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;

import org.jetbrains.annotations.NotNull;

public interface BasicPhpDocMethodTagElementType extends ICustomParsingType, ILazyParseableElementTypeBase {

  ASTNode parse(PsiParser parser, PsiBuilder builder);


  default ASTNode parseContents(@NotNull ASTNode chameleon) {
    PsiBuilderFactory factory = PsiBuilderFactory.getInstance();
    Project project = chameleon.getTreeParent().getPsi().getProject();
    // The project comes from the chameleon's parent node, so the chameleon must already be
    // attached to a tree; the builder lexes only the chameleon's own text.
    PsiBuilder builder = factory.createBuilder(project, chameleon, createLexerMergingDocTagName(project), PhpLanguage.INSTANCE, chameleon.getText());
    PsiParser parser = new PhpDocMethodSignatureTagParser(project);
    return parse(parser, builder);
  }

  @NotNull
  private static Lexer createLexerMergingDocTagName(Project project) {
    return new MergingLexerAdapterBase(new PhpCodeFragmentLexer(project)) {

      // End offset of the doc tag name, computed in start(); it stays -1 until start() runs.
      private int  myDocTagNameEndOffset = -1;
      // Set when an opSILENCE token is seen; the merge happens on a later token, and
      // myTagNameParsed limits it to a single time.
      private boolean myNeedParseTagName;
      private boolean myTagNameParsed;

      @Override
      public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
        myDocTagNameEndOffset = getDocTagNameEnd(buffer, startOffset, endOffset);
        super.start(buffer, startOffset, endOffset, initialState);
      }

      @Override
      public MergeFunction getMergeFunction() {
        return (type, originalLexer) -> {
          if (type == PhpTokenTypes.opSILENCE) {
            myNeedParseTagName = true;
          }
          else if (!myTagNameParsed && myNeedParseTagName) {
            // merge all tokens up to the end of the doc tag name into one identifier
            while (originalLexer.getTokenEnd() <= myDocTagNameEndOffset && originalLexer.getTokenStart() < getBufferEnd()) {
              originalLexer.advance();
            }
            myTagNameParsed = true;
            return PhpTokenTypes.IDENTIFIER;
          }
          return type;
        };
      }
    };
  }

  private static int getDocTagNameEnd(@NotNull CharSequence bufferSequence, int start, int end) {
    FlexAdapter baseDocLexer = PhpDocLexer.getBaseLexer();
    // Only the first token is read; its end offset marks where the tag name stops.
    baseDocLexer.start(bufferSequence, start, end, 2);
    return baseDocLexer.getTokenEnd();
  }
}
