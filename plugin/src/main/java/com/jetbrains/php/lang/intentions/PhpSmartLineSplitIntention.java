/*
 * Offers and performs a split of a PHP string literal at the caret. isAvailable climbs from the
 * element under the caret to the piece whose parent is the string node. It accepts that piece when
 * it is literal text, or when the caret sits exactly at its start away from interpolation braces
 * and opening quotes, and it rejects strings under class field or constant nodes. invoke then
 * inserts a closing quote, a concatenation and a reopening quote at the caret, keeping any b or B
 * prefix, and reformats the affected range.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.codeInsight.intention.PsiElementBaseIntentionAction;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;

import org.jetbrains.annotations.NotNull;

public class PhpSmartLineSplitIntention extends PsiElementBaseIntentionAction
{
    /**
     * Serves as both the family name and the displayed text of the intention.
     */
    public static final String TEXT = PhpBundle.message("intention.line.split");
    static final char SINGLE_QUOTE = '\'';
    static final char DOUBLE_QUOTE = '"';

    @NotNull
    @Override
    public String getFamilyName()
    {
        return TEXT;
    }

    @NotNull
    @Override
    public String getText()
    {
        return TEXT;
    }

    public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException
    {
        element = getInnerStringElement(element);

        ASTNode node = element.getNode();
        // The quote type is read from the inner piece: a single-quoted literal token or a closing
        // single quote keeps single quotes, and every other case, including an interpolated part
        // of a double-quoted string, uses double quotes.
        char newQuote = PhpPsiUtil.isOfType(node, PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE) || PhpPsiUtil.isOfType(node, PhpTokenTypes.chRSINGLE_QUOTE) ? SINGLE_QUOTE : DOUBLE_QUOTE;
        String binary = "";

        Document document = editor.getDocument();
        // Captured before the insertion, so the reformat below must add the inserted length to
        // reach the new end of the string.
        TextRange range = element.getTextRange();
        CaretModel caretModel = editor.getCaretModel();
        final int position = caretModel.getOffset();

        final PsiElement outerString = element.getParent();
        // The prefix comes from the text of the whole string node, so b'abc' split after a becomes
        // b'a' . b'bc' and the second half keeps the prefix too.
        if (outerString.getText().startsWith("b")) {
            binary = "b";
        }
        if (outerString.getText().startsWith("B")) {
            binary = "B";
        }

        String toInsert = String.valueOf(newQuote) + " . " + binary + newQuote;
        // Inserted at the raw caret offset: with 'hello world' and the caret after the space, the
        // text becomes 'hello ' . 'world'.
        document.insertString(position, toInsert);
        PsiDocumentManager manager = PsiDocumentManager.getInstance(project);
        PsiFile file = element.getContainingFile();

        // The document must be committed before reformatting, since CodeStyleManager works on the
        // PSI, which would otherwise still reflect the text before the insertion.
        manager.commitDocument(editor.getDocument());
        CodeStyleManager.getInstance(project).reformatText(file, range.getStartOffset(), range.getEndOffset() + toInsert.length());
    }

    public boolean isAvailable(@NotNull final Project project, final Editor editor, @NotNull PsiElement element)
    {
        if (!PhpWorkaroundUtil.isIntentionAvailable(element)) {
            return false;
        }

        final ASTNode node = element.getNode();
        if (node == null) {
            return false;
        }

        PsiElement innerString = getInnerStringElement(element);

        // A null tree parent means the climb reached the top without meeting a string node, so the
        // caret is not inside a string; the short-circuit also keeps isClassField from reading a
        // missing parent.
        if (innerString.getNode().getTreeParent() == null || isClassField(innerString.getNode())) {
            return false;
        }
        //the element is part of the string
        if (isStringLiteral(innerString.getNode())) {
            return true;
        }

        // For non-literal pieces such as an interpolated variable, the split is offered only with
        // the caret exactly at the piece's start, not next to a { or } brace, and not when the
        // element under the caret is an opening quote.
        return innerString.getNode().getStartOffset() == editor.getCaretModel().getOffset() &&
               !prevSiblingIsLeftBrace(innerString.getNode()) &&
               !nextSiblingIsRightBrace(innerString.getNode()) &&
               !PhpPsiUtil.isOfType(element, PhpTokenTypes.chLSINGLE_QUOTE) &&
               !PhpPsiUtil.isOfType(element, PhpTokenTypes.chLDOUBLE_QUOTE);
    }

    private static boolean isClassField(ASTNode node)
    {
        // Checks the grandparent of the inner piece against CLASS_FIELD and CLASS_CONST; the
        // caller has already ensured the first parent exists.
        final ASTNode parent = node.getTreeParent().getTreeParent();
        return parent != null && (parent.getElementType() == PhpStubElementTypes.CLASS_FIELD || parent.getElementType() == PhpStubElementTypes.CLASS_CONST);
    }

    private static PsiElement getInnerStringElement(PsiElement element)
    {
        //find the element whose parent is the string element
        PsiElement innerStringElement = element;
        // A single-quoted literal token is returned as is; anything else climbs until its tree
        // parent is a STRING node or there is no parent, in which case the topmost element is
        // returned and isAvailable rejects it.
        if (!PhpPsiUtil.isOfType(element, PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE)) {
            while (innerStringElement.getNode().getTreeParent() != null &&
                   innerStringElement.getNode().getTreeParent().getElementType() != PhpElementTypes.STRING) {
                innerStringElement = innerStringElement.getParent();
            }
        }
        return innerStringElement;
    }

    private static boolean isStringLiteral(ASTNode node)
    {
        return node.getElementType() == PhpTokenTypes.STRING_LITERAL || node.getElementType() == PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE;
    }

    private static boolean nextSiblingIsRightBrace(ASTNode node)
    {
        // The node itself being a right brace counts as well, so a caret on the closing brace of
        // an interpolation is rejected.
        if (node.getElementType() == PhpTokenTypes.chRBRACE) {
            return true;
        }
        final ASTNode nextSibling = node.getTreeNext();
        return nextSibling != null && nextSibling.getElementType() == PhpTokenTypes.chRBRACE;
    }

    private static boolean prevSiblingIsLeftBrace(ASTNode node)
    {
        final ASTNode prevSibling = node.getTreePrev();
        return prevSibling != null && prevSibling.getElementType() == PhpTokenTypes.chLBRACE;
    }

}
