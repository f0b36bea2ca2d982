/*
 * Swaps a PHP string literal between single and double quotes. isAvailable accepts a string
 * literal token, or any element whose grandparent is a StringLiteralExpression. invoke first
 * climbs from the caret element to the literal's node and strips its delimiters. It then checks
 * dependsOnQuoteKind and leaves the literal untouched if that returns true. Otherwise it rewrites
 * the quote escapes, parses the new text with PhpPsiElementFactory and puts the new node in place
 * of the old one in the AST.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.codeInsight.intention.PsiElementBaseIntentionAction;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import org.jetbrains.annotations.NotNull;

public class PhpReplaceQuotesIntention extends PsiElementBaseIntentionAction {

    public static final String TEXT = "Replace quotes";

    public boolean isAvailable(@NotNull final Project project, final Editor editor, @NotNull final PsiElement element) {
        if (!PhpWorkaroundUtil.isIntentionAvailable(element)) {
            return false;
        }

        final ASTNode node = element.getNode();
        if (node == null) {
            return false;
        }

        IElementType type = node.getElementType();
        // The third case covers elements nested inside a string literal, whose grandparent is the
        // StringLiteralExpression itself.
        return type == PhpTokenTypes.STRING_LITERAL || type == PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE
                || element.getParent() != null && element.getParent().getParent() instanceof StringLiteralExpression;
    }

    @NotNull
    public String getFamilyName() {
        return TEXT;
    }

    @Override
    @NotNull
    public String getText() {
        return TEXT;
    }

    public void invoke(@NotNull final Project project, final Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {

        // A single-quote token is used as it is; anything else climbs parents until the STRING
        // node, which isAvailable made sure lies above the element.
        if (element.getNode().getElementType() != PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE) {
            while (element.getNode().getElementType() != PhpElementTypes.STRING) {
                element = element.getParent();
            }
        }

        String t = element.getText();
        // Drops the first and last characters, the delimiters, so "it's" gives it's.
        t = t.substring(1, t.length() - 1);

        final char SINGLE_QUOTE = '\'';
        final char DOUBLE_QUOTE = '"';

        ASTNode node = element.getNode();
        // Anything that is not a single-quote token is taken as double-quoted, so "it's" becomes
        // 'it\'s' and 'a' becomes "a".
        char newQuote = node.getElementType() != PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE ? SINGLE_QUOTE : DOUBLE_QUOTE;
        char oldQuote = newQuote == DOUBLE_QUOTE ? SINGLE_QUOTE : DOUBLE_QUOTE;

        // Only the quotes are converted, so content whose value depends on the quote kind is left as it is.
        if (dependsOnQuoteKind(t, oldQuote)) {
            return;
        }

        // unescape escaped old quotes
        if (t.contains("\\" + oldQuote)) {
            // With old quote " the content say \"hi\" becomes say "hi".
            t = t.replace("\\" + oldQuote, String.valueOf(oldQuote));
        }

        // escape new quotes
        t = t.replace(String.valueOf(newQuote), "\\" + newQuote);

        // collapse doubly escaped quotes
        t = t.replace("\\\\" + oldQuote, "\\" + oldQuote);
        t = t.replace("\\\\" + newQuote, "\\" + newQuote);

        final String result = newQuote + t + newQuote;
        PsiElement newElement = PhpPsiElementFactory.createPhpPsiFromText(element.getProject(), StringLiteralExpression.class, result);
        // The old node is swapped in its parent's child list, so the surrounding expression keeps
        // its position.
        node.getTreeParent().replaceChild(node, newElement.getNode());
    }

    /**
     * Returns true for any '$', for a lone backslash at the end, and for a backslash followed by
     * anything other than a backslash or the old quote. For example a\n gives true and a\\b gives
     * false.
     */
    private static boolean dependsOnQuoteKind(String t, char oldQuote) {
        if (t.indexOf('$') >= 0) {
            return true;
        }
        for (int i = 0; i < t.length(); i++) {
            if (t.charAt(i) == '\\') {
                if (i + 1 >= t.length()) {
                    return true;
                }
                // The pre-increment consumes the escaped character, so a backslash pair is checked
                // once and the second backslash does not start a new escape.
                char next = t.charAt(++i);
                if (next != '\\' && next != oldQuote) {
                    return true;
                }
            }
        }
        return false;
    }
}
