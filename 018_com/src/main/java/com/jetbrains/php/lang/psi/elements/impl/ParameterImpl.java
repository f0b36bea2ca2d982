/*
 * PSI node for one parameter of a PHP function, backed either by a stub or by the parsed tree.
 * Name, optionality and the by-reference flag come from the stub when there is one, and are
 * otherwise read from the tree, so both paths must give the same answers. Types are built from the
 * declared hint, the default value and the matching @param tag of the enclosing function's doc
 * comment, found through getDocComment and getName. Renames swap in a freshly created variable
 * token, and usages are searched only within the containing file.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.stubs.NamedStub;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.PhpParameterStub;
import com.jetbrains.php.lang.psi.stubs.PhpTypedStub;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ParameterImpl extends PhpNamedElementImpl implements Parameter {
    public ParameterImpl(ASTNode astNode) {
        super(astNode);
    }

    /**
     * This stub-based constructor is used when the element is loaded without its AST, with
     * PARAMETER as the matching stub element type.
     */
    public ParameterImpl(PhpParameterStub stub) {
        super(stub, PhpStubElementTypes.PARAMETER);
    }

    @NotNull
    public String getName() {
        final NamedStub stub = (NamedStub) this.getStub();
        if (stub != null) {
            return stub.getName();
        } else {
            final ASTNode astNode = this.getNameNode();
            if (null != astNode) {
                String name = astNode.getText();
                // The VARIABLE token includes the '$' sigil, which is stripped, so '$count' gives
                // 'count'.
                return name.charAt(0) == '$' ? name.substring(1) : name;
            }
        }
        return "";
    }

    @NotNull
    public CharSequence getNameCS() {
        final ASTNode astNode = this.getNameNode();

        // Unlike getName, this reads only the tree and never the stub, and it guards against an
        // empty token before checking for '$', so '$x' yields 'x'.
        final CharSequence node = astNode != null ? astNode.getChars() : "";

        final CharSequence result = node.length() > 0 && node.charAt(0) == '$' ? node.subSequence(1, node.length()) : node;
        return result;
    }

    @Nullable
    public ASTNode getNameNode() {
        return getNode().findChildByType(PhpTokenTypes.VARIABLE);
    }

    public PsiElement setName(@NonNls @NotNull final String newName) throws IncorrectOperationException {
        final ASTNode astNode = getNameNode();
        if (astNode != null && !getName().equals(newName)) {
            // A variable is built from the new name only to borrow its name node, and the assert
            // relies on the factory producing one.
            final Variable varRef = PhpPsiElementFactory.createVariable(getProject(), newName, true);
            final ASTNode varRefNode = varRef.getNameNode();
            assert varRefNode != null;
            astNode.getTreeParent().replaceChild(astNode, varRefNode);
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
        // Usages of a parameter are looked for only inside its own file.
        final LocalSearchScope scope = new LocalSearchScope(getContainingFile());
        return scope;
    }

    @Nullable
    public Icon getIcon() {
        return PhpIcons.PARAMETER;
    }

    public boolean isOptional() {
        final PhpTypedStub stub = (PhpTypedStub) getStub();
        // On the stub path, optionality is the flag recorded in the stub. On the tree path, a
        // default value makes the parameter optional, and failing that the @param doc tag may mark
        // it optional.
        if (stub != null) {
            return ((PhpParameterStub) stub).isOptional();
        }
        if (findChildByType(PhpElementTypes.PARAMETER_DEFAULT_VALUE) != null) {
            return true;
        }
        final PhpDocParamTag docTag = getDocTag();
        return docTag != null && docTag.isOptional();
    }

    @NotNull
    public PhpType getDeclaredType() {
        PhpType type = new PhpType();
        PhpPsiElement first = getFirstPsiChild();
        // A class type hint, found as the first PHP child, contributes its fully qualified name.
        if (first instanceof ClassReference) {
            type.add(((ClassReference) first).getFQN());
        }
        PsiElement elem = getFirstChild();
        // The first raw child is also checked for the array or callable keyword, since these are
        // plain tokens and not ClassReference elements.
        if (elem != null) {
            ASTNode astNode = elem.getNode();
            IElementType next = astNode == null ? null : astNode.getElementType();
            if (next == PhpTokenTypes.kwARRAY) {
                type.add(PhpType.ARRAY);
            } else if (next == PhpTokenTypes.kwCALLABLE) {
                type.add(PhpType.CALLABLE);
            }
        }
        return type;
    }

    @NotNull
    public PhpType getLocalType() {
        PhpType type = new PhpType();
        PhpType hint = getDeclaredType();
        type.add(hint);
        // The default value's type is used only when no hint is declared: 'array $a = null' keeps
        // just array, while '$a = null' takes its type from the null expression.
        if (hint.isEmpty()) {
            PsiElement defValue = getDefaultValue();
            if (defValue != null) {
                type.add(defValue);
            }
        }
        PhpDocParamTag paramTag = getDocTag();
        if (paramTag != null) {
            // The @param tag type is added to whatever was collected before, not put in its place.
            type.add(paramTag.getType());
        }
        return type;
    }

    @Nullable
    public PsiElement getDefaultValue() {
        PsiElement paramDef = findChildByType(PhpElementTypes.PARAMETER_DEFAULT_VALUE);
        // The PARAMETER_DEFAULT_VALUE node wraps the expression, so its first child is returned,
        // and null when there is no default.
        return paramDef != null ? paramDef.getFirstChild() : paramDef;
    }

    public boolean isPassByRef() {
        // On the stub path the recorded flag answers directly, and on the tree path the token just
        // before the name token is checked for '&'.
        if (getStub() != null) {
            return ((PhpParameterStub) getStub()).isPassByRef();
        }
        ASTNode astNode = getNameNode();
        if (astNode != null) {
            ASTNode prev = astNode.getTreePrev();
            if (prev != null) {
                // a single whitespace may separate the '&' from the variable
                if (prev.getPsi() instanceof PsiWhiteSpace) {
                    return prev.getTreePrev() != null && prev.getTreePrev().getElementType() == PhpTokenTypes.opBIT_AND;
                } else {
                    return prev.getElementType() == PhpTokenTypes.opBIT_AND;
                }
            }
        }
        return false;
    }

    @Nullable
    public PhpDocParamTag getDocTag() {
        PhpDocComment doc = getDocComment();
        // The tag is matched by the name from getName, without its '$', against the enclosing
        // function's doc comment, and null is returned if either one is missing.
        return doc != null ? doc.getParamTagByName(getName()) : null;
    }

    public String getFQN() {
        // The qualified name is the enclosing function's FQN followed by the parameter name in
        // parentheses: parameter 'x' of a function whose FQN is '\f' gives '\f(x)'.
        return getParentOfType(Function.class).getFQN() + "(" + getName() + ")";
    }

    public PhpDocComment getExtraDoc() {
        // Extra documentation is taken only from an enclosing Method, and null is returned
        // otherwise.
        Method method = getParentOfType(Method.class);
        return method != null ? method.getExtraDoc() : null;
    }

    public PhpDocComment getDocComment() {
        // The walk goes up to the nearest ancestor matching Function.INSTANCEOF and uses that
        // element's doc comment.
        Function function = (Function) PhpPsiUtil.getParentByCondition(this, Function.INSTANCEOF);
        return function != null ? function.getDocComment() : null;
    }

    public boolean isWriteAccess() {
        // A parameter declaration counts as a write, since it binds a value to the variable.
        return true;
    }

}
