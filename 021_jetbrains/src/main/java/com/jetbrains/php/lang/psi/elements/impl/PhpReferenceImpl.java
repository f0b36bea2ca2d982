/*
 * Base for PHP name references that serve as their own PsiReference. The identifier child supplies
 * both the name and the text range. Resolution goes through one shared resolver that asks the
 * reference for its global candidates, and ResolveCache memoizes it for complete code. The
 * namespace helpers read the written qualifier and make it absolute against the enclosing
 * namespace; a name inside a use statement outside a class counts as already absolute.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.resolve.ResolveCache;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.resolve.PhpResolveResult;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpReferenceImpl extends PhpTypedElementImpl implements PhpReference {
    public static final boolean CACHE_PHP_REF_RESOLVE = true;

    public PhpReferenceImpl(ASTNode node) {
        super(node);
    }

    @Nullable
    public String getName() {
        final ASTNode nameNode = getNameNode();
        // An element without an identifier gets an empty name rather than null, so
        // getCanonicalText also sees an empty string here.
        return nameNode != null ? nameNode.getText() : "";
    }

    @Nullable
    public CharSequence getNameCS() {
        final ASTNode nameNode = getNameNode();
        return nameNode != null ? nameNode.getChars() : "";
    }

    public PsiReference getReference() {
        // Only elements with an identifier expose themselves as a reference; without one there is
        // no name range to resolve or rename.
        return getNameNode() != null ? this : null;
    }

    @Nullable
    public TextRange getRangeInElement() {
        final ASTNode nameNode = getNameNode();
        if (nameNode != null) {
            // The identifier is a direct child, so its offset in its parent is its offset here.
            // For text \A\Foo the range is 3 to 6; with no identifier the whole text is used.
            int start = nameNode.getPsi().getStartOffsetInParent();
            return new TextRange(start, start + nameNode.getTextLength());
        }
        return new TextRange(0, getTextLength());
    }

    @Nullable
    public ASTNode getNameNode() {
        return getNode().findChildByType(PhpTokenTypes.IDENTIFIER);
    }

    public PsiElement getElement() {
        return this;
    }

    @NotNull
    public String getCanonicalText() {
        final String name = getName();
        return name != null ? name : "";
    }

    public boolean isSoft() {
        return false;
    }

    public PsiElement resolve() {
        final ResolveResult[] results = multiResolve(false);
        // Zero or several candidates both give null; callers that need every candidate use
        // multiResolve.
        return results.length == 1 ? results[0].getElement() : null;
    }

    @NotNull
    public ResolveResult[] multiResolve(boolean incompleteCode) {
        // Incomplete-code lookups skip the cache, so their results are kept apart from the cached
        // complete-code answer.
        if (!incompleteCode && CACHE_PHP_REF_RESOLVE) {
            return ResolveCache.getInstance(getProject()).resolveWithCaching(this, MY_RESOLVER, true, false);
        } else {
            return MY_RESOLVER.resolve(this, incompleteCode);
        }
    }

    /**
     * Stateless and shared by all instances; it collects candidates from the reference's own
     * resolveGlobal and wraps them as resolve results.
     */
    private static final ResolveCache.PolyVariantResolver<PhpReference> MY_RESOLVER = new ResolveCache.PolyVariantResolver<PhpReference>() {
        @NotNull
        public ResolveResult[] resolve(@NotNull PhpReference expression, boolean incompleteCode) {
            final Collection<? extends PhpNamedElement> r = expression.resolveGlobal(incompleteCode);
            return PhpResolveResult.create(r);
        }
    };

    /**
     * @return namespace qualifier as written in the reference, or an empty string
     */
    @NotNull
    public String getImmediateNamespaceName() {
        final PhpNamespaceReference reference = (PhpNamespaceReference) findChildByClass(PhpNamespaceReference.class);
        return reference != null ? reference.getFullName() : "";
    }

    /**
     * @return namespace name of the reference resolved against the enclosing namespace
     */
    @NotNull
    public String getNamespaceName() {
        return findNamespaceName(getImmediateNamespaceName(), this);
    }

    public boolean isAbsolute() {
        final String declared = getImmediateNamespaceName();
        // Absolute when the written qualifier starts with a backslash, or when the reference sits
        // in a use statement that is not inside a class, which is the same test findNamespaceName
        // uses.
        return StringUtil.startsWithChar(declared, '\\') ||
                (PhpPsiUtil.getParentByCondition(this, true, PhpUse.INSTANCEOF) != null &&
                        PhpPsiUtil.getParentByCondition(this, true, PhpClass.INSTANCEOF) == null);
    }

    /**
     * Prefixes a relative name with the enclosing namespace, unless it sits in a use statement outside a class;
     * the result always starts with a backslash.
     */
    @NotNull
    public static String findNamespaceName(String declaredName, PhpPsiElement entrance) {
        String namespaceName = declaredName;
        // Use-statement names outside classes are taken as fully qualified, so the enclosing
        // namespace is never prefixed to them.
        final boolean isUsed = PhpPsiUtil.getParentByCondition(entrance, true, PhpUse.INSTANCEOF) != null &&
                PhpPsiUtil.getParentByCondition(entrance, true, PhpClass.INSTANCEOF) == null ;

        if (!StringUtil.startsWithChar(declaredName, '\\') && !isUsed) {
            final PhpNamespace namespace = (PhpNamespace) PhpPsiUtil.getParentByCondition(entrance, true, PhpNamespace.INSTANCEOF);
            if (namespace != null) {
                String ns = namespace.getFQN();
                // The root namespace reports a lone backslash, and clearing it avoids a doubled
                // separator: Foo becomes \Foo in the root namespace and \A\Foo in namespace \A.
                if ("\\".equals(ns)) {
                    ns = "";
                }
                namespaceName = ns + "\\" + declaredName;
            }
        }

        // This catches names outside any namespace and use-statement names, so Foo with no
        // enclosing namespace becomes \Foo, while \B\Foo passes through unchanged.
        if (!StringUtil.startsWithChar(namespaceName, '\\')) {
            namespaceName = "\\" + namespaceName;
        }

        return namespaceName;
    }
}
