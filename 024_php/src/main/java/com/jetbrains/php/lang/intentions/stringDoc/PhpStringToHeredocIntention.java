/*
 * Converts a quoted PHP string literal into a heredoc (from double quotes) or a nowdoc (from
 * single quotes). isAvailable picks the label from the literal type via stringLiteral. invoke asks
 * for a tag name, strips the quotes and unescapes the content, and builds the doc text. It then
 * edits the document in order: first the text after the expression up to a following semicolon,
 * then the expression itself, then it commits. The semicolon edit lies after the expression, so
 * doing it first leaves the expression offsets valid.
 */
package com.jetbrains.php.lang.intentions.stringDoc;

import com.intellij.codeInsight.intention.PsiElementBaseIntentionAction;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.refactoring.rename.PhpHeredocRenameHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpStringToHeredocIntention extends PsiElementBaseIntentionAction {
  public static final String FAMILY_NAME = "Convert string literal to HEREDOC/NOWDOC";
  public static final String HEREDOC_NAME = "Convert string literal to HEREDOC";
  public static final String NOWDOC_NAME = "Convert string literal to NOWDOC";
  private static final String SINGLE_QUOTE = "'";
  public static final String SLASH = "\\";
  public static final String DOUBLE_QUOTE = "\"";
  public static final String HEREDOC_BEGIN = "<<<";

  /**
   * Looks at the element starting right at the expression end, skipping at most one whitespace
   * element. It returns that element when it is a semicolon and null otherwise, so a comment
   * before the semicolon yields null.
   */
  static PsiElement hasSemicolon(@NotNull final PsiElement expression) {
    PsiFile file = expression.getContainingFile();
    int nextElementOffset = expression.getTextRange().getEndOffset();
    PsiElement nextElement = PsiUtilCore.getElementAtOffset(file, nextElementOffset);
    if (nextElement instanceof PsiWhiteSpace) {
      int end = nextElement.getTextRange().getEndOffset();
      nextElement = PsiUtilCore.getElementAtOffset(file, end);
    }
    if (PhpPsiUtil.isOfType(nextElement, PhpTokenTypes.opSEMICOLON)) {
      return nextElement;
    } else {
      return null;
    }
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return FAMILY_NAME;
  }

  public void invoke(@NotNull final Project project, final Editor editor, @NotNull final PsiElement element) throws IncorrectOperationException {
    String name = "TAG";
    boolean isSingleQuoted = PhpPsiUtil.isOfType(element, PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE);
    // Also true when the caret is on a non-literal part of an interpolated double-quoted string,
    // through the complexDoubleQuoteString case in stringLiteral.
    boolean doubleQuoted = PhpPsiUtil.isOfType(element, PhpTokenTypes.STRING_LITERAL) || stringLiteral(element, PhpTokenTypes.STRING_LITERAL);
    final PsiElement stringExpression = getStringExpression(element);

    if (isSingleQuoted || doubleQuoted) {
      if (!ApplicationManager.getApplication().isHeadlessEnvironment()) {
        // In a headless environment no dialog is shown and the tag stays "TAG"; a null name from
        // the dialog aborts before any edit.
        name = getName(project, name, stringExpression, doubleQuoted);
      }
      if (name == null) {
       return;
      }

      String text = stringExpression.getText();

      // Drops the first and last characters, the quotes: "a\"b" gives a\"b, which unescapeSymbols
      // turns into a"b.
      String cutted = text.substring(1, text.length() - 1);
      cutted = unescapeSymbols(cutted, isSingleQuoted);
      String docChar = isSingleQuoted ? SINGLE_QUOTE : "";
      if (isSingleQuoted) {
        // A name entered as "TAG" in double quotes is reduced to TAG, so the nowdoc opener becomes
        // <<<'TAG' rather than <<<'"TAG"'.
        name = cutQuotes(name);
      }
      int length = cutted.length();
      // The closing tag always uses cutQuotes, since it is a bare identifier. With the name TAG,
      // 'ab' becomes <<<'TAG', newline, ab, newline, TAG; empty content skips the middle line.
      String docText =
        HEREDOC_BEGIN + docChar + name + docChar + "\n" + (length > 0 ? cutted + "\n" : "") + cutQuotes(name);

      PsiFile file = element.getContainingFile();
      PsiDocumentManager manager = PsiDocumentManager.getInstance(file.getProject());
      final Document doc = editor.getDocument();
      int expressionTextOffset = stringExpression.getTextOffset();
      int expressionEnd = expressionTextOffset + stringExpression.getTextLength();
      PsiElement semicolon = hasSemicolon(stringExpression);
      if (semicolon != null) {
        String toReplace = ";";
        PsiElement thisStatement = PhpPsiUtil.getParentByCondition(element, Statement.INSTANCEOF);
        if (thisStatement != null) {
          PsiElement nextStatement = PhpPsiUtil.getNextSiblingIgnoreWhitespace(thisStatement, true);
          //break the line after the semicolon if it is on the last line or shares its line with other code
          int semicolonLineNumber = doc.getLineNumber(semicolon.getTextOffset());
          // A newline is added after the semicolon in three cases: it is on the document's last
          // line, the next statement starts on its line, or the statement continues past it. This
          // keeps the closing tag line from running into following code.
          if (semicolonLineNumber == doc.getLineCount() - 1 || nextStatement != null &&
              semicolonLineNumber == doc.getLineNumber(nextStatement.getTextOffset()) ||
              thisStatement.getTextRange().getEndOffset() > semicolon.getTextOffset() + 1) {
                                        toReplace += "\n";
          }
        }
        // Replaces everything from the expression end through the semicolon, including any
        // whitespace in between, so the semicolon directly follows the closing tag.
        doc.replaceString(expressionEnd, semicolon.getTextOffset() + 1, toReplace);
      }
      else {
        //no semicolon follows, so end the closing tag line here
        docText += "\n";
      }

      doc.replaceString(expressionTextOffset, expressionEnd, docText);

      manager.commitDocument(doc);
    }
  }

  public static String cutQuotes(@NotNull final String name) {
    String result = name;
    if (PhpNameUtil.isPhpIdentifierInDoubleQuotes(name)) {
      result = name.substring(1, name.length() - 1);
    }
    return result;
  }

  /**
   * Single-quoted: \' becomes ' before \\ becomes \, so a\'b\\c turns into a'b\c. Double-quoted:
   * only \" becomes ", since other escapes mean the same inside a heredoc.
   */
  private static String unescapeSymbols(String arg, final boolean isSingleQuoted) {
    if (isSingleQuoted) {
      arg = arg.replace(SLASH + SINGLE_QUOTE, SINGLE_QUOTE);
      arg = arg.replace(SLASH + SLASH, SLASH);
    } else {
      arg = arg.replace(SLASH + DOUBLE_QUOTE, DOUBLE_QUOTE);
    }
    return arg;
  }

  /**
   * Delegates to the rename dialog with "TAG" as default; invoke treats a null result as a cancel.
   */
  public String getName(final Project project, final String name, final PsiElement e, final boolean doubleQuotes) {
    return PhpHeredocRenameHandler.getNameFromDialog(project, "Enter tag name", e, name, doubleQuotes, true);
  }

  public boolean isAvailable(@NotNull final Project project, final Editor editor, @NotNull final PsiElement element) {
    if (!PhpWorkaroundUtil.isIntentionAvailable(element)) {
      return false;
    }
    final ASTNode node = element.getNode();
    if (node == null) return false;

    // Single quotes are tested first, and each match also sets the shown label.
    if (stringLiteral(element, PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE)) {
      setText(NOWDOC_NAME);
      return true;
    }
    else if (stringLiteral(element, PhpTokenTypes.STRING_LITERAL)) {
      setText(HEREDOC_NAME);
      return true;
    }
    return false;
  }

  private static boolean stringLiteral(@Nullable final PsiElement element, @NotNull final IElementType elementType) {
    if (element != null) {
      final PsiElement stringExpression = getStringExpression(element);
      // True when the enclosing string expression begins with an opening double-quote token, which
      // lets interpolated strings qualify only for the STRING_LITERAL check.
      final boolean complexDoubleQuoteString =
        stringExpression != null
        && stringExpression.getNode().getFirstChildNode().getElementType() == PhpTokenTypes.chLDOUBLE_QUOTE
        && elementType == PhpTokenTypes.STRING_LITERAL;
      if (element.getNode().getElementType() == elementType || complexDoubleQuoteString){
        return true;
      }
    }
    return false;
  }

  private static PsiElement getStringExpression(@NotNull final PsiElement e){
    return PhpPsiUtil.getParentByCondition(e, StringLiteralExpression.INSTANCEOF);
  }
}
