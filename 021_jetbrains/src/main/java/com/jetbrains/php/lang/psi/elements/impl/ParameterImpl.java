/*
 * Function or method parameter node that is backed either by an AST node or by a PhpParameterStub.
 * getName, isOptional and isPassByRef read the stub first when one is present, and otherwise
 * inspect the tree. The local type merges three sources: the declared hint, the default value when
 * there is no hint, and the @param tag. That tag is found through the enclosing function's doc
 * comment, via getDocComment and getDocTag. Renaming swaps the $variable token for one made by the
 * element factory.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.stubs.NamedStub;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.PhpParameterStub;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ParameterImpl extends PhpNamedElementImpl implements Parameter {
    public ParameterImpl(ASTNode node) {
        super(node);
    }

    /**
     * Stub-backed constructor, used when the parameter is loaded from the index without a parsed
     * tree.
     */
    public ParameterImpl(PhpParameterStub stub) {
        super(stub, PhpStubElementTypes.PARAMETER);
    }

    @NotNull
    public String getName() {
        // A stub-backed name is returned exactly as it is stored. Only the AST path below strips
        // the dollar sign.
        final NamedStub stub = (NamedStub) getStub();

        if (stub != null) {
            @NonNls final String name = stub.getName();
            if (name != null) return name;
        } else {
            final ASTNode nameNode = getNameNode();
            if (nameNode != null) {
                final String name = nameNode.getText();

                // For example, the token text "$count" becomes "count", and text without a leading
                // $ passes through unchanged.
                final String name1 =  name.charAt(0) == '$' ? name.substring(1) : name;
                if (name1 != null) return name1;
            } else {
                // A parameter with no VARIABLE token gets an empty name.
                final String s = "";
                if (s!= null) return s;
            }
        }
        // Reached only when a stub exists but holds a null name.
        throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/psi/elements/impl/ParameterImpl.getName must not return null");
    }

    @Nullable
    public ASTNode getNameNode() {
        // The name node is the first VARIABLE token child, and its text still includes the $.
        return getNode().findChildByType(PhpTokenTypes.VARIABLE);
    }

    public PsiElement setName(@NonNls @NotNull String newName) throws IncorrectOperationException {
        ASTNode n = getNameNode();
        // getName drops the $, so newName is compared without it.
        if (n != null && !getName().equals(newName)) {
            // The new variable exists only to supply a fresh name token, which is grafted in place
            // of the old one.
            final Variable extractedVariable = PhpPsiElementFactory.createVariable(getProject(), newName, true);
            final ASTNode name = extractedVariable.getNameNode();
            assert name != null;
            n.getTreeParent().replaceChild(n, name);
        }
        return this;
    }

    public void accept(@NotNull PsiElementVisitor visitor) {
        if (visitor instanceof PhpElementVisitor) {
            ((PhpElementVisitor) visitor).visitPhpParameter(this);
        } else {
            visitor.visitElement(this);
        }
    }

    @NotNull
    public SearchScope getUseScope() {
        // Usage searches for a parameter are confined to the file that contains it.
        LocalSearchScope scope = new LocalSearchScope(getContainingFile());
        if (scope != null) return scope;
        throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/psi/elements/impl/ParameterImpl.getUseScope must not return null");
    }

    @Nullable
    public Icon getIcon() {
        return PhpIcons.PARAMETER;
    }

    public boolean isOptional() {
        // When a stub exists, its recorded flag is used as the answer and the tree is not read.
        if (getStub() != null) return ((PhpParameterStub) getStub()).isOptional();

        // A parameter is optional when it has a default value, as in function f($a = 1), or when
        // its @param doc tag marks it optional.
        if (findChildByType(PhpElementTypes.PARAMETER_DEFAULT_VALUE) != null) return true;

        final PhpDocParamTag paramTag = getDocTag();
        if (paramTag != null && paramTag.isOptional()) return true;
        return false;
    }

    @NotNull
    public PhpType getDeclaredType() {
        final PhpType type = new PhpType();

        // A class hint adds that class's fully qualified name. For example, function f(Foo $x)
        // adds the fully qualified name of Foo.
        PhpPsiElement classRef = getFirstPsiChild();
        if (classRef instanceof ClassReference) {
            type.add(((ClassReference) classRef).getFQN());
        }

        // find array
        final PsiElement child = getFirstChild();
        // Only the parameter's very first child is checked. An array keyword there, as in function
        // f(array $a), adds PhpType.ARRAY.
        if (child != null) {
            final ASTNode childNode = child.getNode();
            if (childNode != null && childNode.getElementType() == PhpTokenTypes.kwARRAY) {
                type.add(PhpType.ARRAY);
            }
        }
        if (type != null) return type;
        throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/psi/elements/impl/ParameterImpl.getDeclaredType must not return null");
    }

    @NotNull
    public PhpType getLocalType() {
        final PhpType type = new PhpType();

        // The declared hint is always part of the local type.
        final PhpType hint = getDeclaredType();
        type.add(hint);

        // The default value adds to the type only when there is no hint. Thus function f($n = 0)
        // takes its type from 0, while function f(int $n = 0) ignores the default.
        if (hint.isEmpty()) {
            final PsiElement defValue = getDefaultValue();
            if (defValue != null) {
                type.add(defValue);
            }
        }

        // The @param tag's type is added whether or not a hint exists.
        final PhpDocParamTag tag = getDocTag();
        if (tag != null) {
            type.add(tag.getType());
        }
        if (type != null) return type;
        throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/psi/elements/impl/ParameterImpl.getLocalType must not return null");
    }

    @Nullable
    public PsiElement getDefaultValue() {
        final PsiElement element = findChildByType(PhpElementTypes.PARAMETER_DEFAULT_VALUE);
        // The default-value node wraps the expression after =, so its first child is that
        // expression. There is null when no default exists.
        return element != null ? element.getFirstChild() : element;
    }

    public boolean isPassByRef() {
        // A stub answers from the flag recorded in the index.
        if (getStub() != null) return ((PhpParameterStub) getStub()).isPassByRef();

        final ASTNode node = getNameNode();
        if (node != null) {
            // Looks at the token just before the name, skipping at most one whitespace node, for a
            // & sign. Both &$x and & $x count as by reference.
            ASTNode prev = node.getTreePrev();
            if (prev != null) {
                if (prev.getPsi() instanceof PsiWhiteSpace) {
                    return prev.getTreePrev() != null && prev.getTreePrev().getElementType() == PhpTokenTypes.opBIT_AND;
                }
                return prev.getElementType() == PhpTokenTypes.opBIT_AND;
            }
        }
        return false;
    }

    @Nullable
    public PhpDocParamTag getDocTag() {
        final PhpDocComment comment = getDocComment();
        // The tag is looked up by the name without its $.
        return comment != null ? comment.getParamTagByName(getName()) : null;
    }

    public String getFQN() {
        // Built as the enclosing function's name plus the parameter name in parentheses. For
        // example, function \f with parameter $x gives \f(x).
        return getParentOfType(Function.class).getFQN() + "(" + getName() + ")";
    }

    public PhpDocComment getExtraDoc() {
        final Method method = getParentOfType(Method.class);
        // Extra documentation exists only for method parameters; a plain function's parameter gets
        // null.
        return method != null ? method.getExtraDoc() : null;
    }

    public PhpDocComment getDocComment() {
        final Function function = getParentOfType(Function.class);
        return function != null ? function.getDocComment() : null;
    }

    public boolean isWriteAccess() {
        // Unconditionally true, so every parameter declaration counts as a write to its variable.
        return true;
    }
}
