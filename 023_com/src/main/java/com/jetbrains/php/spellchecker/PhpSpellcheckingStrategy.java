/*
 * Decides how each PHP element is split into words for spell checking, and which elements are
 * skipped. Doc comments are checked tag by tag. Variables are checked only where declared. String
 * literals that host an injected language fragment are skipped whole. Other string tokens go to a
 * tokenizer that, for text with backslashes in double-quoted or heredoc strings, splits it into
 * ranges, merges some neighbours, drops escape sequences and reports each remaining piece at its
 * offset.
 */
package com.jetbrains.php.spellchecker;

import com.intellij.injected.editor.DocumentWindow;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Segment;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.psi.StringEscapesTokenTypes;
import com.intellij.psi.tree.IElementType;
import com.intellij.spellchecker.inspections.CommentSplitter;
import com.intellij.spellchecker.inspections.PlainTextSplitter;
import com.intellij.spellchecker.tokenizer.SpellcheckingStrategy;
import com.intellij.spellchecker.tokenizer.TokenConsumer;
import com.intellij.spellchecker.tokenizer.Tokenizer;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.intentions.stringDoc.PhpHeredocToStringIntention;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.util.PhpStringUtil;

import java.util.List;
import java.util.Set;
import java.util.function.BinaryOperator;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public class PhpSpellcheckingStrategy extends SpellcheckingStrategy {
  private static final StringLiteralTokenizer STRING_LITERAL_TOKENIZER = new StringLiteralTokenizer();
  private static final DocCommentTokenizer DOC_COMMENT_TOKENIZER = new DocCommentTokenizer();
  private static final IElementType[] STRING_LITERALS = PhpTokenTypes.tsSTRINGS.getTypes();

  @NotNull
  @Override
  public Tokenizer getTokenizer(PsiElement element) {
    // Named doc elements are skipped entirely, so their names are never reported.
    if (element instanceof PsiNameIdentifierOwner && element instanceof PhpDocPsiElement) {
      return EMPTY_TOKENIZER;
    }
    if (element instanceof PhpDocComment) {
      return DOC_COMMENT_TOKENIZER;
    }
    if (element instanceof Variable) {
      // Only the declaring occurrence of a variable is checked; every later use returns the empty
      // tokenizer, so a misspelled name is reported once.
      if (!((Variable)element).isDeclaration()) {
        return EMPTY_TOKENIZER;
      }
    }
    // This check must come before the string token check below, so that literals holding injected
    // code are not also checked as PHP text.
    if (element instanceof StringLiteralExpression) {
      final List<DocumentWindow> docs = InjectedLanguageManager.getInstance(element.getProject())
        .getCachedInjectedDocumentsInRange(element.getContainingFile(), element.getTextRange());

      for (DocumentWindow doc : docs) {
        for (Segment l : doc.getHostRanges()) {
          // One injected host range starting inside the literal is enough to skip the whole
          // literal, not just the injected part.
          if (element.getTextRange().contains(l.getStartOffset())) {
            return EMPTY_TOKENIZER;
          }
        }
      }
    }
    if (PhpPsiUtil.isOfType(element, STRING_LITERALS)) {
      return STRING_LITERAL_TOKENIZER;
    }
    return super.getTokenizer(element);
  }

  private static void processTextWithEscapedChars(@NotNull final String text,
                                                  @NotNull final PsiElement element,
                                                  final boolean singleQuoted,
                                                  final TokenConsumer consumer) {
    if (singleQuoted) {
      consumer.consumeToken(element, PlainTextSplitter.getInstance());
    } else {
      // Merging keeps the first pair's token type and joins the two ranges, so "\q" followed by
      // "uick" would become one piece covering "\quick".
      final BinaryOperator<Pair<TextRange, IElementType>> merger =
        (pair1, pair2) -> Pair.create(pair1.first.union(pair2.first), pair1.second);
      // Escape ranges are removed only after collapsing, so recognised escapes split words while a
      // backslash run that is not an escape stays attached to the following word.
      StreamEx.of(new PhpStringUtil.StringLiteralSpliterator(text, false))
        .collapse((pair1, pair2) -> collapsible(pair1, pair2, text), merger)
        .filter(pair -> !StringEscapesTokenTypes.STRING_LITERAL_ESCAPES.contains(pair.second))
        .forEach(pair -> {
          TextRange range = pair.first;
          String value = range.substring(text);
          // The start offset maps each piece back into the element's text, so reported typos are
          // highlighted at the right place in the literal.
          consumer.consumeToken(element, value, false, range.getStartOffset(), TextRange.allOf(value), PlainTextSplitter.getInstance());
        });
    }
  }

  private static boolean collapsible(@NotNull Pair<TextRange, IElementType> pair1,
                     @NotNull Pair<TextRange, IElementType> pair2,
                     @NotNull String text) {
    // True only when the first range is not an escape but starts with a backslash, and the second
    // is neither an escape nor starts with a backslash.
    return !StringEscapesTokenTypes.STRING_LITERAL_ESCAPES.contains(pair1.second) && StringUtil.startsWith(text, pair1.first.getStartOffset(), "\\") &&
           !StringEscapesTokenTypes.STRING_LITERAL_ESCAPES.contains(pair2.second) &&
           !StringUtil.startsWith(text, pair2.first.getStartOffset(), "\\");
  }

  public static class DocCommentTokenizer extends Tokenizer<PhpDocComment> {

    /**
     * Text under these tags, such as author names and links, is not spell-checked.
     */
    private static final Set<String> excludedTags = ContainerUtil.immutableSet("@author", "@see", "@link", "@file", "@package", "@subpackage", "@filesource");

    @Override
    public void tokenize(@NotNull PhpDocComment element, TokenConsumer consumer) {
      final CommentSplitter spliter = CommentSplitter.getInstance();
      PsiElement next = element.getFirstChild();
      while (next != null) {
        // Plain comment text and any tag whose name is outside the excluded set are each passed on
        // separately with the comment splitter.
        if (!(next instanceof PhpDocTag) || !excludedTags.contains(((PhpDocTag)next).getName())) {
          consumer.consumeToken(next, spliter);
        }
        next = next.getNextSibling();
      }
    }
  }

  private static class StringLiteralTokenizer extends Tokenizer<PsiElement> {
    @Override
    public void tokenize(@NotNull final PsiElement element, final TokenConsumer consumer) {
      final String text = element.getText();
      // Elements with no AST node or empty text produce no tokens.
      if (element.getNode() == null || text.isEmpty()) return;

      final StringLiteralExpression literal =
        (StringLiteralExpression)PhpPsiUtil.getParentByCondition(element, StringLiteralExpression.INSTANCEOF);

      // A string token outside any string literal expression is not checked.
      if (literal == null) {
        return;
      }
      if (StringUtil.contains(text, "\\")) {
        // Single-quoted and nowdoc text take the plain path, since the escape splitting applies
        // only to other string kinds.
        processTextWithEscapedChars(element.getText(), element, literal.isSingleQuote() || PhpHeredocToStringIntention.isNowdoc(literal),
                                    consumer);
      }
      else {
        consumer.consumeToken(element, PlainTextSplitter.getInstance());
      }
    }
  }
}
