/*
 * Provides the smart-enter action for PHP files. From the character before the caret it climbs the
 * PSI tree to the nearest element that PhpComplementorFactory accepts as a statement. It then
 * builds the missing text by asking a complementor about every element in that subtree. When that
 * text is non-empty, it is inserted after the statement's leading part and the statement's range
 * is reformatted. The caret then goes to the first parse error inside the statement, or onto a new
 * line after the statement's opening brace. The document is committed after each edit so that
 * later PSI lookups see the new text.
 */
package com.jetbrains.php.completion.smartEnter;

import com.intellij.codeInsight.editorActions.smartEnter.SmartEnterProcessor;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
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

public class PhpSmartEnterProcessor extends SmartEnterProcessor {

    @Override
    public boolean process(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile psiFile) {
        if (!(psiFile instanceof PhpFile)) {
            return false;
        }

        // One is subtracted so the lookup hits the character just before the caret; a caret placed
        // right after a statement's last token still resolves to that statement.
        int caretOffset = editor.getCaretModel().getOffset() - 1;

        PsiElement currElement = psiFile.findElementAt(caretOffset);
        // A gap of whitespace is replaced by the preceding leaf, so the upward search starts from
        // real code, e.g. the ")" in "if ($a) " when the caret follows the space.
        if (currElement instanceof PsiWhiteSpace) {
            currElement = PsiTreeUtil.prevLeaf(currElement);
        }
        PsiElement statement = currElement;
        // If the search reaches a null parent with no statement found, there is nothing to
        // complete and process returns false.
        while ((statement != null) && !PhpComplementorFactory.isStatement(statement)) {
            statement = statement.getParent();
        }
        if (statement == null) {
            return false;
        }

        return completeStatement(psiFile, editor, statement);
    }

    /**
     * Returns true only when the complementors produced some text; an empty result leaves the
     * document and the caret untouched.
     */
    private boolean completeStatement(final PsiFile file, final Editor editor, final PsiElement statement) {
        final StringBuffer complementBuf = new StringBuffer();
        appendComplement(complementBuf, statement);
        String appendStr = complementBuf.toString();
        if (appendStr.length() > 0) {
            appendAndAdvance(file, statement, appendStr, editor);
            return true;
        }
        return false;
    }

    /**
     * Children are visited before their parent, so text for inner elements always precedes text
     * for the element that encloses them.
     */
    private static void appendComplement(StringBuffer buf, final PsiElement element) {
        for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            appendComplement(buf, child);
        }
        final PhpComplementor complementor = PhpComplementorFactory.getComplementor(element);
        if (complementor != null) {
            buf.append(complementor.getComplement(element));
        }
    }

    private void appendAndAdvance(final PsiFile file, final PsiElement statement, final String complement, final Editor editor) {
        // A complement that starts with "(" goes directly after an if, for, while, switch or
        // foreach keyword when the scan meets one first.
        PsiElement afterElement = findElementToInsertAfter(statement, complement.startsWith("("));
        // The end offset of the anchor element; if the anchor's text ends with a newline, the
        // insertion steps back one character so the complement stays on the same line.
        int offset = afterElement.getTextRange().getStartOffset() + afterElement.getTextRange().getLength();
        if (afterElement.getText().endsWith("\n")) {
            offset--;
        }
        editor.getDocument().insertString(offset, complement);
        offset += complement.length();
        editor.getCaretModel().moveToOffset(offset);
        // Committed before reformatting so that the PSI ranges passed to reformatText include the
        // inserted text.
        commit(editor);
        final Project project = editor.getProject();
        if (project != null) {
            CodeStyleManager.getInstance(project).reformatText(file, statement.getTextRange().getStartOffset() + 1,
                    statement.getTextRange().getEndOffset());
            commit(editor);
        }

        // A parse error inside the statement takes priority as the caret target; the caret goes
        // inside the braces only when there is none.
        if (!moveToError(statement, editor)) {
            enterInsideBraces(statement, editor);
        }
    }

    /**
     * Scans the direct children left to right and stops at the first nested statement, closing tag
     * or final semicolon, returning the child before it. If that child is whitespace, its previous
     * sibling is returned instead, when one exists. With parentheses requested, a control keyword
     * met first is returned itself. When the first child already stops the scan, prevElement still
     * equals that child, so the insertion follows it. Running off the end returns the whole
     * statement. Example: children A, whitespace, S with S a nested statement yield A.
     */
    @NotNull private static PsiElement findElementToInsertAfter(final PsiElement statement, final boolean withParentheses) {
        PsiElement child = statement.getFirstChild();
        PsiElement prevElement = child;
        for (; ; child = child.getNextSibling()) {
            if (child == null) {
                assert statement != null;
                return statement;
            }
            ASTNode childNode = child.getNode();
            IElementType childType = childNode != null ? childNode.getElementType() : null;
            if (PhpElementTypes.STATEMENTS.contains(childType) || childType == PhpTokenTypes.PHP_CLOSING_TAG ||
                isStatementTerminatingSemicolon(statement, child)) {
                if (prevElement instanceof PsiWhiteSpace) {
                    PsiElement whiteSpace = prevElement;
                    PsiElement prevNonSpace = whiteSpace.getPrevSibling();
                    if (prevNonSpace != null) {
                        return prevNonSpace;
                    }
                }
                return prevElement;
            }
            if (withParentheses &&
                (childType == PhpTokenTypes.kwIF || childType == PhpTokenTypes.kwFOR || childType == PhpTokenTypes.kwWHILE ||
                 childType == PhpTokenTypes.kwSWITCH || childType == PhpTokenTypes.kwFOREACH)) {
                return child;
            }
            prevElement = child;
        }
    }

    /**
     * A semicolon stops the scan only when it is the statement's last child, so semicolons
     * elsewhere among the children do not end it.
     */
    private static boolean isStatementTerminatingSemicolon(@NotNull final PsiElement statement, @NotNull final PsiElement element) {
        IElementType type = element.getNode().getElementType();
        return type == PhpTokenTypes.opSEMICOLON && statement.getLastChild() == element;
    }

    private static boolean moveToError(final PsiElement element, final Editor editor) {
        final PsiFile file = element.getContainingFile();
        if (file == null) {
            return false;
        }

        // findChildOfType searches all descendants, not only direct children, and the caret moves
        // to the first error it returns.
        PsiErrorElement error = PsiTreeUtil.findChildOfType(element, PsiErrorElement.class);
        if (error != null) {
            editor.getCaretModel().moveToOffset(error.getTextOffset());
            return true;
        }

        return false;
    }

    /**
     * Uses the statement itself when it is a group statement, otherwise its direct group child;
     * with no group or no "{" nothing changes.
     */
    private void enterInsideBraces(final PsiElement statement, final Editor editor) {
        PsiElement group;
        ASTNode statementNode = statement.getNode();
        assert (statementNode != null);
        if (statementNode.getElementType() == PhpElementTypes.GROUP_STATEMENT) {
            group = statement;
        }
        else {
            group = PhpPsiUtil.getChildOfType(statement, PhpElementTypes.GROUP_STATEMENT);
        }
        if (group == null) {
            return;
        }
        PsiElement lBrace = PhpPsiUtil.getChildOfType(group, PhpTokenTypes.chLBRACE);
        if (lBrace == null) {
            return;
        }
        // Example: with "{" at offset 40, a newline is inserted at 41 and the caret moves to 42,
        // the start of the new line, whose indent is then adjusted.
        int offset = lBrace.getTextRange().getStartOffset() + 1;
        editor.getDocument().insertString(offset, "\n");
        editor.getCaretModel().moveToOffset(++offset);
        final Project project = editor.getProject();
        if (project != null) {
            CodeStyleManager.getInstance(project).adjustLineIndent(editor.getDocument(), offset);
        }
        commit(editor);
    }
}
