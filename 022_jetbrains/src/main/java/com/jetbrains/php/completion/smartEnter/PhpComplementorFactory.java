/*
 * Works out what text is missing at the end of a PHP construct so it can be completed, such as a
 * semicolon, a closing parenthesis, braces, a comma or an alternative-syntax end keyword.
 * getComplementor checks the element type in a fixed order and returns one shared complementor
 * instance, or null when nothing applies. Each nested complementor looks at the children and
 * siblings of the element and returns the suffix to add, or an empty string when the construct
 * already looks complete. completeAltSyntax and endsWith are helpers shared by several
 * complementors. isStatement and isControlStatement are also public predicates.
 */
package com.jetbrains.php.completion.smartEnter;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Statement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Cannot be instantiated. The complementors have no fields, so each one is created once and the
 * same instance is returned for every call.
 */
public class PhpComplementorFactory {
    private static final PhpComplementor SEMICOLON_COMPLEMENTOR = new SemicolonComplementor();
    private static final PhpComplementor PAREN_EXPR_COMPLEMENTOR = new ParenExprComplementor();
    private static final PhpComplementor CONTROL_STATEMENT_COMPLEMENTOR = new ControlStatementComplementor();
    private static final PhpComplementor ELSE_COMPLEMENTOR = new ElseComplementor();
    private static final PhpComplementor DO_WHILE_COMPLEMENTOR = new DoWhileComplementor();
    private static final PhpComplementor FUNCTION_CALL_COMPLEMENTOR = new FunctionCallComplementor();
    private static final PhpComplementor CONST_FIELD_COMPLEMENTOR = new ClassConstFieldComplementor();
    private static final PhpComplementor FUNCTION_COMPLEMENTOR = new FunctionComplementor();
    private static final PhpComplementor ARRAY_ELEMENT_COMPLEMENTOR = new ArrayElementComplementor();
    private static final PhpComplementor CLASS_COMPLEMENTOR = new ClassComplementor();
    private static final PhpComplementor SWITCH_CASE_COMPLEMENTOR = new SwitchCaseComplementor();
    private static final PhpComplementor SWITCH_COMPLEMENTOR = new SwitchComplementor();
    private static final PhpComplementor TRY_CATCH_COMPLEMENTOR = new TryCatchComplementor();

    private PhpComplementorFactory() {
    }

    /**
     * The order of the checks matters. ELSE, DO_WHILE and SWITCH are tested before
     * isControlStatement because that predicate also accepts them and would otherwise route them
     * to the generic control-statement complementor. Returns null when the element has no AST node
     * or when no rule matches.
     */
    @Nullable
    public static PhpComplementor getComplementor(PsiElement element) {
        final ASTNode node = element.getNode();
        if (node == null) return null;

        final IElementType elType = node.getElementType();

        // Assignments are tested first, so a Statement that begins with an assignment, or a bare
        // AssignmentExpression in a block, always gets the semicolon rule.
        if (isAssignmentStatement(element)) {
            return SEMICOLON_COMPLEMENTOR;
        }

        if (elType == PhpElementTypes.PARENTHESIZED_EXPRESSION) {
            return PAREN_EXPR_COMPLEMENTOR;
        }

        if (elType == PhpElementTypes.ELSE) {
            return ELSE_COMPLEMENTOR;
        }

        if (elType == PhpElementTypes.DO_WHILE) {
            return DO_WHILE_COMPLEMENTOR;
        }

        if (elType == PhpElementTypes.SWITCH) {
            return SWITCH_COMPLEMENTOR;
        }

        if (isControlStatement(element)) {
            return CONTROL_STATEMENT_COMPLEMENTOR;
        }

        if (elType == PhpElementTypes.FUNCTION_CALL
            || elType == PhpElementTypes.METHOD_REFERENCE
            || elType == PhpElementTypes.NEW_EXPRESSION) {
            return FUNCTION_CALL_COMPLEMENTOR;
        }

        // A CLASS_FIELD gets the constant rule only when its tree parent is CLASS_CONSTANTS.
        // Otherwise it falls through to the later checks.
        if (elType == PhpStubElementTypes.CLASS_FIELD) {
            final ASTNode parent = node.getTreeParent();
            if (parent != null && parent.getElementType() == PhpElementTypes.CLASS_CONSTANTS) {
                return CONST_FIELD_COMPLEMENTOR;
            }
        }

        if (elType == PhpStubElementTypes.DEFINE) {
            return SEMICOLON_COMPLEMENTOR;
        }

        if (elType == PhpStubElementTypes.FUNCTION
            || elType == PhpStubElementTypes.CLASS_METHOD) {
            return FUNCTION_COMPLEMENTOR;
        }

        if (elType == PhpStubElementTypes.CLASS) {
            return CLASS_COMPLEMENTOR;
        }

        // An ARRAY_VALUE counts here only when it sits directly in an array creation expression
        // (see isSimpleArrayValue).
        if (elType == PhpElementTypes.HASH_ARRAY_ELEMENT
            || isSimpleArrayValue(node)) {
            return ARRAY_ELEMENT_COMPLEMENTOR;
        }

        if (elType == PhpElementTypes.CASE || elType == PhpElementTypes.CASE_DEFAULT) {
            return SWITCH_CASE_COMPLEMENTOR;
        }

        if (elType == PhpElementTypes.TRY) {
            return TRY_CATCH_COMPLEMENTOR;
        }

        // Fallback for statement-like types that no earlier branch caught, such as CLASS_FIELDS,
        // CLASS_CONSTANTS or members of PhpElementTypes.STATEMENTS.
        if (isStatement(element)) {
            return SEMICOLON_COMPLEMENTOR;
        }
        return null;
    }

    /**
     * Returns false for an ARRAY_VALUE whose tree parent is missing or is anything other than
     * ARRAY_CREATION_EXPRESSION.
     */
    static boolean isSimpleArrayValue(@NotNull ASTNode node) {
        return node.getElementType() == PhpElementTypes.ARRAY_VALUE
               && node.getTreeParent() != null
               && node.getTreeParent().getElementType() == PhpElementTypes.ARRAY_CREATION_EXPRESSION;
    }

    /**
     * Returns false when the element has no AST node. Several of these types are already matched
     * by earlier branches of getComplementor, so reaching the fallback through this predicate
     * mainly matters for the remaining ones.
     */
    public static boolean isStatement(PsiElement element) {
        final ASTNode node = element.getNode();
        if (node != null) {
            final IElementType elType = node.getElementType();
            return PhpElementTypes.STATEMENTS.contains(elType)
                   || elType == PhpElementTypes.CLASS_FIELDS
                   || elType == PhpElementTypes.CLASS_CONSTANTS
                   || elType == PhpStubElementTypes.FUNCTION
                   || elType == PhpStubElementTypes.CLASS_METHOD
                   || isAssignmentStatement(element)
                   || elType == PhpElementTypes.HASH_ARRAY_ELEMENT
                   || isSimpleArrayValue(node)
                   || elType == PhpStubElementTypes.CLASS
                   || elType == PhpElementTypes.CASE || elType == PhpElementTypes.CASE_DEFAULT
                   || elType == PhpElementTypes.TRY;
        }
        return false;
    }

    /**
     * Also accepts DO_WHILE, ELSE and SWITCH, which getComplementor dispatches before calling
     * this. Returns false when there is no AST node.
     */
    public static boolean isControlStatement(PsiElement element) {
        final ASTNode node = element.getNode();
        if (node != null) {
            final IElementType elType = node.getElementType();
            return elType == PhpElementTypes.IF
                   || elType == PhpElementTypes.WHILE
                   || elType == PhpElementTypes.ELSE_IF
                   || elType == PhpElementTypes.FOR
                   || elType == PhpElementTypes.FOREACH
                   || elType == PhpElementTypes.DO_WHILE
                   || elType == PhpElementTypes.ELSE
                   || elType == PhpElementTypes.SWITCH;

        }
        return false;
    }

    /**
     * Recognises two shapes. One is a Statement whose first child has a type in
     * PhpElementTypes.ASSIGNMENTS. The other is an AssignmentExpression whose direct parent is a
     * GroupStatement. A Statement with no first child, or a child with no node, gives false.
     */
    private static boolean isAssignmentStatement(@NotNull PsiElement element) {
        if (element instanceof Statement) {
            final PsiElement child = element.getFirstChild();
            if (child != null) {
                final ASTNode node = child.getNode();
                if (node != null) {
                    return PhpElementTypes.ASSIGNMENTS.contains(node.getElementType());
                }
            }

        } else if (element instanceof AssignmentExpression) {
            final PsiElement parent = element.getParent();
            if (parent instanceof GroupStatement) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the deepest last descendant of the statement with the token type. If that does not
     * match, it also accepts the first visible leaf after the statement, so a terminator parsed
     * outside the element still counts. For `$a = 1` followed by a `;` leaf just after the node,
     * the result is true.
     */
    private static boolean endsWith(PsiElement statement, IElementType elType) {
        final PsiElement lastChild = PsiTreeUtil.lastChild(statement);
        final ASTNode node = lastChild.getNode();
        if (node != null) {
            if (node.getElementType() == elType) {
                return true;
            } else {
                final PsiElement next = PsiTreeUtil.nextVisibleLeaf(statement);
                if (next != null && next.getNode().getElementType() == elType) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds the end keyword from the text of the first child, so `foreach` gives `endforeach`.
     * Returns "\n" plus that keyword plus ";" unless the matching end keyword is already among the
     * siblings after the colon. Example: for `if ($x):` with no `endif` among those siblings, it
     * returns "\nendif;".
     */
    private static String completeAltSyntax(PsiElement element, @NotNull PsiElement colonElement) {
        final String keywordText = element.getFirstChild().getText();
        final IElementType statementType = element.getNode().getElementType();
        // Form an end keyword by its 'if','while','for','foreach','switch' counterpart
        // if statementType = ELSE_IF then return an empty string.
        String endKeyword = "";
        // ELSE_IF returns an empty string straight away, before any scan.
        if (statementType != PhpElementTypes.ELSE_IF) {
            endKeyword = "end" + keywordText;
        } else {
            return endKeyword;
        }
        // The scan starts right after the colon and skips at most one leading whitespace node.
        final PsiElement child = colonElement.getNextSibling();
        if (child != null) {
            PsiElement control = child;
            if (control instanceof PsiWhiteSpace) {
                control = control.getNextSibling();
            }
            // Checks every remaining sibling inside the element. The statement type must match its
            // own end keyword, so for example an `endwhile` inside an `if` does not stop the
            // completion.
            while (control != null) {
                final IElementType elementType = control.getNode().getElementType();
                if (statementType == PhpElementTypes.IF && elementType == PhpTokenTypes.kwENDIF) {
                    return "";
                }
                if (statementType == PhpElementTypes.FOR && elementType == PhpTokenTypes.kwENDFOR) {
                    return "";
                }
                if (statementType == PhpElementTypes.FOREACH && elementType == PhpTokenTypes.kwENDFOREACH) {
                    return "";
                }
                if (statementType == PhpElementTypes.SWITCH && elementType == PhpTokenTypes.kwENDSWITCH) {
                    return "";
                }
                if (statementType == PhpElementTypes.WHILE && elementType == PhpTokenTypes.kwENDWHILE) {
                    return "";
                }

                control = control.getNextSibling();
            }
        }

        return "\n" + endKeyword + ";";
    }

    /**
     * Adds ";" unless endsWith finds a semicolon at or just after the element's end.
     */
    private static class SemicolonComplementor implements PhpComplementor {
        @NotNull
        @Override
        public String getComplement(PsiElement element) {
            return endsWith(element, PhpTokenTypes.opSEMICOLON) ? "" : ";";
        }
    }

    /**
     * Adds ")" on the same endsWith test, using the right parenthesis.
     */
    private static class ParenExprComplementor implements PhpComplementor {
        @NotNull
        @Override
        public String getComplement(PsiElement element) {
            return endsWith(element, PhpTokenTypes.chRPAREN) ? "" : ")";
        }
    }

    /**
     * Used for IF, WHILE, ELSE_IF, FOR and FOREACH, which are the control statements left after
     * the earlier branches. Each missing parenthesis is added on its own, then either the
     * alternative-syntax ending or a brace pair. Example: a lone `while` whose last child is an
     * error node gives "(){}".
     */
    private static class ControlStatementComplementor implements PhpComplementor {
        @NotNull
        @Override
        public String getComplement(PsiElement element) {
            final StringBuilder buf = new StringBuilder();
            final PsiElement lPar = PhpPsiUtil.getChildOfType(element, PhpTokenTypes.chLPAREN);
            if (lPar == null) {
                buf.append('(');
            }

            final PsiElement rPar = PhpPsiUtil.getChildOfType(element, PhpTokenTypes.chRPAREN);
            if (rPar == null) {
                buf.append(')');
            }

            // if statement was created by alternative syntax
            PsiElement colon = PhpPsiUtil.getChildOfType(element, PhpTokenTypes.opCOLON);
            if (colon == null) {
                // if previous if statement was created by alternative syntax
                // then also set alternative syntax for the next 'else if' or 'else'
                final PsiElement parent = element.getParent();
                // When the parent has a colon, for example an `elseif` under an alternative-syntax
                // `if`, a colon is appended instead of braces.
                colon = PhpPsiUtil.getChildOfType(parent, PhpTokenTypes.opCOLON);
                if (colon != null) {
                    buf.append(':');
                    return buf.toString();
                }

                // An element with no children gets no complement.
                final PsiElement last = element.getLastChild();
                if (last == null) {
                    return "";
                }

                final IElementType lastType = last.getNode().getElementType();
                // Braces are added only when the last child is not already a body block or a
                // trailing `else`/`elseif` branch.
                if (lastType != PhpElementTypes.GROUP_STATEMENT
                    && lastType != PhpElementTypes.ELSE
                    && lastType != PhpElementTypes.ELSE_IF
                    ) {
                    buf.append("{}");
                }

            } else {
                return completeAltSyntax(element, colon);
            }

            return buf.toString();
        }
    }

    /**
     * Handles `else`. When the parent `if` uses a colon, the result is a colon (if the `else`
     * lacks one) followed by the parent's end keyword, so `if ($a): ... else` with no `endif`
     * gives ":\nendif;". Otherwise a trailing error node gives "{}", a block without its closing
     * brace gives "}", and anything else gives nothing.
     */
    private static class ElseComplementor implements PhpComplementor {
        @NotNull
        @Override
        public String getComplement(PsiElement element) {

            final PsiElement parent = element.getParent();
            // Assumes the parent has an AST node whenever it is not null.
            if (parent != null && parent.getNode().getElementType() == PhpElementTypes.IF) {
                // parent created by alternative syntax
                PsiElement ifColon = PhpPsiUtil.getChildOfType(parent, PhpTokenTypes.opCOLON);
                if (ifColon != null) {
                    String result = "";
                    final PsiElement elseColon = PhpPsiUtil.getChildOfType(element, PhpTokenTypes.opCOLON);
                    if (elseColon == null) {
                        result = ":";
                    }

                    result += completeAltSyntax(parent, ifColon);
                    return result;
                }
            }

            // The brace-style cases apply only when the parent is not an alternative-syntax `if`.
            PsiElement lastChild = element.getLastChild();
            if (lastChild instanceof PsiErrorElement) {
                return "{}";
            }

            if (lastChild instanceof GroupStatement) {
                lastChild = lastChild.getLastChild();
                if (lastChild != null && lastChild.getNode().getElementType() != PhpTokenTypes.chRBRACE) {
                    return "}";
                }
            }
            return "";
        }
    }

    /**
     * Looks first for a WHILE element child and then for a bare `while` keyword token. With
     * neither present it returns the block (if the body is missing) plus "while();", so a lone
     * `do` gives "{}while();".
     */
    private static class DoWhileComplementor implements PhpComplementor {
        @NotNull
        @Override
        public String getComplement(PsiElement element) {
            PsiElement whileEl = PhpPsiUtil.getChildOfType(element, PhpElementTypes.WHILE);
            if (whileEl == null) {
                whileEl = PhpPsiUtil.getChildOfType(element, PhpTokenTypes.kwWHILE);
                if (whileEl == null) {
                    final StringBuilder buf = new StringBuilder();
                    final PsiElement group = PhpPsiUtil.getChildOfType(element, PhpElementTypes.GROUP_STATEMENT);
                    if (group == null) {
                        buf.append("{}");
                    }
                    buf.append("while();");
                    return buf.toString();
                }
            }

            // The remaining checks go along the siblings after `while`, giving "();", ");" or ";"
            // for the first missing piece in that order.
            final PsiElement lPar = PhpPsiUtil.findNextSiblingOfAnyType(whileEl, PhpTokenTypes.chLPAREN);
            if (lPar == null) {
                return "();";
            }
            final PsiElement rPar = PhpPsiUtil.findNextSiblingOfAnyType(lPar, PhpTokenTypes.chRPAREN);
            if (rPar == null) {
                return ");";
            }
            // The semicolon is searched from the left parenthesis, not from the right one.
            final PsiElement semicolon = PhpPsiUtil.findNextSiblingOfAnyType(lPar, PhpTokenTypes.opSEMICOLON);
            if (semicolon == null) {
                return ";";
            }
            return "";
        }
    }

    /**
     * Function calls, method references and `new` expressions. Returns "()" when both parentheses
     * are missing and ")" when only the closing one is. When the closing one exists, nothing is
     * added, even if the opening one is missing.
     */
    private static class FunctionCallComplementor implements PhpComplementor {
        @NotNull
        @Override
        public String getComplement(PsiElement element) {
            final PsiElement lPar = PhpPsiUtil.getChildOfType(element, PhpTokenTypes.chLPAREN);
            final PsiElement rPar = PhpPsiUtil.getChildOfType(element, PhpTokenTypes.chRPAREN);
            if (lPar == null && rPar == null) {
                return "()";
            }
            if (rPar == null) {
                return ")";
            }

            return "";
        }
    }

    /**
     * Complements class constant declarations.
     */
    private static class ClassConstFieldComplementor implements PhpComplementor {
        @NotNull
        @Override
        public String getComplement(PsiElement element) {
            // For `const A` with no terminator, the result is "=". No value or semicolon is
            // supplied.
            final PsiElement assign = PhpPsiUtil.getChildOfType(element, PhpTokenTypes.opASGN);
            final PsiElement parent = element.getParent();
            // A semicolon among the parent's children means the declaration list is already
            // closed, so even a constant without `=` gets nothing.
            if (parent != null && PhpPsiUtil.getChildOfType(parent, PhpTokenTypes.opSEMICOLON) != null) {
                // the declaration list is already terminated
                return "";
            }

            if (assign == null) {
                return "=";
            }

            return "";
        }
    }

    /**
     * Used for functions and class methods. Nothing is added once a body block exists. Without
     * one, the missing parentheses are added, then ";" for an abstract method or "{\n}" otherwise.
     * So `function foo` gives "(){\n}" and `abstract function foo(` gives ");".
     */
    private static class FunctionComplementor implements PhpComplementor {
        @NotNull
        @Override
        public String getComplement(PsiElement element) {
            final StringBuilder buf = new StringBuilder();
            final PsiElement group = PhpPsiUtil.getChildOfType(element, PhpElementTypes.GROUP_STATEMENT);
            if (group == null) {
                final PsiElement lPar = PhpPsiUtil.getChildOfType(element, PhpTokenTypes.chLPAREN);
                if (lPar == null) {
                    buf.append('(');
                }

                final PsiElement rPar = PhpPsiUtil.getChildOfType(element, PhpTokenTypes.chRPAREN);
                if (rPar == null) {
                    buf.append(')');
                }

                if (element instanceof Method && ((Method)element).isAbstract()) {
                    buf.append(';');
                    return buf.toString();
                }
                buf.append("{\n}");
            }

            return buf.toString();
        }
    }

    /**
     * Appends "," unless the next sibling, skipping at most one whitespace node, is already a
     * comma. This also holds for the last element before the closing bracket.
     */
    private static class ArrayElementComplementor implements PhpComplementor {
        @NotNull
        @Override
        public String getComplement(PsiElement element) {
            PsiElement next = element.getNextSibling();
            if (next instanceof PsiWhiteSpace) {
                next = next.getNextSibling();
            }
            return (next != null && next.getNode().getElementType() == PhpTokenTypes.opCOMMA) ? "" : ",";
        }
    }

    /**
     * Adds "{\n}" only when the class ends in an error node and the sibling before that node
     * exists and is not a closing brace. Every other shape, including one with no error node, gets
     * nothing.
     */
    private static class ClassComplementor implements PhpComplementor {
        @NotNull
        @Override
        public String getComplement(PsiElement element) {
            PsiElement lastChild = element.getLastChild();
            if (lastChild instanceof PsiErrorElement) {
                lastChild = lastChild.getPrevSibling();
                if (lastChild != null && lastChild.getNode().getElementType() != PhpTokenTypes.chRBRACE) {
                    return "{\n}";
                }
            }
            return "";
        }
    }

    /**
     * An alternative-syntax `switch` gets its `endswitch` line from completeAltSyntax. Otherwise
     * the first missing piece, among the left parenthesis, the right parenthesis, the left brace
     * and the right brace, decides the suffix, and that suffix also contains every piece after it.
     * Example: with `switch ($x)` the result is "{}".
     */
    private static class SwitchComplementor implements PhpComplementor {
        @NotNull
        @Override
        public String getComplement(PsiElement element) {
            final PsiElement colon = PhpPsiUtil.getChildOfType(element, PhpTokenTypes.opCOLON);
            if (colon != null) {
                return completeAltSyntax(element, colon);
            }

            final PsiElement lPar = PhpPsiUtil.getChildOfType(element, PhpTokenTypes.chLPAREN);
            if (lPar == null) {
                return "(){}";
            }

            final PsiElement rPar = PhpPsiUtil.getChildOfType(element, PhpTokenTypes.chRPAREN);
            if (rPar == null) {
                return "){}";
            }

            final PsiElement lBrace = PhpPsiUtil.getChildOfType(element, PhpTokenTypes.chLBRACE);
            if (lBrace == null) {
                return "{}";
            }

            final PsiElement rBrace = PhpPsiUtil.getChildOfType(element, PhpTokenTypes.chRBRACE);
            if (rBrace == null) {
                return "}";
            }

            return "";
        }
    }

    /**
     * Nothing is added when a colon is already a child. A `default` without one gets ":".
     */
    private static class SwitchCaseComplementor implements PhpComplementor {
        @NotNull
        @Override
        public String getComplement(PsiElement element) {
            final PsiElement colon = PhpPsiUtil.getChildOfType(element, PhpTokenTypes.opCOLON);
            if (colon == null) {
                if (element.getNode().getElementType() == PhpElementTypes.CASE_DEFAULT) {
                    return ":";
                }

                // For `case`, a colon is added after the first child. When the node right after
                // that child is an error node, the colon gets a leading space, giving " :". A
                // `case` with no children gets nothing.
                PsiElement child = element.getFirstChild();
                if (child != null) {
                    child = child.getNextSibling();
                    if (child instanceof PsiErrorElement) {
                        return " :";
                    }
                    return ":";
                }
            }

            return "";
        }
    }

    /**
     * Checks the parts in order: the try block, the first catch clause (its parentheses, then its
     * block), then a finally clause. It returns the suffix for the first part that is incomplete.
     * Example: `try {}` with nothing after it gives "catch() {}". A `try` with no block after the
     * keyword gives "{} catch() {}".
     */
    private static class TryCatchComplementor implements PhpComplementor {
        @NotNull
        @Override
        public String getComplement(PsiElement element) {
            PsiElement child = element.getFirstChild();
            // The first child must be the `try` keyword. The assert documents this precondition,
            // and it is checked only when assertions are enabled.
            assert child.getNode().getElementType() == PhpTokenTypes.kwTRY : "'try' keyword is expected.";
            child = child.getNextSibling();
            if (child instanceof PsiWhiteSpace) {
                child = child.getNextSibling();
            }
            // Make sure that 'try' block is completed.
            if (child != null && child.getNode().getElementType() == PhpElementTypes.GROUP_STATEMENT) {
                final PsiElement lastTryGroupChild = child.getLastChild();
                // An unclosed try block gets its closing brace plus a whole empty catch clause.
                if (lastTryGroupChild == null || lastTryGroupChild.getNode().getElementType() != PhpTokenTypes.chRBRACE) {
                    return "} catch() {}";
                }
                // Determine the status of the 'catch' part.
                child = child.getNextSibling();
                if (child instanceof PsiWhiteSpace) {
                    child = child.getNextSibling();
                }
                if (child != null && child.getNode().getElementType() == PhpElementTypes.CATCH) {
                    final PsiElement lPar = PhpPsiUtil.getChildOfType(child, PhpTokenTypes.chLPAREN);

                    if (lPar == null) {
                        return "() {}";
                    }
                    final PsiElement rPar = PhpPsiUtil.getChildOfType(child, PhpTokenTypes.chRPAREN);

                    if (rPar == null) {
                        return ") {}";
                    }
                    final String catchCompletion = completeGroupOf(child);
                    if (catchCompletion != null) {
                        return catchCompletion;
                    }
                    // Determine the status of the 'finally' part.
                    final PsiElement finallyClause = element.getLastChild();
                    if (finallyClause != null && finallyClause.getNode().getElementType() == PhpElementTypes.FINALLY) {
                        final String finallyCompletion = completeGroupOf(finallyClause);
                        if (finallyCompletion != null) {
                            return finallyCompletion;
                        }
                    }
                    return "";
                }
                return "catch() {}";
            }

            return "{} catch() {}";
        }

        /**
         * Returns "{}" when the clause does not end in a block, and "}" when its block lacks a
         * closing brace. It returns null when the block is closed, which tells the caller to go on
         * to the next clause.
         */
        @Nullable
        private static String completeGroupOf(final PsiElement clause) {
            final PsiElement clauseGroup = clause.getLastChild();
            if (clauseGroup != null && clauseGroup.getNode().getElementType() == PhpElementTypes.GROUP_STATEMENT) {
                final PsiElement lastGroupChild = clauseGroup.getLastChild();
                if (lastGroupChild == null || lastGroupChild.getNode().getElementType() != PhpTokenTypes.chRBRACE) {
                    return "}";
                }
            } else {
                return "{}";
            }
            // No completion for complete group is present.
            return null;
        }
    }

}
