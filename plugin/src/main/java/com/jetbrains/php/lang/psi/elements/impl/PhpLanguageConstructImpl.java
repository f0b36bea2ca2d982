/*
 * Treats PHP language constructs as references to global functions. The construct's name is the
 * first child node, and its FQN is that name made fully qualified. Global resolution looks up
 * functions with that FQN in PhpIndex, while local resolution finds nothing. Namespace names are
 * empty and isAbsolute is true, so no namespace qualifies the construct. Parameters come from a
 * ParameterList child when one exists.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpLanguageConstruct;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpLanguageConstructImpl extends PhpReferenceImpl implements PhpLanguageConstruct {
    public PhpLanguageConstructImpl(ASTNode node) {
        super(node);
    }

    @Nullable
    public ASTNode getNameNode() {
        // Takes the first child node whatever its token type, rather than searching for an
        // IDENTIFIER as named elements do.
        return getNode().getFirstChildNode();
    }

    @NotNull
    public Collection<? extends PhpNamedElement> resolveLocal() {
        // Local resolution always yields the immutable empty list.
        List list = Collections.emptyList();
        if (list == null) reportNull(0);
        return list;
    }

    @NotNull
    public PhpType resolveLocalType() {
        // Delegates to getType. For example, PhpIssetImpl makes this the boolean type.
        PhpType type = this.getType();
        if (type == null) reportNull(1);
        return type;
    }

    @NotNull
    public Collection<? extends PhpNamedElement> resolveGlobal(boolean incompleteCode) {
        // The lookup uses only getFQN; the incompleteCode flag does not change the result.
        Collection functions = PhpIndex.getInstance(this.getProject()).getFunctionsByFQN(this.getFQN());
        if (functions == null) reportNull(2);
        return functions;
    }

    @NotNull
    public String getSignature() {
        // Signs the FQN with the FUNCTION key, so the signature has the same shape as one made for
        // a function FQN.
        String signature = PhpTypeSignatureKey.FUNCTION.sign(this.getFQN());
        if (signature == null) reportNull(3);
        return signature;
    }

    @NotNull
    public String getNamespaceName() {
        String name = "";
        if (name == null) reportNull(4);
        return name;
    }

    @NotNull
    public String getImmediateNamespaceName() {
        String name = "";
        if (name == null) reportNull(5);
        return name;
    }

    public boolean isAbsolute() {
        // Always true, which matches the empty namespace names returned above.
        return true;
    }

    @Nullable
    public String getFQN() {
        // A null name gives a null FQN. Otherwise PhpLangUtil.toFQN qualifies the name.
        String str = this.getName();
        return str != null ? PhpLangUtil.toFQN(str) : null;
    }

    public boolean isReferenceTo(PsiElement element) {
        // Only Function targets can match. A match needs a valid resolve result whose element is
        // the very same object as the argument.
        if (element instanceof Function) {
            for (ResolveResult rr : this.multiResolve(false)) {
                if (!rr.isValidResult() || rr.getElement() != element) continue;
                return true;
            }
        }
        return false;
    }

    @Nullable
    public ParameterList getParameterList() {
        return (ParameterList) PhpPsiUtil.getChildByCondition(this, ParameterList.INSTANCEOF);
    }

    @NotNull
    public PsiElement[] getParameters() {
        ParameterList parameterList = this.getParameterList();
        // Without a ParameterList child, the shared PsiElement.EMPTY_ARRAY is returned.
        PsiElement[] parameters = parameterList != null ? parameterList.getParameters() : PsiElement.EMPTY_ARRAY;
        if (parameters == null) reportNull(6);
        return parameters;
    }

    /**
     * Every index here is a return-value check, so this always throws an IllegalStateException.
     * Index 0 falls to the default case and names resolveLocal.
     */
    private static void reportNull(int index) {
        Object[] args = new Object[2];
        args[0] = "com/jetbrains/php/lang/psi/elements/impl/PhpLanguageConstructImpl";
        switch (index) {
            case 1:
                args[1] = "resolveLocalType";
                break;
            case 2:
                args[1] = "resolveGlobal";
                break;
            case 3:
                args[1] = "getSignature";
                break;
            case 4:
                args[1] = "getNamespaceName";
                break;
            case 5:
                args[1] = "getImmediateNamespaceName";
                break;
            case 6:
                args[1] = "getParameters";
                break;
            default:
                args[1] = "resolveLocal";
                break;
        }
        String str = String.format("@NotNull method %s.%s must not return null", args);
        throw new IllegalStateException(str);
    }
}
