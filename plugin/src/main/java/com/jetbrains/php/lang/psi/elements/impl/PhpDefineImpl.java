/*
 * Models a PHP define() call as a named constant. The name comes from the call's first argument.
 * collectOperands flattens string literals, __NAMESPACE__ references and numbers joined by
 * concatenation or wrapped in parentheses, and getOperandText unescapes each piece. The joined
 * text is then split into a namespace and a short name. When a green stub is present, the name,
 * namespace, value text and case sensitivity are read from it instead of the tree. The second
 * argument supplies the value, and a third argument reading true makes the constant
 * case-insensitive.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.stubs.NamedStub;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.parser.parsing.expressions.StaticScalar;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ConcatenationExpression;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpDefine;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.stubs.PhpConstantStub;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.util.PhpStringUtil;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDefineImpl extends PhpNamedElementImpl<PhpConstantStub> implements PhpDefine {

    private static final Logger LOG = Logger.getInstance(PhpDefineImpl.class);

    public PhpDefineImpl(ASTNode node) {
        super(node);
    }

    /**
     * Builds the element from an index stub, so the stub-aware getters below answer from it rather
     * than from the call's arguments.
     */
    public PhpDefineImpl(PhpConstantStub stub) {
        super(stub, PhpStubElementTypes.DEFINE);
    }

    public ItemPresentation getPresentation() {
        return PhpPresentationUtil.getConstantPresentation(this);
    }

    /**
     * @return the string body {@link ASTNode} of the last operand of the constant name, or {@code null} if there is none.
     */
    @Nullable
    public ASTNode getNameNode() {
        final PsiElement[] parameters = getParameters();

        if (parameters.length > 0) {
            // Only the last operand is used, so in define(__NAMESPACE__ . '\\FOO', 1) the name
            // node is the string body of the last literal. The result is null when the operands
            // cannot be collected or the last one has no string body child.
            final List<PsiElement> operands = collectOperands(parameters[0]);
            final PsiElement lastOperand = ContainerUtil.getLastItem(operands);
            return lastOperand != null ? lastOperand.getNode().findChildByType(StaticScalar.STRING_BODY) : null;
        }
        return null;
    }

    @NotNull
    public String getName() {
        final NamedStub<?> stub = (NamedStub<?>)getGreenStub();
        if (stub != null) {
            // A null stub name maps to the empty string to keep the non-null contract.
            final String stubName = stub.getName();
            return stubName != null ? stubName : "";
        }
        final String name = getNameUnescaped();
        // Prefixes a backslash when the unescaped name is fully qualified, then appends only its
        // short name.
        return (PhpLangUtil.isFqn(name) ? "\\" : "") + PhpLangUtil.toShortName(name);
    }

    @NotNull
    @Override
    public CharSequence getNameCS() {
        return getName();
    }

    @NotNull
    public String getNamespaceName() {
        final PhpConstantStub stub = getGreenStub();
        if (stub != null) return stub.getNamespaceName();
        // Without a stub, the unescaped name is made fully qualified and its parent namespace is
        // taken.
        return PhpLangUtil.getParentNamespaceFQN(PhpLangUtil.toFQN(getNameUnescaped()));
    }

    @NotNull
    private String getNameUnescaped() {
        final PsiElement[] parameters = getParameters();
        // Joins the text of every collected operand in order; with no first argument, the name is
        // empty.
        return parameters.length > 0
               ? collectOperands(parameters[0]).stream().map(this::getOperandText).collect(Collectors.joining())
               : "";
    }

    /**
     * Flattens a name expression into its leaf operands in source order. It returns an empty list
     * when any part is not a string literal, a __NAMESPACE__ reference or a number. A lone string
     * literal is returned at once without the walk.
     */
    @NotNull
    public static List<PsiElement> collectOperands(@NotNull PsiElement operand) {
        if (operand instanceof StringLiteralExpression) {
            return Collections.singletonList(operand);
        }

        List<PsiElement> operands = Collections.emptyList();
        // Iterative depth-first walk over an explicit stack. The depth counter counts popped
        // nodes, so after 101 pops the next one logs an error and the whole name is given up as an
        // empty list.
        final Deque<PsiElement> stack = new ArrayDeque<>(Collections.singleton(operand));
        int depth = 0;
        while (!stack.isEmpty()) {
            if (depth++ > 100) {
                LOG.error("Complex name '" + operand.getText() + "' is too deep to analyze");
                return Collections.emptyList();
            }
            final PsiElement curr = stack.pop();
            if (curr instanceof ConcatenationExpression) {
                // Right is pushed before left so that the left operand pops first and operands
                // keep source order; for 'A' . 'B' . 'C' the list is A, B, C.
                pushIfNotNull(stack, ((ConcatenationExpression)curr).getRightOperand());
                pushIfNotNull(stack, ((ConcatenationExpression)curr).getLeftOperand());
            }
            else if (curr instanceof ParenthesizedExpression) {
                final PhpPsiElement unparenthesized = ((ParenthesizedExpression)curr).unparenthesize();
                // unparenthesize returns a parenthesized expression only when the innermost
                // parentheses are empty, and such a node is dropped because pushing it again would
                // just repeat itself until the depth limit.
                if (!(unparenthesized instanceof ParenthesizedExpression)) pushIfNotNull(stack, unparenthesized); //do not follow to stack nested parenthesized expression
            }
            else if (curr instanceof StringLiteralExpression || isNamespaceConstant(curr) || PhpPsiUtil.isOfType(curr, PhpElementTypes.NUMBER)) {
                // The shared empty list is swapped for a mutable one only on the first match,
                // since Collections.emptyList cannot be added to.
                if (operands.isEmpty()) {
                    operands = ContainerUtil.newArrayList();
                }
                operands.add(curr);
            }
            else {
                // Any other operand, such as a variable, makes the whole name unresolvable.
                return Collections.emptyList();
            }
        }
        return operands;
    }

    private static void pushIfNotNull(@NotNull Deque<PsiElement> stack, @Nullable PsiElement e) {
        if (e != null) stack.push(e);
    }

    /**
     * Returns {@code null} if the given operand can't be safely converted to a string representation. Otherwise returns an unescaped operand content.
     *
     * @param operand the operand to be analyzed
     */
    private String getOperandText(PsiElement operand) {
        if (operand instanceof StringLiteralExpression) {
            final StringLiteralExpression string = (StringLiteralExpression)operand;
            return PhpStringUtil.unescapeText(string.getContents(), string.isSingleQuote());
        }
        if (isNamespaceConstant(operand)) {
            // Uses the superclass namespace lookup, not this class's override, because the
            // override without a stub derives the namespace from the name and would come straight
            // back here.
            return PhpLangUtil.toName(super.getNamespaceName());
        }
        if (PhpPsiUtil.isOfType(operand, PhpElementTypes.NUMBER)) {
            return operand.getText();
        }
        return null;
    }

    public static boolean isNamespaceConstant(PsiElement e) {
        return e instanceof ConstantReference && "__NAMESPACE__".equals(e.getText());
    }

    public PsiElement setName(@NonNls @NotNull String name) {
        ASTNode nameNode = getNameNode();
        // Does nothing when there is no name node or the name is unchanged.
        if (nameNode != null && !getName().equals(name)) {
            // The replacement literal keeps the original quote style: single quotes for a
            // single-quoted literal, double quotes otherwise.
            final char quote = nameNode.getElementType() == PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE ? '\'' : '\"';
            final PsiElement constantReference =
                    PhpPsiElementFactory.createFromText(getProject(), nameNode.getElementType(), quote + name + quote);
            // Only the last operand's string body is swapped, so a prefix such as __NAMESPACE__ .
            // stays in place.
            nameNode.getTreeParent().replaceChild(nameNode, constantReference.getNode());
        }
        return this;
    }

    public void accept(@NotNull PsiElementVisitor psiElementVisitor) {
        if (psiElementVisitor instanceof PhpElementVisitor) {
            ((PhpElementVisitor)psiElementVisitor).visitPhpConstant(this);
        }
        else super.accept(psiElementVisitor);
    }

    public Icon getIcon() {
        return PhpIcons.CONSTANT;
    }

    @Nullable
    public PhpPsiElement getValue() {
        // The second call argument is the value; the result is null when that argument is missing
        // or is not a PHP PSI element.
        return getParameters().length > 1 && (getParameters()[1] instanceof PhpPsiElement) ? (PhpPsiElement)getParameters()[1] : null;
    }

    @Override
    @Nullable
    public String getValuePresentation() {
        final PhpConstantStub stub = getGreenStub();
        if (stub != null) return stub.getValuePresentation();
        // Without a stub, the presentation is computed from getValue, which may be null.
        return ConstantImpl.getValuePresentationInternal(getValue());
    }

    /** A define() call, never a const statement. */
    public boolean is53Const() {
        return false;
    }

    public boolean isCaseSensitive() {
        final PhpConstantStub stub = getGreenStub();
        if (stub != null) return stub.isCaseSensitive();
        PsiElement[] parameters = getParameters();
        // The third argument turns case sensitivity off only when its text is true in any letter
        // case. A missing argument or any other text, such as false or a variable, keeps the
        // constant case-sensitive.
        if (parameters.length < 3) return true;
        if (parameters[2].getText().equalsIgnoreCase("true")) return false;
        return true;
    }

    public boolean isWriteAccess() {
        return true;
    }

    @Nullable
    public PhpDocComment getDocComment() {
        // The doc comment is looked up from the nearest enclosing Statement or GroupStatement
        // rather than from this element.
        return PhpPsiUtil.getDocCommentFor(this, element -> (PhpPsiElement)PhpPsiUtil.getParentByCondition(element, true, Statement.INSTANCEOF, GroupStatement.INSTANCEOF));
    }

    @NotNull
    public PsiElement[] getParameters() {
        PsiElement functionCall = getFirstChild();
        // Parameters exist only when the first child is a function reference. Otherwise the array
        // is empty, and the name falls back to empty, the value to null and case sensitivity to
        // true.
        return functionCall instanceof FunctionReference ? ((FunctionReference)functionCall).getParameters() : PsiElement.EMPTY_ARRAY;
    }
}
