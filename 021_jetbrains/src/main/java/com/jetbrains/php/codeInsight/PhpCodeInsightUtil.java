/*
 * Static helpers that read constant values and structural facts from PHP PSI trees. Number and
 * string literal nodes become Java values by checking node element types and token text, and
 * return null whenever the literal does not have the expected shape. Operator tokens are ranked by
 * how deep they bind. Predicates cover function bodies, doc return tags, null constants, discarded
 * results and by-reference foreach variables. The line-map method calls hasExecutableElements once
 * per document line, and the two share only the PSI file resolved from the document.
 */
package com.jetbrains.php.codeInsight;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocReturnTag;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.For;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpCodeInsightUtil {

    /**
     * Private so the class is used only through its static members.
     */
    private PhpCodeInsightUtil() {
    }

    /**
     * Reads an int from a NUMBER node by parsing its first child token. Any other node type, a
     * missing child, or text that Integer.parseInt or Float.parseFloat rejects yields null. The
     * cast truncates float literals toward zero, so 3.9 gives 3 and -2.5 gives -2. A float past
     * the int range becomes Integer.MAX_VALUE or Integer.MIN_VALUE.
     */
    @Nullable
    public static Integer toInt(@NotNull PsiElement element) {
        ASTNode elementNode = element.getNode();
        IElementType elementType = elementNode.getElementType();

        if (PhpElementTypes.NUMBER.equals(elementType)) {
            ASTNode childNode = elementNode.getFirstChildNode();
            if (childNode == null) {
                return null;
            }
            IElementType childNodeType = childNode.getElementType();
            if (PhpTokenTypes.tsINTEGERS.contains(childNodeType)) {
                try {
                    // An integer beyond int range, such as 2147483648, throws here and falls
                    // through to the null return.
                    return Integer.parseInt(childNode.getText());
                } catch (NumberFormatException ignored) {}
            }
            else if (PhpTokenTypes.FLOAT_LITERAL.equals(childNodeType)) {
                try {
                    return (int) Float.parseFloat(childNode.getText());
                } catch (NumberFormatException ignored) {}
            }
        }

        return null;
    }

    /**
     * Converts PHP string literal into java.lang.String value if string literal contains
     * only one value token
     *
     * @param stringLiteralExpression PHP string literal expression
     * @return converted string value
     */
    @Nullable
    public static String toString(@NotNull StringLiteralExpression stringLiteralExpression) {
        // Any child PSI element means the literal is not a single plain value, so null is
        // returned. Otherwise 'abc' yields abc with the surrounding quotes stripped.
        if (stringLiteralExpression.getChildren().length == 0) {
            return StringUtil.stripQuotesAroundValue(stringLiteralExpression.getText());
        }
        return null;
    }

    /**
     * Same as the two-argument form with numeric casting enabled.
     */
    @Nullable
    public static String toString(@NotNull PsiElement element) {
        return toString(element, true);
    }

    /**
     * Hands STRING nodes to the literal converter. With allowCasting, a NUMBER node yields its
     * source text unchanged, so 0x1F stays 0x1F rather than 31. Every other node type, or a STRING
     * node that is not a StringLiteralExpression, yields null.
     */
    @Nullable
    public static String toString(@NotNull PsiElement element, boolean allowCasting) {
        ASTNode elementNode = element.getNode();
        IElementType elementType = elementNode.getElementType();

        if (elementType == PhpElementTypes.STRING) {
            if (element instanceof StringLiteralExpression) {
                return toString((StringLiteralExpression) element);
            }
        } else if (allowCasting) {
            if (elementType == PhpElementTypes.NUMBER) {
                return element.getText();
            }
        }

        return null;
    }

    /**
     * Returns a priority of the given binary or unary operator.
     * The larger the value, the higher priority of operator; or in other words, the deeper operator is located in the AST.
     *
     * @param opType an operator to get priority for
     * @return priority [0..n] if given value denotes an operator; -1 otherwise
     */
    public static int getOperatorPriority(@NotNull IElementType opType) {
        // Checks run from loosest to tightest binding, and the first match returns. For a + b * c
        // the plus ranks 14 and the star 15, so the product sits deeper in the tree.
        if (PhpTokenTypes.opCOMMA.equals(opType)) {
            return 0;
        }
        if (PhpTokenTypes.opLIT_OR.equals(opType)) {
            return 1;
        }
        if (PhpTokenTypes.opLIT_XOR.equals(opType)) {
            return 2;
        }
        if (PhpTokenTypes.opLIT_AND.equals(opType)) {
            return 3;
        }

        if (PhpTokenTypes.tsASGN_OPS.contains(opType)) {
            return 4;
        }

        if (PhpTokenTypes.tsTERNARY_OPS.contains(opType)) {
            return 5;
        }
        if (PhpTokenTypes.opOR.equals(opType)) {
            return 6;
        }
        if (PhpTokenTypes.opAND.equals(opType)) {
            return 7;
        }
        if (PhpTokenTypes.opBIT_OR.equals(opType)) {
            return 8;
        }
        if (PhpTokenTypes.opBIT_XOR.equals(opType)) {
            return 9;
        }
        if (PhpTokenTypes.opBIT_AND.equals(opType)) {
            return 10;
        }

        if (PhpTokenTypes.tsCOMPARE_EQUALITY_OPS.contains(opType)) {
            return 11;
        }

        if (PhpTokenTypes.tsCOMPARE_ORDER_OPS.contains(opType)) {
            return 12;
        }
        if (PhpTokenTypes.tsSHIFT_OPS.contains(opType)) {
            return 13;
        }
        if (PhpTokenTypes.opPLUS.equals(opType) ||
            PhpTokenTypes.opMINUS.equals(opType) ||
            PhpTokenTypes.opCONCAT.equals(opType)) {
            return 14;
        }
        if (PhpTokenTypes.opMUL.equals(opType) ||
            PhpTokenTypes.opDIV.equals(opType) ||
            PhpTokenTypes.opREM.equals(opType)) {
            return 15;
        }

        // Logical not ranks below instanceof here, so in !$x instanceof Foo the instanceof is
        // placed deeper.
        if (PhpTokenTypes.opNOT.equals(opType)) {
            return 16;
        }
        if (PhpTokenTypes.kwINSTANCEOF.equals(opType)) {
            return 17;
        }
        if (PhpTokenTypes.tsCAST_OPS.contains(opType) ||
            PhpTokenTypes.opSILENCE.equals(opType) ||
            PhpTokenTypes.opBIT_NOT.equals(opType)) {
            return 18;
        }
        if (PhpTokenTypes.opINCREMENT.equals(opType) ||
            PhpTokenTypes.opDECREMENT.equals(opType)) {
            return 19;
        }
        if (PhpTokenTypes.opEXP.equals(opType)) {
            return 20;
        }
        if (PhpTokenTypes.chLBRACKET.equals(opType)) {
            return 21;
        }
        if (PhpTokenTypes.kwCLONE.equals(opType) ||
            PhpTokenTypes.kwNEW.equals(opType)) {
            return 22;
        }
        // Any token not covered above, for example a plain identifier, gets -1.
        return -1;
    }

    /**
     * Finds the first GroupStatement anywhere below the function. It returns false as soon as a
     * direct child of that block is a PHP PSI element other than doc PSI, so children that are not
     * PhpPsiElement instances are ignored. A function where no GroupStatement is found counts as
     * empty.
     */
    public static boolean isEmptyBody(@NotNull Function function) {
        GroupStatement body = PsiTreeUtil.findChildOfType(function, GroupStatement.class);
        if (body != null) {
            for (final PsiElement psiElement : body.getChildren()) {
                if (psiElement instanceof PhpPsiElement && !(psiElement instanceof PhpDocPsiElement)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Only the doc comment's return tag is consulted. A function without a doc comment or without
     * a return tag is reported as not void.
     */
    public static boolean isDeclaredAsVoid(@NotNull Function declaration) {
        PhpDocComment docComment = declaration.getDocComment();
        if (docComment != null) {
            PhpDocReturnTag returnTag = docComment.getReturnTag();
            if (returnTag != null && PhpType.equals(returnTag.getType(), PhpType.VOID)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Binary operators grouped as associative; only plus and concatenation are listed.
     */
    public static final TokenSet tsASSOCIATIVE_OPS = TokenSet.create(
            PhpTokenTypes.opPLUS,
            PhpTokenTypes.opCONCAT
    );

    /**
     * Unlike the PhpType.isNull, this method doesn't check for any types, but checks if this is a
     * NULL PSI element.
     */
    public static boolean isNull(@Nullable PsiElement psiElement) {
        // Matches a constant reference named null in any letter case, so NULL and Null also count.
        // Other elements, and a null argument, give false.
        if (psiElement instanceof ConstantReference) {
            String name = ((ConstantReference) psiElement).getName();
            if (name != null && PhpLangUtil.equalsIgnoreCase("null", name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks at the parent to decide whether the value is discarded. It is discarded when the
     * parent is a plain expression statement, a group statement, or a for loop in which the
     * element is not one of the conditional expressions. An @ silence operator or a ternary branch
     * passes the question up to its own parent. So in the statement $a ? f() : g(); the call f()
     * is unused, while the condition $a counts as used. Any other parent is taken to consume the
     * value.
     */
    public static boolean isResultUsed(@NotNull PsiElement element) {
        PsiElement parent = element.getParent();
        IElementType parentNodeType = parent.getNode().getElementType();

        // The node-type check matters because Statement subclasses with other node types fall
        // through to the later checks.
        if (parent instanceof Statement && parentNodeType == PhpElementTypes.STATEMENT) {
            return Boolean.FALSE;
        }
        if (parent instanceof For) {
            if(ArrayUtil.contains(element, PhpWorkaroundUtil.getConditionalForExpressions((For)parent))) {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }
        if(PhpElementTypes.ANY_GROUP_STATEMENT.contains(parentNodeType)) {
            return Boolean.FALSE;
        }
        if (parent instanceof UnaryExpression && isSilenceExpression((UnaryExpression)parent)) {
            return isResultUsed(parent);
        }
        if (parent instanceof TernaryExpression && element != ((TernaryExpression)parent).getCondition()) {
            return isResultUsed(parent);
        }
        return Boolean.TRUE;
    }

    /**
     * Decided by the expression's node type, not by its operator token.
     */
    public static boolean isIncrementOrDecrementExpression(@NotNull UnaryExpression expression) {
        IElementType elementType = expression.getNode().getElementType();
        return elementType == PhpElementTypes.INFIX_WRITE_EXPRESSION || elementType == PhpElementTypes.POSTFIX_EXPRESSION;
    }

    /**
     * True only when the operation token is the @ error-silence operator; a missing operation
     * token gives false.
     */
    public static boolean isSilenceExpression(@NotNull UnaryExpression unaryExpression) {
        PsiElement operation = unaryExpression.getOperation();
        if(operation != null && PhpPsiUtil.isOfType(operation, PhpTokenTypes.opSILENCE)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * True when the nearest preceding sibling other than whitespace is an ampersand token, as in
     * foreach ($a as &$v).
     */
    public static boolean isForeachKeyOrValueAssignedByReference(@NotNull Variable variable) {
        PsiElement prevSibling = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(variable, true);
        return (prevSibling != null && PhpTokenTypes.opBIT_AND == prevSibling.getNode().getElementType());
    }

    /**
     * Builds one flag per document line, each computed by hasExecutableElements over that line's
     * offset range with the same three options. If the document has no PHP PSI file, the array
     * stays all false. If a line offset lookup fails, the lines not yet visited stay false.
     */
    public static boolean[] getExecutableLinesMap(@NotNull Project project,
                                                         @NotNull Document document,
                                                         boolean allowFunctionMethodBlockCloseBrace,
                                                         boolean allowClassBlockOpenBrace,
                                                         boolean allowFunctionNameIdentifier) {
        int lineCount = document.getLineCount();
        boolean[] map = new boolean[lineCount];

        PsiFile file = PsiDocumentManager.getInstance(project).getPsiFile(document);
        if (!(file instanceof PhpFile)) {
            return map;
        }

        for (int curLine = 0; curLine < lineCount; curLine++) {
            int lineStart, lineEnd;

            try {
                lineStart = document.getLineStartOffset(curLine);
                lineEnd = document.getLineEndOffset(curLine);
            } catch (IndexOutOfBoundsException ex) {
                return map;
            }

            map[curLine] = hasExecutableElements(file, lineStart, lineEnd, allowFunctionMethodBlockCloseBrace, allowClassBlockOpenBrace, allowFunctionNameIdentifier);
        }

        return map;
    }

    /**
     * Scans the leaf elements that start in or overlap the range, one at a time, and returns true
     * at the first one that counts as executable. A non-PHP file or a range with none returns
     * false.
     */
    public static boolean hasExecutableElements(@NotNull PsiFile file,
                                                int startOffset,
                                                int endOffset,
                                                boolean allowFunctionMethodBlockCloseBrace,
                                                boolean allowClassBlockOpenBrace,
                                                boolean allowFunctionNameIdentifier) {
        if (!(file instanceof PhpFile)) {
            return false;
        }

        int off = startOffset;
        // The offset jumps to the end of each found element, so a token crossing the range end is
        // examined once and then ends the loop. Where no element is found, the scan moves on by
        // one character.
        while (off < endOffset) {
            PsiElement element = file.findElementAt(off);
            if (element != null) {
                // Whitespace and anything inside a comment never count.
                if (!(element instanceof PsiWhiteSpace) && PsiTreeUtil.getParentOfType(element, PsiComment.class, false) == null) {
                    IElementType elementType = element.getNode().getElementType();
                    // An opening brace is judged only by the class-brace option below and never
                    // through the statement rules.
                    if (elementType != PhpTokenTypes.chLBRACE) {
                        // With this option, the name identifier of a function that is not a method
                        // marks the line.
                        if (allowFunctionNameIdentifier) {
                            PsiElement elementParent = element.getParent();
                            if (elementParent instanceof Function && !(elementParent instanceof Method) &&
                                elementType == PhpTokenTypes.IDENTIFIER) {
                                return true;
                            }
                        }
                        // The search includes the element itself and finds the nearest enclosing
                        // Statement; tokens outside any statement do not count.
                        Statement statement = PsiTreeUtil.getParentOfType(element, Statement.class, false);
                        if (statement != null) {
                            // Anything in a statement other than a block counts. A token that
                            // belongs directly to a block counts only if it is the closing brace
                            // of a block whose parent is a Function and that option is set.
                            if (!(statement instanceof GroupStatement)) {
                                return true;
                            }
                            if (allowFunctionMethodBlockCloseBrace &&
                                elementType == PhpTokenTypes.chRBRACE &&
                                statement.getParent() instanceof Function) {
                                return true;
                            }
                        }
                    } else {
                        // The opening brace counts only when the option is set and its parent is a
                        // PhpClass.
                        if (allowClassBlockOpenBrace && element.getParent() instanceof PhpClass) {
                            return true;
                        }
                    }
                }
                off = element.getTextRange().getEndOffset();
            } else {
                off++;
            }
        }
        return false;
    }

}
