/*
 * Adjusts text moving through the clipboard for PHP files. On copy, a selection that lies wholly
 * inside string literal tokens of one quote kind is unescaped, so the clipboard holds the text as
 * the string means it. On paste inside a string literal, the text is escaped by the rules of that
 * literal's kind. On paste elsewhere, with no selection and the smart-keys setting on, PHP open
 * and close tags are stripped when the caret sits in PHP code between tags and outside comments.
 * That check pairs the file's tags in offset order into ranges.
 */
package com.jetbrains.php.actions.copyPaste;

import com.intellij.codeInsight.editorActions.CopyPastePreProcessor;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RawText;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.SmartList;
import com.intellij.util.containers.TreeTraversal;
import com.jetbrains.php.completion.smartEnter.PhpSmartKeysConfiguration;
import com.jetbrains.php.lang.intentions.PhpReplaceQuotesIntention;
import com.jetbrains.php.lang.intentions.stringDoc.PhpHeredocToStringIntention;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpExpressionCodeFragment;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.util.PhpStringUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCopyPasteProcessor implements CopyPastePreProcessor {
  public static final TokenSet OPEN_TAGS_TOKEN_SET = TokenSet.create(PhpTokenTypes.PHP_OPENING_TAG, PhpTokenTypes.PHP_ECHO_OPENING_TAG);

  @Override
  public @Nullable String preprocessOnCopy(PsiFile file, int[] startOffsets, int[] endOffsets, String text) {
    // 0 - not yet known, 1 - single-quoted, 2 - double-quoted
    int quoteType = 0;
    boolean allowEscaping = true;
    for (int i = 0; i < startOffsets.length; i++) {
      PsiElement startElement = file.findElementAt(startOffsets[i]);
      if (startElement != null && PhpReplaceQuotesIntention.isStringLiteral(startElement)
      ) {
        if(startOffsets[i] < startElement.getTextRange().getStartOffset()){
          allowEscaping = false;
          break;
        }
        // A range running past the end of its literal token also covers code outside the string,
        // so nothing is unescaped.
        if(endOffsets[i] > startElement.getTextRange().getEndOffset()){
          allowEscaping = false;
          break;
        }
        boolean isSingleQuotes = PhpPsiUtil.isOfType(startElement, PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE)
                || PhpPsiUtil.isOfType(startElement, PhpTokenTypes.chRSINGLE_QUOTE)
                || PhpPsiUtil.isOfType(startElement, PhpTokenTypes.chLSINGLE_QUOTE);
        // The first literal fixes the quote kind; a later caret in a literal of the other kind
        // falls through to the reject below, because one text cannot be unescaped by both rules.
        if (quoteType == 0) {
          quoteType = isSingleQuotes ? 1 : 2;
        }
        if (isSingleQuotes && quoteType == 1
            || !isSingleQuotes && quoteType == 2
        ) {
          continue;
        }
      }
      allowEscaping = false;
      break;
    }
    return allowEscaping ? PhpStringUtil.unescapeText(text, quoteType == 1, "\\n", "\\t", "\\r", "\\\\") : null;
  }

  @Override
  public @NotNull String preprocessOnPaste(Project project, PsiFile file, Editor editor, String text, RawText rawText) {
    if (file instanceof PhpFile) {
      final CaretModel caretModel = editor.getCaretModel();
      final SelectionModel selectionModel = editor.getSelectionModel();
      // With a selection the pasted text replaces it, so its start is the place to inspect rather
      // than the caret.
      int offset = selectionModel.getSelectionStart() != selectionModel.getSelectionEnd() ? selectionModel.getSelectionStart(): caretModel.getOffset();
      final PsiElement element = file.findElementAt(offset);
      final StringLiteralExpression string = PsiTreeUtil.getParentOfType(element, StringLiteralExpression.class);
      // The literal must start before the token at the offset, so a caret on the opening quote
      // itself counts as outside the string.
      if (string != null && string.getTextOffset() < element.getTextOffset()) {
        if (!string.isHeredoc()) {
          boolean singleQuote = string.isSingleQuote();
          char delim = singleQuote ? '\'' : '"';
          // Wraps the text in the literal's own delimiter and parses it. If the result is a
          // concatenation exactly two chars longer than the text, the paste already closes and
          // reopens the string, and it is kept raw. Example: pasting x' . $y . 'z into a
          // single-quoted string parses as 'x' . $y . 'z'.
          BinaryExpression s = PhpPsiElementFactory.createFirstFromText(project, BinaryExpression.class, delim + text + delim);
          if (s != null && PhpPsiUtil.isOfType(s, PhpElementTypes.CONCATENATION_EXPRESSION) && s.getTextLength() == text.length() + 2) {
            return text;
          }
          if (!singleQuote) {
            final int localOffset = offset - string.getTextOffset();
            // localOffset is at least 1 because the literal starts before the offset. After a '{',
            // text starting with '$' forms a {$var} interpolation and is left unescaped.
            if (string.getText().charAt(localOffset - 1) != '{' || !text.startsWith("$")) {
              text = PhpStringUtil.escapeText(text, false, '\\', '$', '\n', '\t', '\r');
            }
          }
          else {
            text = PhpStringUtil.escapeText(text, true, '\\', '$', '\n', '\t', '\r');
          }
        }
        else {
          // A nowdoc is escaped by the single-quoted rules and a heredoc by the double-quoted
          // ones, each also passing its quote character.
          final boolean isNowDoc = PhpHeredocToStringIntention.isNowdoc(string);
          text = PhpStringUtil.escapeText(text, isNowDoc, isNowDoc ? '\'' : '"', '\\', '$', '\n', '\t', '\r');
        }
      }
      else if (!selectionModel.hasSelection()
               && PhpSmartKeysConfiguration.getInstance().isRemovePhpTagsWhilePastingByDefault()
               && inSuitablePhpContext((PhpFile)file, element, offset)){
        return PhpOpenCloseTagsRemoveProcessor.removeOpenAndCloseTags(project, text);
      }
    }
    return text;
  }

  /**
   * Expression code fragments are never suitable. The search for a comment climbs from the element
   * and is bounded by Statement.INSTANCEOF. The offset must fall inside one of the ranges between
   * tags.
   */
  private static boolean inSuitablePhpContext(@NotNull PhpFile file, PsiElement elementAt, int offset) {
    if (file instanceof PhpExpressionCodeFragment) {
      return false;
    }
    return PhpPsiUtil.getParentByCondition(elementAt, false, element -> element instanceof PsiComment, Statement.INSTANCEOF) == null &&
           collectRangesBetweenPhpTags(file).stream().anyMatch(r -> r.containsOffset(offset));
  }

  /**
   * Walks tags in offset order, expecting open and close to alternate. Two opens in a row, or a
   * close with no open, yields an empty list, so no offset is suitable. A trailing open with no
   * close gives a range to the end. Example: <?php a ?> b <?php c gives [5, start of ?>] and [end
   * of second <?php, Integer.MAX_VALUE].
   */
  private static @NotNull Collection<TextRange> collectRangesBetweenPhpTags(@NotNull PsiElement file) {
    List<TextRange> result = new SmartList<>();
    ASTNode openTag = null;
    for (ASTNode phpTag : getPhpTagsSortedByOffset(file.getNode())) {
      if (OPEN_TAGS_TOKEN_SET.contains(phpTag.getElementType())) {
        if (openTag != null) return Collections.emptyList();
        openTag = phpTag;
      }
      else {
        if (openTag == null) return Collections.emptyList();
        result.add(getRangeBetweenTags(openTag, phpTag));
        openTag = null;
      }
    }
    if (openTag != null) {
      result.add(getRangeBetweenTags(openTag, null));
    }
    return result;
  }

  private static @NotNull TreeSet<ASTNode> getPhpTagsSortedByOffset(ASTNode node) {
    // Ordered by start offset only, so nodes sharing a start offset keep just the first added.
    TreeSet<ASTNode> phpTags = new TreeSet<>(Comparator.comparingInt(ASTNode::getStartOffset));
    if (node != null) {
      SyntaxTraverser.astTraverser(node).traverse(TreeTraversal.PRE_ORDER_DFS).forEach(it -> {
        if (OPEN_TAGS_TOKEN_SET.contains(it.getElementType()) || it.getElementType() == PhpTokenTypes.PHP_CLOSING_TAG) {
          phpTags.add(it);
        }
      });
    }
    return phpTags;
  }

  /**
   * The range starts after the open tag and ends where the close tag starts. Integer.MAX_VALUE
   * stands in for the end when no close tag follows.
   */
  private static @NotNull TextRange getRangeBetweenTags(@NotNull ASTNode openTag, @Nullable ASTNode closeTag) {
    int startOffset = openTag.getTextRange().getEndOffset();
    if (closeTag == null) {
      return TextRange.create(startOffset, Integer.MAX_VALUE);
    }
    return TextRange.create(startOffset, closeTag.getTextRange().getStartOffset());
  }
}
