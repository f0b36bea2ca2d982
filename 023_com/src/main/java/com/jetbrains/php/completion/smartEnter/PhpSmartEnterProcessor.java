/*
 * Completes an unfinished PHP statement when smart enter runs. It finds the statement around the
 * character before the caret and asks complementors for the text each of its nodes is missing. It
 * inserts that text, reformats the statement and then places the caret. Because the edit makes the
 * old tree stale, the code commits the document and finds the statement again by its start offset
 * and element type. It then moves to a parse error, or opens a line inside the statement's braces.
 */
package com.jetbrains.php.completion.smartEnter;

import com.intellij.codeInsight.editorActions.smartEnter.SmartEnterProcessor;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpSmartEnterProcessor extends SmartEnterProcessor {
  @Override
  public boolean process(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile psiFile) {
    if (!(psiFile instanceof PhpFile)) return false;

    final int offset0 = editor.getCaretModel().getOffset();
    // Looks at the character just before the caret, since the caret usually sits right after the
    // statement being typed.
    int offset = offset0 - 1;
    PsiElement e = psiFile.findElementAt(offset);
    // Trailing whitespace is stepped over so that a caret placed after spaces still reaches the
    // statement's last token.
    if (e instanceof PsiWhiteSpace) {
      e = PsiTreeUtil.prevLeaf(e);
    }
    PsiElement statement = e;
    // Climbs parents until a statement is found; with no enclosing statement the action does
    // nothing and reports false.
    while (statement != null && !PhpComplementorFactory.isStatement(statement)) {
      statement = statement.getParent();
    }
    if (statement == null) return false;
    return completeStatement(project, psiFile, editor, statement);
  }

  private boolean completeStatement(@NotNull Project project, PsiFile file, Editor editor, PsiElement statement) {
    StringBuffer complementBuf = new StringBuffer();
    appendComplement(complementBuf, statement);
    String appendStr = complementBuf.toString();
    // An empty complement means nothing is missing, so no edit is made and false is returned.
    if (appendStr.length() > 0) {
      appendAndAdvance(project, file, statement, appendStr , editor);
      return true;
    }
    return false;
  }

  private static void appendComplement(StringBuffer buf, PsiElement e) {
    // Children are visited in order, and the walk stops at the first error element or nested
    // statement, so nested statements get no complement. Inner nodes append their complements
    // before the node appends its own, which keeps the pieces in source order.
    for (PsiElement run = e.getFirstChild(); run != null && !(run instanceof PsiErrorElement) && !PhpComplementorFactory.isStatement(run); run = run.getNextSibling()) {
      appendComplement(buf, run);
    }
    PhpComplementor complementor = PhpComplementorFactory.getComplementor(e);
    if (complementor != null) {
      buf.append(complementor.getComplement(e));
    }
  }

  private void appendAndAdvance(@NotNull Project project, @NotNull PsiFile file, @NotNull PsiElement statement, String text, @NotNull Editor editor) {
    int startOffset = statement.getTextRange().getStartOffset();
    IElementType statementType = statement.getNode().getElementType();
    // A complement starting with "(" supplies a missing condition, so it goes straight after the
    // control keyword rather than at the statement's end.
    PsiElement afterElement = findElementToInsertAfter(statement, text.startsWith("("));
    int textInsertOffset = afterElement.getTextRange().getStartOffset() + afterElement.getTextRange().getLength();
    int offset = textInsertOffset;
    // Only the insert point moves back before the newline; offset keeps the end of the element, so
    // offset plus the text length still marks the statement's new end.
    if (afterElement.getText().endsWith("\n")) {
      // insert before the trailing \n
      textInsertOffset--;
    }
    editor.getDocument().insertString(textInsertOffset, text);
    editor.getCaretModel().moveToOffset(textInsertOffset + text.length());
    offset += text.length();

    // The marker follows the statement's range through reformatting, which can shift both ends.
    RangeMarker marker = editor.getDocument().createRangeMarker(startOffset, offset);
    commit(editor);

    // reformat the changed statement
    CodeStyleManager.getInstance(project).reformatText(file, marker.getStartOffset() + 1, marker.getEndOffset());
    commit(editor);

    // The old element is invalid after commit. One character past the start lands inside the
    // statement's first token, and climbing from there by element type finds the rebuilt
    // statement.
    PsiElement newStatement = findStatementAt(file, startOffset + 1, statementType);
    assert newStatement != null : "Failed to find a statement of type " + statement.getNode().getElementType();
    if (!moveToError(newStatement, editor, file)) enterInsideBraces(newStatement, editor);

    marker.dispose();
  }

  @Nullable
  private static PsiElement findStatementAt(@NotNull PsiFile psiFile, int offset, IElementType statementType) {
    PsiElement element = psiFile.findElementAt(offset);

    element = PsiTreeUtil.findFirstParent(element, new Condition<PsiElement>() {
      @Override
      public boolean value(PsiElement element) {
        // Reaching the file ends the climb, and that case is returned as null.
        return element instanceof PsiFile || element.getNode().getElementType() == statementType;
      }
    });

    return !(element instanceof PsiFile) ? element : null;
  }

  @NotNull
  private static PsiElement findElementToInsertAfter(PsiElement statement, boolean from) {
    PsiElement child = statement.getFirstChild(), prevChild = child;
    while (child != null) {
      ASTNode childNode = child.getNode();
      IElementType el = childNode != null ? childNode.getElementType() : null;

      if (PhpElementTypes.STATEMENTS.contains(el) || el == PhpTokenTypes.PHP_CLOSING_TAG || isStatementTerminatingSemicolon(statement, child)) {
        break;
      }
      if (from && (el == PhpTokenTypes.kwIF || el == PhpTokenTypes.kwFOR || el == PhpTokenTypes.kwWHILE || el == PhpTokenTypes.kwSWITCH || el == PhpTokenTypes.kwFOREACH)) {
        // With from set, the keyword itself is the anchor, so "if" becomes "if(...)".
        return child;
      }
      prevChild = child;
      child = child.getNextSibling();
    }

    if (child == null) {
      return statement;
    }

    if (prevChild instanceof PsiWhiteSpace) {
      PsiElement p = prevChild.getPrevSibling();
      if (p != null) {
        return p;
      }
    }
    return prevChild;
  }

  private static boolean isStatementTerminatingSemicolon(@NotNull PsiElement statement, @NotNull PsiElement child) {
    IElementType el = child.getNode().getElementType();
    // A semicolon only ends the scan when it is the statement's last child.
    return el == PhpTokenTypes.opSEMICOLON && statement.getLastChild() == child;
  }

  private static boolean moveToError(PsiElement statement, Editor editor, PsiFile file) {
    if (file == null) {
      return false;
    }

    // The first error element inside the rebuilt statement receives the caret.
    PsiElement error = PsiTreeUtil.findChildOfType(statement, PsiErrorElement.class);
    if (error != null) {
      editor.getCaretModel().moveToOffset(error.getTextOffset());
      return true;
    }

    return false;
  }

  private void enterInsideBraces(PsiElement statement, Editor editor) {
    PsiElement group;
    ASTNode statementNode = statement.getNode();
    assert statementNode != null;
    if (statementNode.getElementType() == PhpElementTypes.GROUP_STATEMENT) {
      group = statement;
    }
    else {
      group = PhpPsiUtil.getChildOfType(statement, PhpElementTypes.GROUP_STATEMENT);
    }

    if (group == null) return;

    final PsiElement lBrace = PhpPsiUtil.getChildOfType(group, PhpTokenTypes.chLBRACE);
    if (lBrace == null) return;

    // This is the offset just after the opening brace.
    final int offset0 = lBrace.getTextRange().getStartOffset() + 1;
    int offset = offset0;

    editor.getDocument().insertString(offset, "\n");  // put \n after brace
    editor.getCaretModel().moveToOffset(++offset);    // move after \n

    Project project = editor.getProject();
    if (project != null) {
      // Indents the new line by the project's code style; without a project the line is left
      // unindented.
      CodeStyleManager.getInstance(project).adjustLineIndent(editor.getDocument(), offset);
    }

    commit(editor);
  }
}
