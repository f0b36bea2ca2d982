/*
 * Rewrites the single- or double-quoted PHP string literal at the caret as a NOWDOC or HEREDOC
 * with the same content. isAvailable and invoke resolve the caret element the same basic way: a
 * closing quote token is swapped for its previous sibling, and stringLiteral decides the kind of
 * literal. invoke asks for a tag name and strips the quotes and the leading binary prefix. It
 * unescapes the body, builds the doc text, edits the editor document directly and finally commits
 * it so the PSI matches the new text.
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

import static com.jetbrains.php.lang.psi.PhpPsiUtil.isOfType;

public class PhpStringToHeredocIntention extends PsiElementBaseIntentionAction {
  public static final String FAMILY_NAME = "Convert string literal to HEREDOC/NOWDOC";
  public static final String HEREDOC_NAME = "Convert string literal to HEREDOC";
  public static final String NOWDOC_NAME = "Convert string literal to NOWDOC";
  private static final String SINGLE_QUOTE = "'";
  public static final String SLASH = "\\";
  public static final String DOUBLE_QUOTE = "\"";
  public static final String HEREDOC_BEGIN = "<<<";

  /**
   * Looks at the token starting right at the literal's end offset, skipping at most one whitespace
   * element. It returns that token only if it is a semicolon, and returns null otherwise.
   */
  static PsiElement hasSemicolon(PsiElement expression) {
    PsiFile file = expression.getContainingFile();
    int nextElementOffset = expression.getTextRange().getEndOffset();
    PsiElement nextElement = PsiUtilCore.getElementAtOffset(file, nextElementOffset);
    if (nextElement instanceof PsiWhiteSpace) {
      int end = nextElement.getTextRange().getEndOffset();
      nextElement = PsiUtilCore.getElementAtOffset(file, end);
    }
    if (isOfType(nextElement, PhpTokenTypes.opSEMICOLON)) {
      return nextElement;
    }
    return null;
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    // Default tag, kept as is when no dialog can be shown.
    String name = "TAG";
    ASTNode node = element.getNode();
    // A caret on the closing single quote is moved to the literal part before it.
    if (isOfType(node, PhpTokenTypes.chRSINGLE_QUOTE)) {
      element = element.getPrevSibling();
    }

    boolean isSingleQuoted =
      isOfType(element, PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE, PhpTokenTypes.chLSINGLE_QUOTE);
    boolean doubleQuoted =
      isOfType(element, PhpTokenTypes.STRING_LITERAL) || stringLiteral(element, PhpTokenTypes.STRING_LITERAL);


    PsiElement stringExpression = getStringExpression(element);

    if (isSingleQuoted || doubleQuoted) {
      if (!ApplicationManager.getApplication().isHeadlessEnvironment()) {
        name = getName(project, name, stringExpression, doubleQuoted);
      }

      // A null name from the dialog leaves the document untouched.
      if (name != null) {
        final String text = stringExpression.getText();
        final PsiElement firstChild = stringExpression.getFirstChild();
        // The first child is the opening quote, possibly with a binary prefix: for b'x' its text
        // is "b'", so lengthOfFirstQuote is 2 and binary becomes "b".
        final int lengthOfFirstQuote = firstChild.getTextLength();
        String binary = "";
        String firstChildText = firstChild.getText();
        if (firstChildText.startsWith("b") || firstChildText.startsWith("B")) {
          binary = firstChildText.substring(0, 1);
        }

        // Drops the opening token and the one-character closing quote, so 'it\'s' yields it\'s,
        // which unescapeSymbols turns into it's.
        String cutted = text.substring(lengthOfFirstQuote, text.length() - 1);
        cutted = unescapeSymbols(cutted, isSingleQuoted);
        // Only the NOWDOC opener quotes the tag; a double-quoted name is reduced to the bare
        // identifier first.
        String docChar = isSingleQuoted ? SINGLE_QUOTE : "";
        if (isSingleQuoted) {
          name = cutQuotes(name);
        }

        int length = cutted.length();

        // For 'it\'s' with tag TAG this gives <<<'TAG', a newline, it's, a newline, then TAG. An
        // empty literal gives no body line, so the closing tag follows the opener directly.
        String docText =
          binary + HEREDOC_BEGIN + docChar + name + docChar +
          "\n" +
          (length > 0 ? cutted + "\n" : "") +
          cutQuotes(name);


        PsiFile file = element.getContainingFile();

        PsiDocumentManager manager = PsiDocumentManager.getInstance(file.getProject());
        Document doc = editor.getDocument();

        int expressionTextOffset = stringExpression.getTextOffset();
        int expressionEnd = expressionTextOffset + stringExpression.getTextLength();
        PsiElement semicolon = hasSemicolon(stringExpression);

        if (semicolon != null) {
          // Whitespace between the literal and its semicolon is removed so the semicolon sits
          // right after the closing tag. A newline is appended when the semicolon ends the
          // document or when other code would otherwise share its line.
          String toReplace = ";";
          PsiElement thisStatement = PhpPsiUtil.getParentByCondition(element, Statement.INSTANCEOF);

          if (thisStatement != null) {
            PsiElement nextStatement = PhpPsiUtil.getNextSiblingIgnoreWhitespace(thisStatement, true);
            int semicolonLineNumber = doc.getLineNumber(semicolon.getTextOffset());
            //semicolon is on last line?
            if (semicolonLineNumber == doc.getLineCount() - 1
                //semicolon is on the line with the next statement?
                || (nextStatement != null && semicolonLineNumber == doc.getLineNumber(nextStatement.getTextOffset()))
                //the current statement has something after itself (let's add end of line before that something)
                || thisStatement.getTextRange().getEndOffset() > semicolon.getTextOffset() + 1) {
              toReplace += "\n";
            }
          }


          // This range lies after the literal, so replacing it first keeps expressionTextOffset
          // and expressionEnd valid for the replacement below.
          doc.replaceString(expressionEnd, semicolon.getTextOffset() + 1, toReplace);
        }
        else {
          //need an extra end of line if there is no semicolon
          docText += "\n";
        }

        doc.replaceString(expressionTextOffset, expressionEnd, docText);

        manager.commitDocument(doc);
      }
    }
  }

  /**
   * Strips surrounding double quotes only when the text inside them is a PHP identifier, as
   * PhpNameUtil judges it; any other name is returned unchanged.
   */
  public static String cutQuotes(String name) {
    if (PhpNameUtil.isPhpIdentifierInDoubleQuotes(name)) {
      name = name.substring(1, name.length() - 1);
    }
    return name;
  }

  /**
   * For single-quoted text both \' and \\ are unescaped. For double-quoted text only \" is
   * rewritten, and every other escape sequence is kept as written.
   */
  private static String unescapeSymbols(String arg, boolean isSingleQuoted) {
    if (isSingleQuoted) {
      arg = arg.replace("\\'", "'");
      arg = arg.replace("\\\\", "\\");
    }
    else {
      arg = arg.replace("\\\"", "\"");
    }
    return arg;
  }

  public String getName(Project project, String name, PsiElement expression, boolean doubleQuotes) {
    return PhpHeredocRenameHandler.getNameFromDialog(project, "Enter tag name", expression, name, doubleQuotes, true);
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    if (!PhpWorkaroundUtil.isIntentionAvailable(element)) return false;

    ASTNode node = element.getNode();
    // Unlike invoke, this also steps back from a closing double quote.
    if (isOfType(node, PhpTokenTypes.chRSINGLE_QUOTE) || isOfType(node, PhpTokenTypes.chRDOUBLE_QUOTE)) {
      element = element.getPrevSibling();
    }

    if (node == null) return false;
    // Single-quoted literals are offered as NOWDOC, double-quoted ones as HEREDOC.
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

  /**
   * True when the element has the given type or is an opening single quote. For STRING_LITERAL it
   * is also true when the enclosing string expression's first child is the opening double-quote
   * token. A null element gives false.
   */
  private static boolean stringLiteral(@Nullable PsiElement element, final IElementType elementType) {
    if (element != null) {
      PsiElement stringExpression = getStringExpression(element);
      boolean complexDoubleQuoteString =
        stringExpression != null && stringExpression.getNode().getFirstChildNode().getElementType() == PhpTokenTypes.chLDOUBLE_QUOTE &&
        elementType == PhpTokenTypes.STRING_LITERAL;

      if (isOfType(element, elementType, PhpTokenTypes.chLSINGLE_QUOTE) || complexDoubleQuoteString) {
        return true;
      }
    }

    return false;
  }

  /**
   * Nearest enclosing StringLiteralExpression, found through PhpPsiUtil.getParentByCondition.
   */
  private static PsiElement getStringExpression(PsiElement element) {
    return PhpPsiUtil.getParentByCondition(element, StringLiteralExpression.INSTANCEOF);
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return FAMILY_NAME;
  }
}
