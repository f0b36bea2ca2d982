/*
 * Completes the PHP statement around the caret for Smart Enter. process takes the leaf just left
 * of the caret, may delete a ")" that closes an empty argument list, and climbs to the nearest
 * ancestor that PhpComplementorFactory calls a statement. appendComplement gathers the text that
 * complementors add for that subtree. appendAndAdvance inserts that text after an anchor element
 * and reformats the range, which a RangeMarker tracks. It then finds the statement again by its
 * type and puts the caret on a parse error or inserts a newline. Each commit keeps the PSI tree in
 * step with the edited document.
 */
package com.jetbrains.php.completion.smartEnter;

import com.intellij.codeInsight.editorActions.smartEnter.SmartEnterProcessor;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.project.Project;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpSmartEnterProcessor extends SmartEnterProcessor {
  private static final Logger LOG = Logger.getInstance(PhpSmartEnterProcessor.class);

  @Override
  public boolean process(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile psiFile) {
    if (!(psiFile instanceof PhpFile)) {
      return false;
    }
    // Looks one character left of the caret: for "foo()" at the start of a file the caret is at 5,
    // so offset 4 finds the ")".
    int offset = editor.getCaretModel().getOffset() - 1;
    FileViewProvider fileViewProvider = psiFile.getViewProvider();
    // Asking for PhpLanguage selects the PHP tree even when the file has views for other
    // languages.
    PsiElement currElement = fileViewProvider.findElementAt(offset, PhpLanguage.INSTANCE);
    currElement = removeFunctionParenthesis(fileViewProvider, project, editor, currElement);

    // After whitespace, step back to the previous leaf so the statement search starts from code.
    if (currElement instanceof PsiWhiteSpace) {
      currElement = PsiTreeUtil.prevLeaf(currElement);
    }

    PsiElement statement = currElement;
    // Climbs to the nearest statement ancestor. If none is found before the tree runs out, nothing
    // is edited and false is returned.
    while (statement != null && !PhpComplementorFactory.isStatement(statement)) {
      statement = statement.getParent();
    }
    if (statement == null) {
      return false;
    }

    return completeStatement(project, psiFile, editor, statement);
  }

  @Nullable
  private static PsiElement removeFunctionParenthesis(@NotNull FileViewProvider fileViewProvider,
                                                      @NotNull Project project,
                                                      @NotNull Editor editor,
                                                      @Nullable PsiElement currElement) {
    // Acts only on a ")" that has no line break after it and is not followed only by ";" or a
    // closing tag. Its parent must be a call or a new expression without its own ";", and the
    // argument list before it must be empty.
    if (PhpPsiUtil.isOfType(currElement, PhpTokenTypes.chRPAREN) && !isFollowedByLineBreak(currElement) && !isLastElement(currElement)) {
      PsiElement parent = currElement.getParent();
      if ((parent instanceof FunctionReference || parent instanceof NewExpression)) {
        PsiElement lastChild = parent.getLastChild();
        if (!PhpPsiUtil.isOfType(lastChild, PhpTokenTypes.opSEMICOLON)) {
          PsiElement prev = currElement.getPrevSibling();
          if (prev != null && PhpPsiUtil.isOfType(prev, PhpElementTypes.PARAMETER_LIST) && prev.getFirstChild() == null) {
            Document doc = editor.getDocument();

            int offset = currElement.getTextRange().getStartOffset();
            doc.deleteString(offset, offset + currElement.getTextRange().getLength());
            // The commit reparses, so the lookup below sees the tree without the ")" and returns
            // the element that now starts at its old offset.
            PsiDocumentManager.getInstance(project).commitDocument(doc);
            return fileViewProvider.findElementAt(offset);
          }
        }
      }
    }
    return currElement;
  }

  /**
   * Checks the next sibling, skipping one error element. With no sibling it asks the parent
   * instead, and it gives false at the file. The result is true only for whitespace that holds a
   * newline.
   */
  private static boolean isFollowedByLineBreak(@Nullable PsiElement element) {
    if (element == null || element instanceof PsiFile) {
      return false;
    }
    PsiElement next = element.getNextSibling();
    if (next instanceof PsiErrorElement) {
      next = next.getNextSibling();
    }
    if (next == null) {
      return isFollowedByLineBreak(element.getParent());
    }
    return
      next instanceof PsiWhiteSpace && next.textContains('\n');
  }

  /**
   * Returns true if the element, or its nearest ancestor that has a following sibling, is followed only by
   * a closing tag or a semicolon (skipping whitespace and error elements), or by nothing at all.
   */
  private static boolean isLastElement(@NotNull PsiElement element) {
    PsiElement current = element;
    while (current != null && !(current instanceof PsiFile)) {
      PsiElement nextSibling = PhpPsiUtil.getNextSiblingIgnoreWhitespace(current, true);
      if (nextSibling instanceof PsiErrorElement) {
        nextSibling = PhpPsiUtil.getNextSiblingIgnoreWhitespace(nextSibling, true);
      }
      if (PhpPsiUtil.isOfType(nextSibling, PhpTokenTypes.PHP_CLOSING_TAG) || PhpPsiUtil.isOfType(nextSibling, PhpTokenTypes.opSEMICOLON)) {
        return true;
      }
      if (nextSibling != null) {
        return false;
      }
      current = current.getParent();
    }
    return true;
  }

  private boolean completeStatement(@NotNull Project project, PsiFile file, Editor editor, PsiElement statement) {
    // Complements are collected in tree order and inserted in one edit. An empty result means
    // nothing was inserted and false is returned.
    StringBuffer complementBuf = new StringBuffer();
    appendComplement(complementBuf, statement);
    String appendStr = complementBuf.toString();
    if (appendStr.length() > 0) {
      appendAndAdvance(project, file, statement, appendStr, editor);
      return true;
    }
    return false;
  }

  /**
   * Children come first, depth first, and the element's own complement follows them, so for a
   * nested node the child's text comes before the parent's. The scan stops at the first error
   * element or nested statement, so later children add nothing.
   */
  private static void appendComplement(StringBuffer buf, PsiElement element) {
    PsiElement child = element.getFirstChild();
    while (child != null) {
      if (child instanceof PsiErrorElement) {
        break;
      }
      if (PhpComplementorFactory.isStatement(child)) {
        break;
      }
      appendComplement(buf, child);
      child = child.getNextSibling();
    }
    PhpComplementor complementor = PhpComplementorFactory.getComplementor(element);
    if (complementor != null) {
      buf.append(complementor.getComplement(element));
    }
  }

  private void appendAndAdvance(@NotNull Project project, @NotNull PsiFile file, @NotNull PsiElement statement, String complement, @NotNull Editor editor) {
    // The start offset and type are saved before editing because the commits and reformat below
    // rebuild the tree.
    int rangeStart = statement.getTextRange().getStartOffset();
    IElementType statementType = statement.getNode().getElementType();

    // A complement that starts with "(" makes an if, for, while, switch or foreach keyword the
    // anchor.
    PsiElement afterElement = findElementToInsertAfter(statement, complement.startsWith("("));
    int offset = afterElement.getTextRange().getStartOffset() + afterElement.getTextRange().getLength();
    int rangeEnd = offset;
    // If the anchor ends in a newline the text goes before it. rangeEnd is not moved back, so the
    // reformat range still covers that newline.
    if (afterElement.getText().endsWith("\n")) {
      offset--;
    }
    editor.getDocument().insertString(offset, complement);
    offset += complement.length();
    editor.getCaretModel().moveToOffset(offset);
    rangeEnd += complement.length();
    // The marker follows the statement's range through reformatting, which can shift offsets.
    RangeMarker marker = editor.getDocument().createRangeMarker(rangeStart, rangeEnd);
    // The first commit lets reformatText see the inserted text. The second lets findStatementAt
    // see the reformatted tree.
    commit(editor);
    CodeStyleManager.getInstance(project).reformatText(file, marker.getStartOffset(), marker.getEndOffset());
    commit(editor);
    PsiElement newStatement = findStatementAt(file, marker.getStartOffset(), statementType);
    // Not finding the statement again is logged as an error. The one exception is a
    // "__halt_compiler()" statement when a closing tag sits at the start offset.
    if (newStatement == null) {
      PsiElement elementAtOffset = file.findElementAt(marker.getStartOffset());
      if (!PhpPsiUtil.isOfType(elementAtOffset, PhpTokenTypes.PHP_CLOSING_TAG) ||
          !"__halt_compiler()".equals(statement.getText())) {
        StringBuilder message = new StringBuilder();
        message.append("Failed to find a statement of type ").append(statement.getNode().getElementType());
        if (elementAtOffset != null) {
          message.append(", found ").append(elementAtOffset.getNode().getElementType());
        }
        LOG.error(message);
      }
    }
    else if (!moveToError(newStatement, editor, file)) {
      int enterOffset = getEnterOffset(newStatement);
      if (enterOffset >= 0) {
        doEnter(editor, enterOffset);
      }
    }
    marker.dispose();
  }

  @Nullable
  private static PsiElement findStatementAt(@NotNull PsiFile psiFile, int offset, IElementType statementType) {
    PsiElement currElement = psiFile.findElementAt(offset);
    // Climbs from the leaf to the first ancestor of the saved type. Reaching the file counts as a
    // miss and gives null.
    currElement = PsiTreeUtil.findFirstParent(currElement, element -> element instanceof PsiFile || PhpPsiUtil.isOfType(element, statementType));
    return currElement instanceof PsiFile ? null : currElement;
  }

  @NotNull
  private static PsiElement findElementToInsertAfter(@NotNull PsiElement statement, boolean withParentheses) {
    PsiElement child = statement.getFirstChild();
    PsiElement prevElement = child;
    IElementType statementType = statement.getNode().getElementType();
    while (child != null) {
      ASTNode childNode = child.getNode();
      IElementType childType = childNode != null ? childNode.getElementType() : null;
      if (PhpElementTypes.STATEMENTS.contains(childType) ||
          (childType == PhpTokenTypes.PHP_CLOSING_TAG) ||
          isStatementTerminatingSemicolon(statement, child)) {
        if (prevElement instanceof PsiWhiteSpace) {
          PsiElement prevNonSpace = prevElement.getPrevSibling();
          if (prevNonSpace != null) {
            return prevNonSpace;
          }
        }
        return prevElement;
      }
      else if ((statementType == PhpElementTypes.CASE ||
                statementType == PhpElementTypes.CASE_DEFAULT) &&
               child instanceof PsiErrorElement) {
        return prevElement;
      }
      else if (withParentheses && (childType == PhpTokenTypes.kwIF ||
                                   childType == PhpTokenTypes.kwFOR ||
                                   childType == PhpTokenTypes.kwWHILE ||
                                   childType == PhpTokenTypes.kwSWITCH ||
                                   childType == PhpTokenTypes.kwFOREACH)) {
        return child;
      }
      else if (childType == PhpTokenTypes.LINE_COMMENT || childType == PhpTokenTypes.C_STYLE_COMMENT || childType == PhpDocElementTypes.DOC_COMMENT) {
        if (prevElement instanceof PsiWhiteSpace) {
          PsiElement beforeSpace = prevElement.getPrevSibling();
          if (beforeSpace != null) {
            return beforeSpace;
          }
        }
        return prevElement;
      } else if (childType == PhpElementTypes.POSTFIX_EXPRESSION) {
        PsiElement firstChild = child.getFirstChild();
        if (firstChild.getNode().getElementType() == PhpElementTypes.FUNCTION_CALL) {
          return firstChild;
        }
      }
      prevElement = child;
      child = child.getNextSibling();
    }
    PsiElement lastClosingTag = findFirstClosingTag(statement);
    if (lastClosingTag != null) {
      PsiElement elementBeforeClosingTag = getElementBefore(lastClosingTag);
      if (elementBeforeClosingTag != null) {
        return elementBeforeClosingTag;
      }
    }
    return statement;
  }

  /**
   * Only a ";" that is the statement's last child counts, so semicolons inside, for example, a for
   * header do not end the scan.
   */
  private static boolean isStatementTerminatingSemicolon(@NotNull PsiElement statement, @NotNull PsiElement element) {
    IElementType type = element.getNode().getElementType();
    return
      type == PhpTokenTypes.opSEMICOLON &&
      statement.getLastChild() == element;

  }

  @Nullable
  private static PsiElement findFirstClosingTag(@NotNull PsiElement element) {
    PsiElement child = element.getFirstChild();
    while (child != null) {
      if (PhpPsiUtil.isOfType(child, PhpTokenTypes.PHP_CLOSING_TAG)) {
        return child;
      }

      PsiElement closingTag = findFirstClosingTag(child);
      if (closingTag != null) {
        return closingTag;
      }
      else {
        child = child.getNextSibling();
      }
    }
    return null;
  }

  @Nullable
  private static PsiElement getElementBefore(@Nullable PsiElement element) {
    if (element == null || element instanceof PsiFile) {
      return null;
    }
    PsiElement prev = element.getPrevSibling();
    return prev != null ? prev : getElementBefore(element.getParent());
  }

  private static boolean moveToError(PsiElement element, Editor editor, PsiFile psiFile) {
    if (psiFile == null) return false;

    // Searches all descendants, not only direct children, and the first error found decides the
    // caret.
    PsiElement errorElement = PsiTreeUtil.findChildOfType(element, PsiErrorElement.class);
    int offset;
    if (errorElement != null) {
      offset = errorElement.getTextOffset();

      // In a case, the caret goes to the end of the whitespace after the error rather than onto
      // the error.
      if (PhpPsiUtil.isOfType(element, PhpElementTypes.CASE)) {
        PsiElement next = errorElement.getNextSibling();
        if (next instanceof PsiWhiteSpace) {
          offset = next.getTextRange().getEndOffset();
        }
      }

      editor.getCaretModel().moveToOffset(offset);
      return true;
    }
    return false;
  }

  private void doEnter(Editor editor, int enterOffset) {
    // Inserts the newline, puts the caret after it, and re-indents that line. The commit leaves
    // the PSI tree current.
    editor.getDocument().insertString(enterOffset, "\n");
    editor.getCaretModel().moveToOffset(++enterOffset);

    Project project = editor.getProject();
    if (project != null) {
      CodeStyleManager.getInstance(project).adjustLineIndent(editor.getDocument(), enterOffset);
    }
    commit(editor);
  }

  /**
   * Checks run in order and the first hit wins. The returned offset is just inside the statement's
   * brace block, after a comma that follows an array element, after a class or switch "{", or
   * after a case or control statement colon. Otherwise it returns -1.
   */
  private static int getEnterOffset(PsiElement statement) {
    IElementType statementType = statement.getNode().getElementType();
    PsiElement group = statement;
    if (!PhpElementTypes.ANY_GROUP_STATEMENT.contains(statementType)) {
      group = PhpPsiUtil.getChildOfType(statement, PhpElementTypes.ANY_GROUP_STATEMENT);
    }

    // In a try with catch or finally, the newline goes into the last block rather than the try
    // body.
    if (statementType == PhpElementTypes.TRY) {
      PsiElement lastTryChild = statement.getLastChild();
      if (lastTryChild != null && PhpPsiUtil.isOfType(lastTryChild, PhpElementTypes.CATCH, PhpElementTypes.FINALLY)) {
        PsiElement catchOrFinallyGroup = lastTryChild.getLastChild();
        if (PhpPsiUtil.isOfType(catchOrFinallyGroup, PhpElementTypes.ANY_GROUP_STATEMENT)) {
          group = catchOrFinallyGroup;
        }
      }
    }
    if (group != null) {
      PsiElement lBrace = PhpPsiUtil.getChildOfType(group, PhpTokenTypes.chLBRACE);
      if (lBrace != null) {
        // The position just after the one-character brace: a "{" starting at 20 gives 21.
        return lBrace.getTextRange().getStartOffset() + 1;
      }
    }
    if (statementType == PhpElementTypes.HASH_ARRAY_ELEMENT || PhpComplementorFactory.isSimpleArrayValue(statement.getNode())) {
      PsiElement next = statement.getNextSibling();
      if (next instanceof PsiWhiteSpace) {
        next = next.getNextSibling();
      }
      if (PhpPsiUtil.isOfType(next, PhpTokenTypes.opCOMMA)) {
        return next.getTextRange().getEndOffset();
      }
    }
    if (statementType == PhpStubElementTypes.CLASS || statementType == PhpElementTypes.SWITCH) {
      PsiElement lBrace = PhpPsiUtil.getChildOfType(statement, PhpTokenTypes.chLBRACE);
      if (lBrace != null) {
        return lBrace.getTextRange().getEndOffset();
      }
    }
    if (statementType == PhpElementTypes.CASE || statementType == PhpElementTypes.CASE_DEFAULT || PhpComplementorFactory.isControlStatement(statement)) {
      PsiElement colon = PhpPsiUtil.getChildOfType(statement, PhpTokenTypes.opCOLON);
      if (colon != null) {
        return colon.getTextRange().getEndOffset();
      }
    }
    return -1;
  }
}
