/*
 * Tells whether a string literal's PSI is properly terminated by checking the token type of its
 * last child. Double-quoted strings need a closing double quote, and heredocs need the heredoc end
 * token. A literal with no children counts as unclosed.
 */
package com.jetbrains.php.lang.psi;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import org.jetbrains.annotations.NotNull;

public class PhpPsiValidationUtil {

    public static boolean isClosedDoubleQuotedString(@NotNull StringLiteralExpression stringLiteralExpression) {
        PsiElement lastChild = stringLiteralExpression.getLastChild();
        if (lastChild != null) {
            // An unterminated literal ends with some other token, so the comparison fails.
            return lastChild.getNode().getElementType() == PhpTokenTypes.chRDOUBLE_QUOTE;
        }
        return false;
    }

    public static boolean isClosedHeredoc(@NotNull StringLiteralExpression stringLiteralExpression) {
        PsiElement lastChild = stringLiteralExpression.getLastChild();
        if (lastChild != null) {
            IElementType lastChildType = lastChild.getNode().getElementType();
            return PhpTokenTypes.HEREDOC_END.equals(lastChildType);
        }
        return false;
    }
}
