/*
 * Implements a generic PHP expression and its type. Number literals are float or int according to
 * their token, closures are callable, and every other node takes the inherited type. Static
 * helpers write and read one parameter of a serialized callable type: an optional name and a list
 * of types joined by a separator. getValue returns the first PSI child unless it is an array
 * element, and processDeclarations offers that value's declarations before the inherited ones.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.PhpTypedStub;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpExpressionImpl extends PhpTypedElementImpl implements PhpExpression, PhpElementTypes {
    /**
     * Joins the types of one parameter of a serialized callable type; "#" + separator starts a parameter serialized
     * with its name: "#" + SEP + name + SEP + types.
     */
    public static final String CALLABLE_PARAMS_TYPES_SEPARATOR = "\u00B6";

    public static @NotNull String serializeAdvancedClosureParameter(@Nullable String name, @NotNull String serializedTypes) {
        // A null name is written as empty, giving # SEP SEP types, where SEP is the separator.
        return "#" + CALLABLE_PARAMS_TYPES_SEPARATOR + StringUtil.notNullize(name) + CALLABLE_PARAMS_TYPES_SEPARATOR + serializedTypes;
    }

    /**
     * The parameter name (null where none was serialized) and the types of one serialized callable parameter.
     */
    public static @NotNull Pair<String, PhpType> getTypeFromSerializedClosureParameter(@NotNull String serialized) {
        // Text without the prefix is all types and gives a null name. With the prefix, the name
        // runs up to the next separator and the rest is split into types; with no further
        // separator the whole tail is the name and the types are empty. For example, # SEP x SEP
        // int SEP string gives name x with int and string. A null name written by
        // serializeAdvancedClosureParameter comes back as empty, not null.
        String name = null;
        String types = serialized;
        String prefix = "#" + CALLABLE_PARAMS_TYPES_SEPARATOR;
        if (serialized.startsWith(prefix)) {
            int end = serialized.indexOf(CALLABLE_PARAMS_TYPES_SEPARATOR, prefix.length());
            name = end < 0 ? serialized.substring(prefix.length()) : serialized.substring(prefix.length(), end);
            types = end < 0 ? "" : serialized.substring(end + CALLABLE_PARAMS_TYPES_SEPARATOR.length());
        }
        return Pair.create(name, PhpType.from(ArrayUtil.toStringArray(StringUtil.split(types, CALLABLE_PARAMS_TYPES_SEPARATOR))));
    }

    /**
     * The type name of a number literal: float for a float literal, int otherwise.
     */
    public @NotNull String getNumberType() {
        // Looks for any token in the number set; with no such child, the result is int.
        PsiElement number = findChildByType(PhpTokenTypes.tsNUMBERS);
        return number != null && PhpTokenTypes.FLOAT_LITERAL.equals(number.getNode().getElementType()) ? PhpType._FLOAT : PhpType._INT;
    }

    public PhpExpressionImpl(ASTNode node) {
        super(node);
    }

    protected PhpExpressionImpl(PhpTypedStub stub, @NotNull IStubElementType nodeType) {
        super(stub, nodeType);
    }

    @Nullable
    public PhpPsiElement getValue() {
        // Array entries are not a value of their own, so an expression whose first child is a hash
        // or plain array element has none. An expression with no PSI child has none either.
        PhpPsiElement firstChild = getFirstPsiChild();
        if (firstChild == null) {
            return null;
        }
        final IElementType elementType = firstChild.getNode().getElementType();
        if (elementType == HASH_ARRAY_ELEMENT || elementType == ARRAY_VALUE) {
            return null;
        }
        return firstChild;
    }

    @Override
    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor instanceof PhpElementVisitor) {
            ((PhpElementVisitor) visitor).visitPhpExpression(this);
        } else {
            visitor.visitElement(this);
        }
    }

    @NotNull
    public PhpType getType() {
        // Number nodes read their literal token: a float literal gives float, and any other number
        // token gives int.
        if (getNode().getElementType() == NUMBER) {
            final ASTNode numberChild = findChildByType(PhpTokenTypes.tsNUMBERS).getNode();
            PhpType type = null;
            if (PhpTokenTypes.FLOAT_LITERAL.equals(numberChild.getElementType())) {
                type = PhpType.FLOAT;
            } else {
                type = PhpType.INT;
            }

            if (type != null) {
                return type;
            }
        } else if (getNode().getElementType() == CLOSURE) {
            PhpType type = PhpType.CALLABLE;
            if (type != null) {
                return type;
            }
        } else {
            // Every node type other than number and closure uses the inherited type.
            PhpType type = super.getType();
            if (type != null) {
                return type;
            }
        }
        throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/psi/elements/impl/PhpExpressionImpl.getType must not return null");
    }

    public boolean processDeclarations(@NotNull PsiScopeProcessor processor, @NotNull ResolveState state,
                                       PsiElement lastParent, @NotNull PsiElement place) {
        // The value's declarations are offered first, with null lastParent so the whole value is
        // searched. This step is skipped when the walk arrived from the value itself, and a
        // processor returning false stops the walk.
        PsiElement value = getValue();
        if (value != lastParent && value != null) {
            if (!value.processDeclarations(processor, state, null, place)) {
                return false;
            }
        }
        return super.processDeclarations(processor, state, lastParent, place);
    }



    /** The element type of this expression node. */
    public IElementType getIElementType() {
        return getNode().getElementType();
    }
}
