/*
 * Unescapes text copied from inside PHP string-literal tokens, and escapes text pasted into a
 * string literal to match that literal's quoting. In both directions, the single-quoted or nowdoc
 * case and the double-quoted or heredoc case get different escaping.
 */
package com.jetbrains.php.actions.copyPaste;

import com.intellij.codeInsight.editorActions.CopyPastePreProcessor;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RawText;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.intentions.PhpReplaceQuotesIntention;
import com.jetbrains.php.lang.intentions.stringDoc.PhpHeredocToStringIntention;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.util.PhpStringUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCopyPasteProcessor implements CopyPastePreProcessor {
  @Nullable
  public String preprocessOnCopy(PsiFile file, int[] startOffsets, int[] endOffsets, String text) {
    // Starts true so each fragment must pass every check below; with no fragments the loop is
    // skipped and the text is unescaped as double-quoted.
    boolean isString = true;
    boolean isSingle = false;
    for (int numOfFragment = 0; numOfFragment < startOffsets.length; numOfFragment++) {
      int startOffset = startOffsets[numOfFragment];
      PsiElement element = file.findElementAt(startOffset);
      if (element == null || !PhpReplaceQuotesIntention.isStringLiteral(element)) {
        isString = false;
        break;
      }
      // A fragment that starts inside a literal token but runs past its end, such as one spanning
      // two strings, disables unescaping.
      if (startOffset < element.getTextRange().getStartOffset() || endOffsets[numOfFragment] > element.getTextRange().getEndOffset()) {
        isString = false;
        break;
      }
      boolean isSingleCur = PhpPsiUtil.isOfType(element, PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE) ||
                            PhpPsiUtil.isOfType(element, PhpTokenTypes.chRSINGLE_QUOTE) ||
                            PhpPsiUtil.isOfType(element, PhpTokenTypes.chLSINGLE_QUOTE);
      // The first fragment fixes the quote kind; a later fragment of the other kind stops the
      // unescaping, since one mode is applied to the whole text.
      if (numOfFragment == 0) {
        isSingle = isSingleCur;
      } else if (isSingle != isSingleCur) {
        isString = false;
        break;
      }
    }
    if (isString) {
      return PhpStringUtil.unescapeText(text, isSingle, "\\n", "\\t");
    }
    return null;
  }

  @NotNull
  public String preprocessOnPaste(Project project, PsiFile file, Editor editor, final String text, RawText rawText) {
    String returnText = text;
    if (file instanceof PhpFile) {
      CaretModel caretModel = editor.getCaretModel();
      SelectionModel selectionModel = editor.getSelectionModel();
      // With a non-empty selection, the selection start is where the pasted text lands; otherwise
      // the caret offset is used.
      int selectionStart =
        selectionModel.getSelectionStart() != selectionModel.getSelectionEnd()
        ? selectionModel.getSelectionStart()
        : caretModel.getOffset();
      PsiElement element = file.findElementAt(selectionStart);
      StringLiteralExpression parent = PsiTreeUtil.getParentOfType(element, StringLiteralExpression.class);
      // The offset test skips pasting at the literal's first token, where text would land before
      // the string; a null element yields a null parent, so element is never dereferenced when
      // null.
      if (parent != null && parent.getTextOffset() < element.getTextOffset()) {
        if (!parent.isHeredoc()) {
          returnText = PhpStringUtil.escapeText(text, parent.isSingleQuote(), '\\', '$', '\n', '\t');
        }
        else {
          // Nowdoc bodies are escaped with a single-quote delimiter; other heredocs with a
          // double-quote delimiter.
          boolean isNowdoc = PhpHeredocToStringIntention.isNowdoc(parent);
          returnText = PhpStringUtil.escapeText(text, isNowdoc, isNowdoc ? '\'' : '"', '\\', '$', '\n', '\t');
        }
      }
    }

    return returnText;
  }
}
