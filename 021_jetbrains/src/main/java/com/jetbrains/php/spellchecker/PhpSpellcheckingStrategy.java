/*
 * Decides how PHP PSI elements are broken into words for spell checking, and hands suppression
 * questions to the PHP suppression utilities. getTokenizer picks a tokenizer by element kind:
 * named PhpDoc elements yield nothing, doc comments go to DocCommentTokenizer, which drops some
 * tags, and string literals go to StringLiteralTokenizer unless another language is injected into
 * them. Everything else falls back to the base strategy. Both custom tokenizers are held in static
 * fields and shared across calls, because each keeps its working data local to one tokenize call.
 */
package com.jetbrains.php.spellchecker;

import com.google.common.collect.ImmutableSet;
import com.intellij.codeInspection.SuppressIntentionAction;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.psi.impl.source.tree.injected.InjectedLanguageUtil;
import com.intellij.psi.tree.IElementType;
import com.intellij.spellchecker.inspections.CommentSplitter;
import com.intellij.spellchecker.inspections.TextSplitter;
import com.intellij.spellchecker.tokenizer.SuppressibleSpellcheckingStrategy;
import com.intellij.spellchecker.tokenizer.TokenConsumer;
import com.intellij.spellchecker.tokenizer.Tokenizer;
import com.intellij.util.Consumer;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.inspections.suppression.PhpSuppressionUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpSpellcheckingStrategy extends SuppressibleSpellcheckingStrategy {
  /**
   * Shared instance; its anonymous splitter is created inside each tokenize call, so calls share
   * no state.
   */
  private static final StringLiteralTokenizer STRING_LITERAL_TOKENIZER = new StringLiteralTokenizer();
  private static final DocCommentTokenizer DOC_COMMENT_TOKENIZER = new DocCommentTokenizer();

  @NotNull
  @Override
  public Tokenizer getTokenizer(@Nullable final PsiElement element) {
    // This check runs first, so an element that owns a name identifier and is also a PhpDoc
    // element is never reached by the later branches and contributes no words.
    if (element instanceof PsiNameIdentifierOwner && element instanceof PhpDocPsiElement) {
      return EMPTY_TOKENIZER;
    }
    else if (element instanceof PhpDocComment) {
      return DOC_COMMENT_TOKENIZER;
    }
    else if (element instanceof StringLiteralExpression) {
      // A non-null result means injected files live inside the literal, so its text belongs to
      // another language and is skipped entirely. A null result means plain PHP string text.
      List<Pair<PsiElement, TextRange>> files = InjectedLanguageUtil.getInjectedPsiFiles(element);
      return files != null ? EMPTY_TOKENIZER : STRING_LITERAL_TOKENIZER;
    }
    return super.getTokenizer(element);
  }

  @Override
  public boolean isSuppressedFor(@NotNull PsiElement element, @NotNull String toolId) {
    return PhpSuppressionUtil.isSuppressedFor(element, toolId);
  }

  @Override
  public SuppressIntentionAction[] getSuppressActions(@NotNull PsiElement element, @NotNull String toolId) {
    return PhpSuppressionUtil.getSuppressActions(element, toolId);
  }

  public static class DocCommentTokenizer extends Tokenizer<PhpDocComment> {
    /**
     * Names are matched exactly, leading '@' included. A matching tag is skipped as a whole child,
     * so its value text is not checked either.
     */
    private static final Set<String> excludedTags = ImmutableSet.of("@author", "@see", "@link", "@file", "@package", "@subpackage", "@filesource");

    @Override
    public void tokenize(@NotNull final PhpDocComment element, final TokenConsumer consumer) {
      final CommentSplitter splitter = CommentSplitter.getInstance();
      // Only direct children are visited, and each kept child goes to the consumer as a single
      // token split by the comment splitter.
      for (PsiElement el : element.getChildren()) {
        // Children that are not tags always pass; a tag passes only when its name is not in the
        // excluded set.
        if (!(el instanceof PhpDocTag && excludedTags.contains(((PhpDocTag)el).getName()))) {
          consumer.consumeToken(el, splitter);
        }
      }
    }
  }

  private static class StringLiteralTokenizer extends Tokenizer {
    @Override
    public void tokenize(@NotNull final PsiElement element, final TokenConsumer consumer) {
      // The splitter is built per call so it can capture element. It ignores the range it is given
      // and walks the literal's child tokens instead.
      TextSplitter splitter = new TextSplitter() {
        @Override
        public void split(@Nullable final String text,
                          @NotNull final TextRange range,
                          final Consumer<TextRange> consumer) {
          if (text == null) return;
          // Child ranges are absolute file offsets, while text is the element's own text, so each
          // range is shifted left by the element's start. For example, an element starting at 100
          // with a content token at 101–106 gives the range 1–6 within text.
          int elementOffset = element.getTextRange().getStartOffset();
          // Only children of the three content token types are split; any other child is passed
          // over, so only literal string content is checked.
          for (PsiElement e = element.getFirstChild(); e != null; e = e.getNextSibling()) {
            ASTNode astNode = e.getNode();
            // Children without an AST node have no token type to test and are skipped.
            if (astNode == null) continue;
            IElementType type = astNode.getElementType();
            if (type == PhpTokenTypes.STRING_LITERAL ||
                type == PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE ||
                type == PhpTokenTypes.HEREDOC_CONTENTS) {
              doSplit(text, astNode.getTextRange().shiftRight(-elementOffset), consumer);
            }
          }
        }
      };
      // The whole literal is passed as one token; the custom splitter narrows it down to the
      // content ranges.
      consumer.consumeToken(element, splitter);
    }
  }
}
