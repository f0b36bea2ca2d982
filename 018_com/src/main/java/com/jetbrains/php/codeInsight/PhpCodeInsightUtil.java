/*
 * Static helpers over the PHP PSI tree that inspections and editor features call without shared
 * mutable state; the Condition fields are stateless. They cover several jobs: reading literal
 * values, ranking operator tokens, testing expression and statement shapes, marking which document
 * lines hold executable code, and classifying how a variable occurrence is accessed. The import
 * helpers take a scope from findScopeForUseOperator (a PhpFile or PhpNamespace) and a fully
 * qualified name, which they assert first. They then compute the shortest name that scope can
 * write by weighing the current namespace and each use-import through the three-argument
 * createQualifiedName.
 */
package com.jetbrains.php.codeInsight;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.CommonProcessors;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction.Access;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocReturnTag;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.DoWhile;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.For;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Global;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpEmpty;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpIsset;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpSwitch;
import com.jetbrains.php.lang.psi.elements.PhpUnset;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.While;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import com.jetbrains.php.util.PhpContractUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.psi.util.PsiTreeUtil.findChildOfType;
import static com.intellij.psi.util.PsiTreeUtil.getChildOfType;
import static com.intellij.psi.util.PsiTreeUtil.getParentOfType;
import static com.jetbrains.php.lang.PhpLangUtil.equalsClassNames;
import static com.jetbrains.php.lang.PhpLangUtil.equalsFieldNames;
import static com.jetbrains.php.lang.PhpLangUtil.equalsVariableNames;
import static com.jetbrains.php.lang.lexer.PhpTokenTypes.*;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.getChildren;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.getPrevSiblingIgnoreWhitespace;

/**
 * Contains util methods that may be useful when analyzing/developing PhpStorm plugins
 */
public final class PhpCodeInsightUtil {
    /**
     * Matches the two kinds of container whose group statement can hold use imports. Both
     * isScopeForUseOperator and findScopeForUseOperator test through this one Condition, so they
     * always agree on what counts as an import scope.
     */
    private static final Condition<PsiElement> USE_OPERATOR_SCOPES_CONDITION = new Condition<PsiElement>() {
        public boolean value(PsiElement element) {
            return element instanceof PhpFile || element instanceof PhpNamespace;
        }
    };

    /**
     * Array form of the scope holder kinds, for callers that need class objects rather than a
     * Condition; this list names Method alongside Function, while SCOPE_HOLDERS_ below tests only
     * Function.
     */
    public static Class<? extends PhpScopeHolder>[] SCOPE_HOLDERS = new Class[] {
            PhpFile.class,
            PhpNamespace.class,
            Function.class,
            Method.class
    };

    public static final Condition<PsiElement> SCOPE_HOLDERS_ = new Condition<PsiElement>() {
        public boolean value(PsiElement element) {
            return element instanceof PhpFile
                || element instanceof PhpNamespace
                || element instanceof Function;
        }
    };

    /**
     * Switch sits next to the four loop kinds because PHP counts a switch as an enclosing
     * structure for break and continue.
     */
    public static final Condition<PsiElement> LOOP_STATEMENTS = new Condition<PsiElement>() {
        public boolean value(PsiElement element) {
            return element instanceof PhpSwitch
                || element instanceof For
                || element instanceof While
                || element instanceof DoWhile
                || element instanceof ForeachStatement;
        }
    };

    private PhpCodeInsightUtil() {
    }

    /**
     * Yields a value only for NUMBER nodes; any other element, or a NUMBER with no child token,
     * gives null. Integer tokens go through Integer.parseInt, so text it rejects, such as
     * 2147483648, gives null instead of throwing.
     */
    @Nullable
    public static Integer toInt(@NotNull PsiElement element) {
        ASTNode elementNode = element.getNode();
        IElementType elementType = elementNode.getElementType();
        String elementText;

        if (PhpElementTypes.NUMBER.equals(elementType)) {
            ASTNode childNode = elementNode.getFirstChildNode();
            if (childNode == null) {
                return null;
            }

            IElementType childNodeType = childNode.getElementType();

            if (PhpTokenTypes.tsINTEGERS.contains(childNodeType)) {
                elementText = childNode.getText();
                try {
                    return Integer.parseInt(elementText);
                } catch (NumberFormatException exception) {
                    return null;
                }
            }
            if (PhpTokenTypes.FLOAT_LITERAL.equals(childNodeType)) {
                elementText = childNode.getText();
                try {
                    // Float literals are truncated toward zero by the cast, e.g. 2.75 gives 2; by
                    // Java's narrowing rules a float past the int range, such as 1e20, becomes
                    // Integer.MAX_VALUE.
                    return (int) Float.parseFloat(elementText);
                } catch (NumberFormatException exception) {
                    return null;
                }
            }
        }

        return null;
    }

    /**
     * Converts only a literal with no PSI children, so a string with embedded parts gives null
     * instead of a partial value. Otherwise the source text is returned with only the surrounding
     * quotes removed, e.g. 'abc' gives abc.
     */
    @Nullable
    public static String toString(@NotNull StringLiteralExpression stringLiteralExpression) {
        // Do not concatenate values of STRING and ENCAPSED_AND_WHITE_SPACE
        if (stringLiteralExpression.getChildren().length == 0) {
            return StringUtil.stripQuotesAroundValue(stringLiteralExpression.getText());
        }
        return null;
    }

    @Nullable
    public static String toString(@NotNull PsiElement element) {
        // Defaults to allowing numbers, so a NUMBER element comes back as its source text.
        return toString(element, true);
    }

    /**
     * A STRING node that is not a StringLiteralExpression gives null. A NUMBER node is returned as
     * written and not normalized, e.g. 1.50 stays "1.50"; with allowCasting false, numbers give
     * null.
     */
    @Nullable
    public static String toString(@NotNull PsiElement element, boolean allowCasting) {
        ASTNode elementNode = element.getNode();
        IElementType elementType = elementNode.getElementType();

        if (elementType == PhpElementTypes.STRING) {
            if (element instanceof StringLiteralExpression) {
                return toString((StringLiteralExpression) element);
            }
        } else if (allowCasting && elementType == PhpElementTypes.NUMBER) {
            return element.getText();
        }
        return null;
    }

    /**
     * Reads the index value with numbers allowed, so $a['x'] gives "x" and $a[3] gives "3"; a
     * variable or expression index, or an empty [], gives null.
     */
    @Nullable
    public static String getKey(@NotNull ArrayIndex arrayIndex) {
        PsiElement value = arrayIndex.getValue();
        if (value != null) {
            return toString(value);
        }
        return null;
    }

    /**
     * A higher number binds tighter: comma is 0 and clone/new are 22. Any token not listed gives
     * -1, so callers must treat -1 as unknown rather than as the lowest priority.
     */
    public static int getOperatorPriority(@NotNull IElementType opType) {
        // comma
        if (opCOMMA.equals(opType)) {
            return 0;
        }
        // logical:
        if (opLIT_OR.equals(opType)) {
            return 1;
        }
        if (opLIT_XOR.equals(opType)) {
            return 2;
        }
        if (opLIT_AND.equals(opType)) {
            return 3;
        }

        // assignments:
        if (tsASGN_OPS.contains(opType)) {
            // Assignment ranks above the word operators and, or and xor, so in $a = $b and $c the
            // assignment groups first: 4 beats 3.
            return 4;
        }

        // ternary
        if (tsTERNARY_OPS.contains(opType)) {
            return 5;
        }

        // boolean:
        if (opOR.equals(opType)) {
            return 6;
        }
        if (opAND.equals(opType)) {
            return 7;
        }

        if (opBIT_OR.equals(opType)) {
            return 8;
        }
        if (opBIT_XOR.equals(opType)) {
            return 9;
        }
        if (opBIT_AND.equals(opType)) {
            return 10;
        }

        // comparison:
        if (tsCOMPARE_EQUALITY_OPS.contains(opType)) {
            return 11;
        }
        if (tsCOMPARE_ORDER_OPS.contains(opType)) {
            return 12;
        }

        if (tsSHIFT_OPS.contains(opType)) {
            return 13;
        }

        // math & others:
        if (opPLUS.equals(opType) || opMINUS.equals(opType) || opCONCAT.equals(opType)) {
            return 14;
        }
        // Multiplicative operators outrank additive ones, 15 against 14, and concatenation shares
        // the additive level with plus and minus.
        if (opMUL.equals(opType) || opDIV.equals(opType) || opREM.equals(opType)) {
            return 15;
        }

        if (opNOT.equals(opType)) {
            return 16;
        }
        if (kwINSTANCEOF.equals(opType)) {
            return 17;
        }
        if (tsCAST_OPS.contains(opType) || opSILENCE.equals(opType) || opBIT_NOT.equals(opType)) {
            return 18;
        }
        if (opINCREMENT.equals(opType) || opDECREMENT.equals(opType)) {
            return 19;
        }
        if (opEXP.equals(opType)) {
            return 20;
        }
        if (chLBRACKET.equals(opType)) {
            return 21;
        }
        if (kwCLONE.equals(opType) || kwNEW.equals(opType)) {
            return 22;
        }
        return -1;
    }

    /**
     * findChildOfType searches all descendants, so the first GroupStatement found is taken as the
     * body. The body is empty when none of its direct children is a PhpPsiElement other than
     * PHPDoc elements, which leaves braces, whitespace and comments out of the count. A function
     * with no GroupStatement at all, such as an abstract declaration, also counts as empty.
     */
    public static boolean isEmptyBody(@NotNull Function function) {
        GroupStatement body = findChildOfType(function, GroupStatement.class);
        if (body != null) {
            for (PsiElement child : body.getChildren()) {
                if (child instanceof PhpPsiElement && !(child instanceof PhpDocPsiElement)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean isDeclaredAsVoid(@NotNull Function function) {
        PhpDocComment docComment = function.getDocComment();

        if (docComment != null) {
            PhpDocReturnTag returnTag = docComment.getReturnTag();
            if (returnTag != null && PhpType.equals(returnTag.getType(), PhpType.VOID)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Plus and concatenation; for concatenation, regrouping a chain keeps the result, e.g. ($a .
     * $b) . $c equals $a . ($b . $c).
     */
    public final static TokenSet tsASSOCIATIVE_OPS = TokenSet.create(PhpTokenTypes.opPLUS, PhpTokenTypes.opCONCAT);


    /**
     * True only for a constant reference whose name is null in any letter case, e.g. NULL or Null;
     * a null argument fails the instanceof test and gives false.
     */
    public static boolean isNull(@Nullable PsiElement value) {
        if (value instanceof ConstantReference) {
            String name = ((ConstantReference)value).getName();
            if (name != null && PhpLangUtil.equalsIgnoreCase("null", name)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Decides whether the value of an expression is consumed by looking at its parent and climbing
     * where the parent passes the value on. The element must have a parent, since its node is read
     * at once.
     */
    public static boolean isResultUsed(@NotNull PsiElement element) {
        PsiElement parent = element.getParent();
        IElementType parentNodeType = parent.getNode().getElementType();
        // Only a statement node whose own type is STATEMENT discards the value, as in foo(); other
        // Statement kinds fall through to the later checks.
        if (parent instanceof Statement && parentNodeType == PhpElementTypes.STATEMENT) {
            return false;
        }
        if (parent instanceof For) {
            // In for ($i = 0; $i < 3; $i++) only the expressions PhpWorkaroundUtil reports as
            // conditional count as used.
            return ArrayUtil.contains(element, PhpWorkaroundUtil.getConditionalForExpressions((For) parent));
        }
        if (PhpElementTypes.ANY_GROUP_STATEMENT.contains(parentNodeType)) {
            return false;
        }
        // An @ prefix passes the value on unchanged, so the answer is whether the @ expression
        // itself is used.
        if (parent instanceof UnaryExpression && isSilenceExpression((UnaryExpression) parent)) {
            return isResultUsed(parent);
        }
        // A branch value is used only if the whole ternary is, e.g. f() in $c ? f() : g(); is not;
        // the condition is always read, so it reaches the final true.
        if (parent instanceof TernaryExpression && element != ((TernaryExpression) parent).getCondition()) {
            return isResultUsed(parent);
        }
        return true;
    }

    /**
     * Classifies by the node's element type rather than its operator token; getAccess treats the
     * same two types as read-write.
     */
    public static boolean isIncrementOrDecrementExpression(@NotNull UnaryExpression expression) {
        IElementType elementType = expression.getNode().getElementType();
        return elementType == PhpElementTypes.INFIX_WRITE_EXPRESSION || elementType == PhpElementTypes.POSTFIX_EXPRESSION;
    }

    public static boolean isSilenceExpression(@NotNull UnaryExpression expression) {
        PsiElement operation = expression.getOperation();
        if (operation != null && PhpPsiUtil.isOfType(operation, opSILENCE)) {
            return true;
        }
        return false;
    }

    /**
     * True when the token before the key or value, skipping whitespace, is &, as in foreach ($a as
     * &$v).
     */
    public static boolean isForeachKeyOrValueAssignedByReference(@NotNull PhpReference key) {
        PsiElement prevSibling = getPrevSiblingIgnoreWhitespace(key, true);
        return prevSibling != null && opBIT_AND == prevSibling.getNode().getElementType();
    }

    /**
     * Builds one flag per document line by testing each line's offset range with
     * hasExecutableElements. If the document's PSI is not a PhpFile, every flag stays false. If a
     * line offset lookup throws, the map is returned at once, so that line and all later ones stay
     * false.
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
            final int lineStart;
            final int lineEnd;
            try {
                lineStart = document.getLineStartOffset(curLine);
                lineEnd = document.getLineEndOffset(curLine);
            } catch (IndexOutOfBoundsException e) {
                return map;
            }

            map[curLine] = hasExecutableElements(file, lineStart, lineEnd, allowFunctionMethodBlockCloseBrace,
                                                 allowClassBlockOpenBrace, allowFunctionNameIdentifier);
        }
        return map;
    }

    /**
     * Walks the leaf tokens in [startOffset, endOffset), ignoring whitespace and anything inside a
     * comment. A token counts when it lies in a Statement that is not a GroupStatement. Block
     * braces count only through the flags: a function body's closing brace, a class's opening
     * brace, or a plain function's name identifier. Tokens outside any statement never count.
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

        // For the line $a = 1; // note, the leading whitespace is skipped and $a, inside an
        // expression statement, ends the scan with true.
        for (int off = startOffset; off < endOffset;) {
            PsiElement element = file.findElementAt(off);

            if (element != null) {
                // The non-strict lookup lets a token that is itself a comment be rejected, not
                // only tokens nested in one.
                if (!(element instanceof PsiWhiteSpace) && getParentOfType(element, PsiComment.class, false) == null) {
                    IElementType elementType = element.getNode().getElementType();

                    // An opening brace is never executable on its own, even inside a function
                    // body; it counts only as a class body brace with allowClassBlockOpenBrace
                    // set.
                    if (elementType != PhpTokenTypes.chLBRACE) {
                        if (allowFunctionNameIdentifier) {
                            PsiElement elementParent = element.getParent();

                            // Only a standalone function's name counts here; a method's name does
                            // not.
                            if (elementParent instanceof Function && !(elementParent instanceof Method)) {
                                if (elementType == PhpTokenTypes.IDENTIFIER) {
                                    return true;
                                }
                            }
                        }

                        // Non-strict lookup, so a token that is itself a Statement also qualifies.
                        Statement statement = (Statement) getParentOfType(element, Statement.class, false);
                        if (statement != null) {
                            if (!(statement instanceof GroupStatement)) {
                                return true;
                            } else if (allowFunctionMethodBlockCloseBrace &&
                                       elementType == PhpTokenTypes.chRBRACE &&
                                       statement.getParent() instanceof Function) {
                                return true;
                            }
                        }
                    } else if (allowClassBlockOpenBrace && element.getParent() instanceof PhpClass) {
                        return true;
                    }
                }
                // Jumping to the token's end means each leaf is examined once, and the next lookup
                // lands on the following token.
                off = element.getTextRange().getEndOffset();
            } else {
                // When no element exists at the offset, the scan steps one character so it still
                // reaches endOffset.
                off++;
            }
        }

        return false;
    }

    /**
     * For each type string, looks up the classes indexed under that name and asks each class for a
     * method called magicName. It returns true on the first hit whose declaring class
     * PhpLangUtil.isObject does not report. A null name, an empty type or no matching class gives
     * false.
     */
    public static boolean hasMagicMethod(@NotNull PhpType type, @NotNull PhpIndex index, @Nullable String magicName) {
       if (magicName == null) {
           return false;
       } else {
           for(String fqn: type.getTypes()) {
               Collection<PhpClass> classes = index.getClassesByFQN(fqn);
               for(PhpClass aClass: classes) {
                   Method method = aClass.findMethodByName(magicName);
                   if (method != null) {
                       PhpClass containingClass = method.getContainingClass();

                       if (containingClass != null && !PhpLangUtil.isObject(containingClass)) {
                           return true;
                       }
                   }
               }
           }

           return false;
       }
    }

    public static boolean isScopeForUseOperator(@NotNull PhpPsiElement element) {
        return USE_OPERATOR_SCOPES_CONDITION.value(element);
    }

    /**
     * The search is non-strict, so a file or namespace passed in is its own scope; null when the
     * element sits in neither.
     */
    @Nullable
    public static PhpPsiElement findScopeForUseOperator(@NotNull PsiElement psiElement) {
        return PhpPsiUtil.getParentByCondition(psiElement, false, USE_OPERATOR_SCOPES_CONDITION);
    }

    /**
     * A qualified reference such as A\B carries a namespace reference child, while a bare B has
     * none.
     */
    public static boolean hasQualifier(@NotNull PhpReference reference) {
        return getChildren(reference, PhpNamespaceReference.INSTANCEOF) != null;
    }

    /**
     * Any backslash counts, so both \Foo and A\Foo are qualified, while Foo is not.
     */
    public static boolean hasQualifier(@NotNull String name) {
        return name.contains("\\");
    }

    /**
     * Starts from fqn and keeps the shortest form found. For namespace \App and fqn
     * \App\Model\User, trimming the current namespace gives Model\User. Adding use
     * \App\Model\User; then offers User, which is shorter and wins. If nothing shorter turns up,
     * fqn is returned unchanged with its leading backslash.
     */
    @NotNull
    public static String createQualifiedName(@NotNull PhpPsiElement scopeForUseOperator, @NotNull String fqn, boolean useCurrentNamespace) {
        PhpContractUtil.assertFqn(fqn);

        // Inside the same namespace the short name is returned at once and imports are not
        // consulted, e.g. \App\User in namespace \App gives User.
        if (isSameNamespace(scopeForUseOperator, fqn)) {
            String shortName = PhpLangUtil.toShortName(fqn);
            if (shortName != null) {
                return shortName;
            }
        } else {
            String qualifiedName = fqn;

            // Trimming by the current namespace applies only to namespace scopes; a file scope and
            // the global namespace keep the full name at this step.
            if (useCurrentNamespace && scopeForUseOperator instanceof PhpNamespace) {
                String namespaceFqn = ((PhpNamespace) scopeForUseOperator).getFQN();

                if (namespaceFqn != null && PhpLangUtil.isFqn(namespaceFqn) && !PhpLangUtil.isGlobalNamespaceFQN(namespaceFqn)) {
                    String prefix = namespaceFqn + "\\";

                    if (StringUtil.startsWith(fqn, prefix)) {
                        qualifiedName = StringUtil.trimStart(fqn, prefix);
                    }
                }
            }

            // Only the use lists directly in the scope's group statement are scanned, through
            // collectImports.
            for (PhpUseList anImport : collectImports(scopeForUseOperator)) {
                PhpUse[] declarations = anImport.getDeclarations();
                if (declarations != null) {
                    for (PhpUse declaration : declarations) {
                        String original = declaration.getOriginal();

                        if (!StringUtil.isEmpty(original) && PhpLangUtil.isFqn(original)) {

                            String name = createQualifiedName(fqn, original, declaration.getAliasName());

                            // A candidate must be strictly shorter, so on a tie the earlier form,
                            // the trimmed name or an earlier import, is kept.
                            if (name != null && name.length() < qualifiedName.length()) {
                                qualifiedName = name;
                            }
                        }
                    }
                }
            }

            if (qualifiedName != null) {
                return qualifiedName;
            }
        }

        throw new IllegalStateException();
    }


    /**
     * Same as the three-argument form with current-namespace trimming turned on.
     */
    @NotNull
    public static String createQualifiedName(@NotNull PhpPsiElement scopeForUseOperator, @NotNull String fqn) {
        String result = createQualifiedName(scopeForUseOperator, fqn, true);
        if (result == null) {
            throw new IllegalStateException();
        }
        return result;
    }

    /**
     * A name written inside a use statement that is not a trait import must stay fully qualified,
     * so only the leading backslash is dropped, e.g. \App\User gives App\User. Any other position
     * delegates to the scope-based form.
     */
    @NotNull
    public static String createQualifiedName(@NotNull PhpPsiElement scopeForUseOperator,
                                             @NotNull String fqn,
                                             @Nullable PhpReference nameHolder,
                                             boolean useCurrentNamespace)
    {
        PsiElement parent;
        if (nameHolder != null && (parent = nameHolder.getParent()) instanceof PhpUse && !((PhpUse) parent).isTraitImport()) {
            String trimmed = StringUtil.trimStart(fqn, "\\");
            if (trimmed != null) {
                return trimmed;
            }
        } else {
            String result = createQualifiedName(scopeForUseOperator, fqn, useCurrentNamespace);
            if (result != null) {
                return result;
            }
        }

        throw new IllegalStateException();
    }

    /**
     * Returns how fqn can be written given one import, or null when the import does not cover it.
     * With use \A\B\C as D, the fqn \A\B\C gives D, and without the alias it gives C.
     */
    @Nullable
    public static String createQualifiedName(@NotNull String fqn, @NotNull String importedFqn, @Nullable String alias) {
        PhpContractUtil.assertFqn(fqn);
        PhpContractUtil.assertFqn(importedFqn);
        PhpContractUtil.assertNoQualifier(alias);

        // 1. import is the same as class' fqn
        if (PhpLangUtil.equalsClassNames(fqn, importedFqn)) {
            return alias != null ? alias : PhpLangUtil.toShortName(fqn);
        } else {
            // The import covers fqn when it is fqn's own namespace or an ancestor of it.
            // Backslashes are appended before the prefix test so that \A\Bar\C is not covered by
            // use \A\B.
            String parentFqn = PhpLangUtil.getParentNamespaceFQN(fqn);

            // import's and class' namespaces are the same
            // good candidate
            if (StringUtil.startsWith(parentFqn + "\\", importedFqn + "\\")) {
                // alias
                if (alias != null) {
                    // With an alias the imported prefix becomes the alias, e.g. \A\B\C with use
                    // \A\B as X gives X\C.
                    return alias + StringUtil.trimStart(fqn, importedFqn);
                } else {
                    // Without an alias, the import's last segment stays, e.g. \A\B\C\D with use
                    // \A\B: trimming \A gives \B\C\D and then B\C\D.
                    String qualifiedName = StringUtil.trimStart(fqn, PhpLangUtil.getParentNamespaceFQN(importedFqn));
                    return StringUtil.trimStart(qualifiedName, "\\");
                }
            }
        }

        return null;
    }


    /**
     * Returns only use lists that are direct children of the scope's group statement; nested ones
     * are not collected. With no group statement or no imports, the result is
     * Collections.emptyList(), which rejects modification.
     */
    @NotNull
    public static List<PhpUseList> collectImports(@NotNull PhpPsiElement scopeForUseOperator) {
        GroupStatement groupStatement = getChildOfType(scopeForUseOperator, GroupStatement.class);

        List<PhpUseList> children;
        if (groupStatement != null && (children = getChildren(groupStatement, PhpUseList.INSTANCEOF)) != null) {
            // imports could be only in the following places:
            // files level - groupStatement
            // namespace level - groupStatement
            if (children != null) {
                return children;
            }
        } else {
            List emptyList = Collections.emptyList();
            if (emptyList != null) {
                return emptyList;
            }
        }

        throw new IllegalStateException();
    }


    /**
     * Returns namespaces directly under the file's group statement, or an unmodifiable empty list
     * when there are none.
     */
    @NotNull
    public static List<PhpNamespace> collectNamespaces(@NotNull PhpFile phpFile) {
        GroupStatement groupStatement = getChildOfType(phpFile, GroupStatement.class);

        List<PhpNamespace> children;
        if (groupStatement != null && (children = getChildren(groupStatement, PhpNamespace.INSTANCEOF)) != null) {
            // namespaces could be referred only in the file level
            if (children != null) {
                return children;
            }
        } else {
            List emptyList = Collections.emptyList();
            if (emptyList != null) {
                return emptyList;
            }
        }

        throw new IllegalStateException();
    }


    /**
     * Compares the namespace part of fqn with the scope. In a file scope it must be empty, so \Foo
     * is in the same namespace and \A\Foo is not. In a namespace scope it must equal the namespace
     * FQN under equalsClassNames, and any other scope gives false.
     */
    public static boolean isSameNamespace(@NotNull PhpPsiElement scopeForUseOperator, @NotNull String fqn) {
        PhpContractUtil.assertFqn(fqn);

        fqn = PhpLangUtil.getParentQualifiedName(fqn);

        if (scopeForUseOperator instanceof PhpFile) {
            // should be in the global namespace
            return StringUtil.isEmpty(fqn);
        } else if (scopeForUseOperator instanceof PhpNamespace) {
            return PhpLangUtil.equalsClassNames(fqn, ((PhpNamespace) scopeForUseOperator).getFQN());
        }

        return false;
    }


    /**
     * Walks every descendant of the scope and marks the short name taken on either of two
     * conflicts. One is a use of a different name with the same short name, e.g. use \B\User;
     * blocks \A\User. The other is a class declared with that short name. Importing fqn itself
     * again does not block it.
     */
    public static boolean canImport(@NotNull PhpPsiElement scopeForUseOperator, @NotNull final String fqn) {
        PhpContractUtil.assertFqn(fqn);

        final String className = PhpLangUtil.toShortName(fqn);
        final Ref<Boolean> isNameAvailable = new Ref<Boolean>(true);

        scopeForUseOperator.acceptChildren(new PhpRecursiveElementVisitor() {
            @Override
            public void visitPhpUse(PhpUse use) {
                // another import must not take the same short name

                String original = use.getOriginal();
                if (!fqn.equals(original) && equalsClassNames(className, PhpLangUtil.toShortName(original))) {
                    isNameAvailable.set(false);
                }
            }

            @Override
            public void visitPhpClass(PhpClass clazz) {
                if (PhpLangUtil.equalsClassNames(className, clazz.getName())) {
                    isNameAvailable.set(false);
                }
            }

            @Override
            public void visitElement(PsiElement element) {
                // Once a conflict is found, descent stops, so the rest of the tree is skipped.
                if (isNameAvailable.get()) {
                    super.visitElement(element);
                }
            }
        });

        return isNameAvailable.get();
    }


    /**
     * Tests the written text, so \Foo\Bar is fully qualified and Foo\Bar is not, whatever either
     * resolves to.
     */
    public static boolean isFullyQualified(@NotNull PhpReference reference) {
        return reference.getText().startsWith("\\");
    }


    /**
     * A reference inside a use statement is importable only when that use is a trait import; a
     * reference anywhere else is. The stub-or-PSI parent lets this work without loading the full
     * tree.
     */
    public static boolean isImportSupported(@NotNull PhpReference reference) {
        PsiElement parent = PsiTreeUtil.getStubOrPsiParent(reference);

        return parent instanceof PhpUse ? ((PhpUse) parent).isTraitImport() : true;

    }

    /**
     * Decides how anchor is used from its direct parent node, checking kinds in order and falling
     * back to plain read.
     */
    @NotNull
    public static Access getAccess(@NotNull final PhpPsiElement anchor) {
        final PsiElement variableParent = anchor.getParent();
        // In a list-style multi-assignment every target is written and only the assigned value,
        // getValue_2, is read.
        if (variableParent instanceof MultiassignmentExpression) {

            if (((MultiassignmentExpression)variableParent).getValue_2() != anchor) {
                return Access.WRITE_ACCESS;
            } else {
                return Access.READ_ACCESS;
            }
            // $a .= 0
        } else if (variableParent instanceof SelfAssignmentExpression) {
            // In $a .= 0 the variable is both read and written, and the right operand is only
            // read.
            if (anchor == ((SelfAssignmentExpression)variableParent).getVariable()) {
                return Access.READ_WRITE_ACCESS;
            } else {
                return Access.READ_ACCESS;
            }
        } else if (variableParent instanceof AssignmentExpression) {
            // Reference assignment marks both sides: in $a = &$b, $a gets write-ref and $b gets
            // read-ref.
            boolean assignByReference = PhpWorkaroundUtil.isAssignByReference(
                        (AssignmentExpression) variableParent);
            if (((AssignmentExpression) variableParent).getVariable() == anchor) {
                return assignByReference ? Access.WRITE_REF_ACCESS : Access.WRITE_ACCESS;
            } else {
                return assignByReference ? Access.READ_REF_ACCESS : Access.READ_ACCESS;
            }
        } else if (variableParent instanceof ForeachStatement && (
                ((ForeachStatement) variableParent).getKey() == anchor ||
                ((ForeachStatement) variableParent).getValue() == anchor
        )) {
            // A foreach key or value is written, and written by reference when & precedes it, as
            // in foreach ($a as &$v).
            PsiElement prevSibling = getPrevSiblingIgnoreWhitespace(anchor, true);
            if (prevSibling != null) {
                IElementType elementType = prevSibling.getNode().getElementType();
                if (opBIT_AND == elementType) {
                    return Access.WRITE_REF_ACCESS;
                } else {
                    return Access.WRITE_ACCESS;
                }
            }
        } else if (variableParent instanceof UnaryExpression) {
            // Only the two increment and decrement node types count as read-write; other unary
            // parents, such as -$a, fall through to plain read.
            IElementType parentType = variableParent.getNode().getElementType();
            if (parentType == PhpElementTypes.INFIX_WRITE_EXPRESSION ||
                    parentType == PhpElementTypes.POSTFIX_EXPRESSION) {
                return Access.READ_WRITE_ACCESS;
            }
        } else if (variableParent instanceof ParameterList && anchor instanceof Variable) {
            // A variable passed as an argument gets an access object that asks
            // Variable.isWriteAccess each time it is queried, answering read-ref when that holds
            // and plain read otherwise.
            Access readOrReadRefAccess = new Access.DefaultAccess() {
                @Override
                public boolean isReadRef() {
                    return ((Variable) anchor).isWriteAccess();
                }

                @Override
                public boolean isRead() {
                    return !isReadRef();
                }

                @Override
                public String toString() {
                    return PhpBundle.message("control.flow.access.variable.readOrReadRef");
                }
            };
            return readOrReadRefAccess;
        } else if (variableParent instanceof PhpUnset) {
            // unset($a) removes the variable, but any other operand, such as an array element, is
            // only read here.
            return anchor instanceof Variable ? Access.UNSET_ACCESS : Access.READ_ACCESS;
        } else if (variableParent instanceof PhpEmpty || variableParent instanceof PhpIsset) {
            // empty() and isset() read without requiring the value to exist, hence the lighter
            // read kind.
            return Access.LIGHT_READ_ACCESS;
        } else if (variableParent instanceof Global) {
            return Access.WRITE_REF_ACCESS;
        } else if (variableParent instanceof Catch) {
            return Access.WRITE_ACCESS;
        } else if (variableParent instanceof PhpUseList) {
            // A variable in a closure use list is read by reference when PhpWorkaroundUtil reports
            // it as a reference read, and plain read otherwise.
            return PhpWorkaroundUtil.isReadReference(anchor) ? Access.READ_REF_ACCESS : Access.READ_ACCESS;
        } else {
            IElementType parentType = variableParent.getNode().getElementType();
            // A static declaration's variable is written.
            if (parentType == PhpElementTypes.STATIC_STATEMENT) {
                return Access.WRITE_ACCESS;
            }
        }
        return Access.READ_ACCESS;
    }


    /**
     * True for $var->field when both the variable name and the field name match under PHP naming
     * rules. A qualifier that is not a plain variable, such as foo()->x, or any non-field element
     * gives false.
     */
    public static boolean isSameElementFieldReference(@Nullable PsiElement anchor, @NotNull CharSequence variableName,
                                                @NotNull CharSequence fieldName) {
        if(anchor instanceof FieldReference) {
            PhpExpression classReference = ((FieldReference) anchor).getClassReference();
            if(classReference instanceof Variable &&
                    equalsVariableNames(variableName, ((Variable) classReference).getNameCS()) &&
                    equalsFieldNames(fieldName, ((FieldReference) anchor).getNameCS())
                    ) {
                return true;
            }
        }
        return false;
    }

    /**
     * An import counts as unused when it resolves to a class that is not a trait and nothing in
     * its scope refers to that class outside use statements. It returns false when there is no
     * scope, no class reference, the reference does not resolve to a class, or the class is a
     * trait.
     */
    public static boolean isUnused(@NotNull PhpUse phpUse) {
        PhpPsiElement scopeForUseOperator = findScopeForUseOperator(phpUse);

        if (scopeForUseOperator == null) {
            return false;
        }

        ClassReference classReference = phpUse.getClassReference();
        if (classReference == null) {
            return false;
        }

        PsiElement element = classReference.resolve();
        if (element instanceof PhpClass) {

            PhpClass aClass = (PhpClass) element;

            LocalSearchScope searchScope = new LocalSearchScope(scopeForUseOperator);

            String aliasedName = phpUse.getName();
            PhpClass aliasedClass;

            // When the import renames the class, the class is wrapped under the alias so that
            // references written with the alias are found.
            if (equalsClassNames(aClass.getName(), aliasedName)) {
                aliasedClass = aClass;
            } else {
                ASTNode node = aClass.getNode();
                aliasedClass = node == null ? null : new PhpClassImpl.PhpAliasedClassWrapper(aClass, aliasedName);
            }

            if (aliasedClass == null) {
                return false;
            }

            if (!aClass.isTrait() &&
                !PhpPsiUtil.hasReferencesInSearchScope(searchScope, aliasedClass, new CommonProcessors.FindProcessor<PsiReference>() {
                    @Override
                    protected boolean accept(PsiReference reference) {
                        // References inside any use statement, including the import itself, are
                        // ignored, so the declaration alone never counts as usage.
                        PsiElement referenceElement = reference.getElement();
                        return referenceElement != null &&
                            PhpPsiUtil.getParentByCondition(referenceElement, false, PhpUse.INSTANCEOF) == null;
                    }
                })
            ) {
                return true;
            }
        }

        return false;
    }


    /**
     * Renders a type as a | joined list of names as the scope would write them. Fully qualified
     * names are shortened through createQualifiedName and others are kept as written, e.g.
     * {\App\User, int} in namespace \App gives User|int in the set's iteration order. A null scope
     * gives an empty string.
     */
    @NotNull
    public static String toQualifiedPresentation(@NotNull PhpType phpType, @Nullable PhpPsiElement scopeForUseOperator) {
        if (scopeForUseOperator == null) {
            return "";
        } else {
            Set<String> types = phpType.getTypes();

            StringBuilder typeBuilder = new StringBuilder();
            boolean isFirst = false;
            for(String type: types) {
                // Types whose string starts with ? are dropped and take no separator; if all are
                // dropped the result is empty.
                if (type.startsWith("?")) {
                    continue;
                }

                // The flag is false until the first type is written, so the separator goes only
                // between entries.
                if (!isFirst) {
                    isFirst = true;
                } else {
                    typeBuilder.append("|");
                }

                String normalizedType = PhpType.toString(type);
                if (PhpLangUtil.isFqn(normalizedType)) {
                    typeBuilder.append(PhpCodeInsightUtil.createQualifiedName(scopeForUseOperator, normalizedType, true));
                } else {
                    typeBuilder.append(normalizedType);
                }
            }

            String result;
            if ((result = typeBuilder.toString()) != null) {
                return result;
            }
        }

        throw new IllegalStateException();
    }



    /**
     * Two nulls, or the same object, match; one null against a non-null never matches; otherwise
     * the full names are compared.
     */
    public static boolean isSameNamespace(@Nullable PhpNamespaceReference namespaceReference1, @Nullable PhpNamespaceReference namespaceReference2) {
        if (namespaceReference1 == namespaceReference2) {
            return true;
        } else if (namespaceReference1 != null && namespaceReference2 != null) {
            return PhpLangUtil.equalsClassNames(namespaceReference1.getFullName(), namespaceReference2.getFullName());
        } else {
            return false;
        }
    }


    /**
     * Compares what is written, not what resolves: the names must match and the namespace
     * qualifiers must match, with both absent counting as equal. So User in a doc type and
     * \App\User in code do not match.
     */
    public static boolean isSameClass(@NotNull ClassReference classReference, @NotNull final PhpDocType phpDocType) {
        ASTNode phpDocNameNode = phpDocType.getNameNode();
        ASTNode classReferenceNameNode = classReference.getNameNode();

        return phpDocNameNode != null && classReferenceNameNode != null &&
                equalsClassNames(phpDocNameNode.getChars(), classReferenceNameNode.getChars()) &&
                isSameNamespace(
                        PhpPsiUtil.getChildByCondition(phpDocType, PhpNamespaceReference.INSTANCEOF),
                        PhpPsiUtil.getChildByCondition(classReference, PhpNamespaceReference.INSTANCEOF)
                );
    }

    /**
     * Joins the reference's immediate namespace name and its own name with no separator added; an
     * empty result becomes null.
     */
    @Nullable
    public static String getImmediateFQN(@NotNull PhpReference phpReference) {
        return StringUtil.nullize(phpReference.getImmediateNamespaceName() + phpReference.getName());
    }

}
