/*
 * Picks the spellchecking tokenizer for each PHP element. PHPDoc comments are walked by
 * DocCommentTokenizer. String-literal leaves go through StringLiteralTokenizer, which strips
 * escape sequences before checking. Declarations and other named elements are checked by name, and
 * everything else gets the empty tokenizer. The `spellchecker.grazie.enabled` registry flag turns
 * off the plain comment and string tokenizers here and narrows what the doc tokenizer reports. The
 * rename range of a variable token leaves out its leading `$`.
 */
package com.jetbrains.php.spellchecker;

import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.psi.StringEscapesTokenTypes;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.spellchecker.inspections.IdentifierSplitter;
import com.intellij.spellchecker.inspections.PlainTextSplitter;
import com.intellij.spellchecker.inspections.Splitter;
import com.intellij.spellchecker.tokenizer.PsiIdentifierOwnerTokenizer;
import com.intellij.spellchecker.tokenizer.SpellcheckingStrategy;
import com.intellij.spellchecker.tokenizer.TokenConsumer;
import com.intellij.spellchecker.tokenizer.Tokenizer;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocPropertyImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.intentions.stringDoc.PhpHeredocToStringIntention;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import com.jetbrains.php.util.PhpStringUtil;

import java.util.Set;
import java.util.function.BinaryOperator;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpSpellcheckingStrategy extends SpellcheckingStrategy implements DumbAware {
  /**
   * Holds no state, so one instance serves every element.
   */
  private static final StringLiteralTokenizer STRING_LITERAL_TOKENIZER = new StringLiteralTokenizer();

  @Override
  public @NotNull Tokenizer getTokenizer(PsiElement element) {
    // Named PHPDoc elements are not checked by name; their text is covered when the enclosing doc
    // comment is tokenized.
    if (element instanceof PsiNameIdentifierOwner && element instanceof PhpDocPsiElement) {
      return EMPTY_TOKENIZER;
    }
    else if (element instanceof PhpDocComment) {
      // A new instance is created on each call because it captures the current registry flag.
      return new DocCommentTokenizer(useTextLevelSpellchecking());
    }
    else if (!useTextLevelSpellchecking() && element instanceof PsiComment) {
      return myCommentTokenizer;
    }
    else if (!useTextLevelSpellchecking() && element instanceof LeafPsiElement leaf &&
             PhpTokenTypes.tsSTRINGS.contains(leaf.getNode().getElementType())) {

      PsiElement parent = element.getParent();
      // Only leaves directly inside a StringLiteralExpression are handled. Literals carrying
      // injected language files are skipped so that injected code is not spellchecked as prose.
      // Other string leaves fall through to the checks below.
      if (parent instanceof StringLiteralExpression placeholder) {
        boolean hasInjections = InjectedLanguageManager.getInstance(placeholder.getProject()).getInjectedPsiFiles(placeholder) != null;
        return hasInjections ? EMPTY_TOKENIZER : STRING_LITERAL_TOKENIZER;
      }
    }
    // Only declaring occurrences of a variable are checked, so a misspelled name is reported once
    // and not at every use.
    if (element instanceof Variable variable && !variable.isDeclaration()) {
      return EMPTY_TOKENIZER;
    }
    else if (element instanceof PsiNameIdentifierOwner) {
      return PsiIdentifierOwnerTokenizer.INSTANCE;
    }

    return EMPTY_TOKENIZER;
  }


  /**
   * Walks the doc comment tree recursively. It enters the comment itself, tag values and tags not
   * listed in EXCLUDED_TAGS, and hands leaves to the consumer. Any other element kind is consumed
   * whole without descending into it.
   */
  public static class DocCommentTokenizer extends Tokenizer<PhpDocComment> {
    private final boolean useTextLevelSpellchecker;

    public DocCommentTokenizer(boolean useTextLevelSpellchecker) { this.useTextLevelSpellchecker = useTextLevelSpellchecker; }

    /**
     * Elements of these types are skipped together with their subtrees: whitespace, punctuation,
     * comment delimiters, URLs, mail addresses, tag names, HTML tags and attribute lists.
     */
    private final TokenSet excludedTypes = TokenSet.create(
      PhpDocTokenTypes.WHITE_SPACE, PhpDocTokenTypes.DOC_URL, PhpDocTokenTypes.DOC_MAIL, PhpDocTokenTypes.DOC_LEADING_ASTERISK,
      PhpDocTokenTypes.DOC_COMMENT_START, PhpDocTokenTypes.DOC_COMMENT_END,
      PhpDocTokenTypes.DOC_LPAREN, PhpDocTokenTypes.DOC_RPAREN,
      PhpDocTokenTypes.DOC_LBRACE, PhpDocTokenTypes.DOC_RBRACE,
      PhpDocTokenTypes.DOC_LBRACKET, PhpDocTokenTypes.DOC_RBRACKET,
      PhpDocTokenTypes.DOC_DOT, PhpDocTokenTypes.DOC_COMMA, PhpDocTokenTypes.DOC_PIPE,
      PhpDocTokenTypes.DOC_TAG_NAME, PhpDocTokenTypes.DOC_HTML_TAG, PhpDocElementTypes.phpDocAttributeList
    );

    @Override
    public void tokenize(@NotNull PhpDocComment element, @NotNull TokenConsumer consumer) {
      Splitter splitter = IdentifierSplitter.getInstance();

      element.accept(new PhpRecursiveElementVisitor() {
        @Override
        public void visitElement(@NotNull PsiElement el) {
          // This is checked before the excluded types. With text-level checking on, a doc property
          // is consumed whole with the identifier splitter and never descended into.
          if (el instanceof PhpDocPropertyImpl && useTextLevelSpellchecker) {
            consumer.consumeToken(el, splitter);
            return;
          }
          IElementType type = el.getNode().getElementType();
          // Type references and variables in doc tags are never checked.
          if (excludedTypes.contains(type) ||
              el instanceof PhpDocType ||
              el instanceof PhpDocVariable) {
            return;
          }

          if (el instanceof PhpDocComment || type == PhpDocElementTypes.phpDocTagValue) {
            super.visitElement(el);
          }
          else if (el instanceof PhpDocTag) {
            // An excluded tag such as `@author` is skipped together with its entire value.
            if (!EXCLUDED_TAGS.contains(((PhpDocTag)el).getName())) {
              super.visitElement(el);
            }
          }
          else if (type == PhpDocTokenTypes.DOC_IDENTIFIER) {
            // When text-level checking is on, identifiers, text, strings and ignored tokens are
            // not reported here.
            if (!useTextLevelSpellchecker) {
              consumer.consumeToken(el, splitter);
            }
          }
          else if (type == PhpDocTokenTypes.DOC_TEXT || type == PhpDocTokenTypes.DOC_STRING) {
            if (!useTextLevelSpellchecker) {
              consumer.consumeToken(el, PlainTextSplitter.getInstance());
            }
          }
          else if (type == PhpDocTokenTypes.DOC_IGNORED) {
            if (!useTextLevelSpellchecker) {
              consumer.consumeToken(el, PlainTextSplitter.getInstance());
            }
          }
          else {
            // Any other element is consumed as one token with the identifier splitter, even when
            // the flag is on.
            consumer.consumeToken(el, splitter);
          }
        }
      });
    }
  }

  /**
   * The names include the leading `@` because they are compared with PhpDocTag.getName().
   */
  public static final Set<String> EXCLUDED_TAGS = Set.of(
    "@author", "@see", "@link", "@file", "@package", "@subpackage", "@filesource"
  );

  public boolean useTextLevelSpellchecking() {
    // Reads the registry key on every call and defaults to false when the key is absent.
    return Registry.is("spellchecker.grazie.enabled", false);
  }
  public boolean useTextLevelSpellchecking(PsiElement element) {
    // Returns the same flag as above, except that it is always false for doc comments.
    return Registry.is("spellchecker.grazie.enabled", false) && !(element instanceof PhpDocComment);
  }

  @Override
  public @Nullable TextRange getRenameIdentifierRange(@NotNull PsiElement nameIdentifier) {
    if (nameIdentifier instanceof LeafPsiElement) {
      // Only PHP variable tokens get a range. For `$name` at offsets 10 to 15 the range becomes 11
      // to 15, so only the name part is renamed.
      if (((LeafPsiElement)nameIdentifier).getElementType() != PhpTokenTypes.VARIABLE) {
        return null;
      }
      TextRange range = nameIdentifier.getTextRange();
      if (nameIdentifier.getText().startsWith("$")) {
        range = new TextRange(range.getStartOffset() + 1, range.getEndOffset());
      }
      return range;
    }
    return null;
  }

  private static void processTextWithEscapedChars(@NotNull String text, @NotNull PsiElement originalElement,
                                                  boolean isSingleQuoteLiteral, TokenConsumer consumer) {
    // Single-quoted and nowdoc text is consumed whole as plain text, with backslashes left in
    // place.
    if (isSingleQuoteLiteral) {
      consumer.consumeToken(originalElement, PlainTextSplitter.getInstance());
      return;
    }

    // A merged pair keeps the token type of the left range, so the result still counts as
    // non-escape text.
    BinaryOperator<Pair<TextRange, IElementType>> merger = (a, b) -> Pair.create(a.first.union(b.first), a.second);
    // The literal is split into typed ranges. When a non-escape range starts with a backslash and
    // is followed by a non-escape range that does not, the two are joined. Recognized escape
    // ranges are then dropped. Each remaining range is consumed with its own start offset, so
    // reported typos line up with the element text.
    StreamEx.of(new PhpStringUtil.StringLiteralSpliterator(text, false))
      .collapse(
        (range1, range2) ->
          !StringEscapesTokenTypes.STRING_LITERAL_ESCAPES.contains(range1.second) && StringUtil.startsWith(text, range1.first.getStartOffset(), "\\") &&
          !StringEscapesTokenTypes.STRING_LITERAL_ESCAPES.contains(range2.second) && !StringUtil.startsWith(text, range2.first.getStartOffset(), "\\"),
        merger)
      .filter((pair -> !StringEscapesTokenTypes.STRING_LITERAL_ESCAPES.contains(pair.second)))
      .forEach(pair -> {
        TextRange range = pair.first;
        String substring = range.substring(text);
        consumer.consumeToken(originalElement, substring, false, range.getStartOffset(), TextRange.allOf(substring),
                              PlainTextSplitter.getInstance());
      });
  }

  private static class StringLiteralTokenizer extends Tokenizer<PsiElement> {
    @Override
    public void tokenize(@NotNull PsiElement element, @NotNull TokenConsumer consumer) {
      String text = element.getText();
      // Elements without an AST node, and empty text, produce no tokens.
      if (element.getNode() == null || StringUtil.isEmpty(text)) {
        return;
      }

      StringLiteralExpression php = PhpPsiUtil.getParentOfClass(element, StringLiteralExpression.class);
      // Without an enclosing literal the quoting style cannot be known, so nothing is consumed.
      if (php == null) return;

      // Only text containing a backslash needs escape-aware splitting; any other text is consumed
      // whole.
      if (StringUtil.contains(text, "\\")) {
        // Nowdoc is treated like single quotes, so no escape splitting is applied to it.
        boolean singleQuoted = php.isSingleQuote() || PhpHeredocToStringIntention.isNowdoc(php);
        processTextWithEscapedChars(element.getText(), element, singleQuoted, consumer);
      }
      else {
        consumer.consumeToken(element, PlainTextSplitter.getInstance());
      }
    }
  }
}
