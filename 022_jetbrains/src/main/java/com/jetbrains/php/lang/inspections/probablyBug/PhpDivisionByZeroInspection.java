package com.jetbrains.php.lang.inspections.probablyBug;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/*
 * Checks division and remainder by a numeric zero, "0" in quotes, or false.
 */
public class PhpDivisionByZeroInspection extends PhpInspection {
    private static final int MAX_NUMBER_OF_CHARS_TO_PARSE = 10;
    /**
     * Up to ten zeros, optionally signed and prefixed by 0x or 0b, so "-0", "0x0" and "0b00" match
     * while "0x1" does not.
     */
    private static final Pattern INTEGER = Pattern.compile("[+-]?(0x|0b)?0{1," + MAX_NUMBER_OF_CHARS_TO_PARSE + "}");
    /**
     * A float zero needs digits on both sides of the point, as "0.0" or "+00.000"; forms like ".0"
     * or "0." do not match.
     */
    private static final Pattern FLOAT = Pattern.compile("[+-]?0{1," + MAX_NUMBER_OF_CHARS_TO_PARSE + "}\\.0{1," + MAX_NUMBER_OF_CHARS_TO_PARSE + "}");
    private static final int DELAY = 1000; // Maximum delay for regular expression parser

    @Override
    @NotNull
    public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
        PhpElementVisitor visitor = new PhpElementVisitor() {

            @Override
            public void visitPhpBinaryExpression(final BinaryExpression expression) {
                final IElementType operationType = expression.getOperationType();
                if (PhpTokenTypes.opDIV.equals(operationType)  || PhpTokenTypes.opREM.equals(operationType)) {
                    final PsiElement rightOperand = expression.getRightOperand();
                    // Operands of ten characters or more are never parsed, which bounds the regex
                    // work; a longer zero such as "0.00000000" goes unreported.
                    if (rightOperand != null  &&  rightOperand.getTextRange().getLength() < MAX_NUMBER_OF_CHARS_TO_PARSE &&
                            isZero(rightOperand)) {
                        holder.registerProblem(expression, PhpBundle.message("inspection.division.by.zero"));
                    }
                }
            }
        };
        return visitor;
    }

    /**
     * Identifies if the element is string or numeric representation of zero.
     * @param element To check
     * @return true for "0" in quotes, a numeric zero, an infix expression ending in zero, or false
     */
    public static boolean isZero(@NotNull final PsiElement element) {
        ASTNode elementNode = element.getNode();
        IElementType elementType = elementNode.getElementType();

        // For an infix expression only the last child is tested, so a right operand whose final
        // part is a zero literal is treated as zero.
        if (elementType == PhpElementTypes.INFIX_EXPRESSION) {
            PsiElement temp = element.getLastChild();
            if (temp == null) return false;
            elementNode = temp.getNode();
            elementType = elementNode.getElementType();
        }

        // A node without children cannot be a number or quoted string, so only the false-constant
        // test remains.
        ASTNode childNode = elementNode.getFirstChildNode();
        if (childNode != null) {
            final IElementType childNodeType = childNode.getElementType();

            if (PhpElementTypes.NUMBER == elementType) {
                return isZeroRegexp(elementNode.getText());
            } else if (PhpElementTypes.STRING == elementType
                    && (PhpTokenTypes.chLDOUBLE_QUOTE == childNodeType || PhpTokenTypes.chLSINGLE_QUOTE == childNodeType)) {
                // The node after the opening quote holds the string's content; "'0'" yields "0",
                // which then goes through the same zero patterns as a number.
                childNode = childNode.getTreeNext();
                final String childNodeString = childNode.getText();
                return isZeroRegexp(childNodeString);
            }
        }

        // The false constant counts as zero because it converts to 0 in arithmetic.
        if (PhpElementTypes.CONSTANT_REF == elementType  &&  element instanceof ConstantReference  &&
                PhpLangUtil.isFalse((ConstantReference)element)) return true;

        return false;
    }

    /**
     * Matches with integer and float zero regexp as integer "0..." or float "0....0".
     * Note: make sure that string is not too long.
     * @param arg string to match
     * @return true if matches to zero regexp.
     */
    public static boolean isZeroRegexp(final String arg) {
        // Each match runs over a bombed sequence that aborts after DELAY milliseconds, so a
        // pathological input cannot hang the inspection.
        return
        INTEGER.matcher(StringUtil.newBombedCharSequence(arg, DELAY)).matches() ||
        FLOAT.matcher(StringUtil.newBombedCharSequence(arg, DELAY)).matches();
    }
}
