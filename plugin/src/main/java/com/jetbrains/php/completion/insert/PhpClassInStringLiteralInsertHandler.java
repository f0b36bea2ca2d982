/*
 * Inserts a chosen PHP completion item into the document, rewriting class names to their qualified
 * form and escaping the text when it lands in a PHP string literal outside a doc comment. One
 * stateless instance from getInstance serves every insertion, and handleInsert builds the text,
 * overwrites the token span, then moves the caret.
 */
package com.jetbrains.php.completion.insert;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiUtilCore;
import com.jetbrains.php.completion.PhpLookupElement;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.util.PhpStringUtil;

import org.jetbrains.annotations.NotNull;

public class PhpClassInStringLiteralInsertHandler implements InsertHandler<PhpLookupElement> {
  /**
   * Holds no state, so one shared object can serve all insertions; the private constructor keeps
   * it the only instance.
   */
  private static final PhpClassInStringLiteralInsertHandler INSTANCE = new PhpClassInStringLiteralInsertHandler();

  private PhpClassInStringLiteralInsertHandler() {
  }

  public static PhpClassInStringLiteralInsertHandler getInstance() {
    return INSTANCE;
  }

  @Override
  public void handleInsert(@NotNull InsertionContext context, @NotNull PhpLookupElement lookupElement) {
    PhpNamedElement namedElement = lookupElement.getNamedElement();
    String resultString = lookupElement.getLookupString();
    String fqn = namedElement != null ? namedElement.getFQN() : "";

    if ((namedElement instanceof PhpClass)) {
      // Class names follow what was typed: a lookup string starting with a backslash yields the
      // raw FQN, otherwise its presentable form.
      resultString = resultString.startsWith("\\") ? fqn : PhpLangUtil.toPresentableFQN(fqn);
    }

    Editor editor = context.getEditor();
    PsiElement element = PsiUtilCore.getElementAtOffset(context.getFile(), context.getStartOffset());

    // Escaping applies only to string literal tokens outside any PhpDoc comment, so names in doc
    // comments go in unescaped.
    if (PhpPsiUtil.getParentByCondition(element, PhpDocComment.INSTANCEOF) == null && PhpPsiUtil.isOfType(element, PhpTokenTypes.STRING_LITERAL)) {
      // Doubled backslashes collapse to single ones first, so a name that is already escaped is
      // not escaped twice.
      resultString = resultString.replace("\\\\", "\\");
      resultString = PhpStringUtil.escapeText(resultString, false);
    }

    Document document = context.getDocument();
    // The replacement starts at the token's own text offset, not the completion start, so any text
    // of that token before the start offset is overwritten too.
    document.replaceString(element.getTextOffset(), context.getTailOffset(), resultString);
    editor.getCaretModel().moveToOffset(context.getTailOffset());
  }
}
