/*
 * Base for PHP references whose target is named by a direct IDENTIFIER child token, with the
 * element serving as its own reference. Resolution goes through ResolveCache using a shared
 * polyvariant resolver that delegates to resolveGlobal, and resolve() yields a target only when
 * there is exactly one candidate. Qualified names are built in findNamespaceName from three parts:
 * the written namespace prefix, the enclosing namespace declaration and any group-use prefix. The
 * result always starts with a backslash. getFQN appends the identifier to that result. Renaming
 * swaps the identifier leaf in place.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.resolve.ResolveCache;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.resolve.PhpResolveResult;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeInfo;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract public class PhpReferenceImpl extends PhpASTElementImpl implements PhpReference, PhpTypedElement, PhpPsiElement
{
    public static final boolean CACHE_PHP_REF_RESOLVE = true;

    protected PhpReferenceImpl(ASTNode node) {
        super(node);
    }

    @Override
    @Nullable
    public String getName() {
        ASTNode name = getNameNode();
        // With no identifier the name is an empty string rather than null.
        return name != null ? name.getText() : "";
    }

    @Override
    @Nullable
    public CharSequence getNameCS() {
        ASTNode name = getNameNode();
        return name != null ? name.getChars() : "";
    }

    @Override
    public PsiReference getReference() {
        // Only an element that has an identifier acts as a reference; any other element reports
        // none.
        if (getNameNode() != null) return this;
        return null;
    }

    @Override
    @Nullable
    public TextRange getRangeInElement() {
        ASTNode name = getNameNode();

        if (name != null) {
            // The range covers just the identifier, measured from this element's start. For
            // example, an identifier at offset 5 with length 3 gives [5, 8). Without an
            // identifier, the whole text is the range.
            int offset = name.getPsi().getStartOffsetInParent();
            return new TextRange(offset, offset + name.getTextLength());
        }
        return new TextRange(0, getTextLength());
    }

    public PsiElement handleElementRename(String newElementName) throws IncorrectOperationException {
        ASTNode name = getNameNode();
        if (name != null) {
           // A rename to the same name is skipped. The new leaf is inserted before the old one,
           // which is then removed, so the identifier keeps its place among its siblings.
           if (!getName().equals(newElementName)){
                name.getTreeParent().addLeaf(PhpTokenTypes.IDENTIFIER, newElementName, name);
                name.getTreeParent().removeChild(name);
           }
        }
        return this;
    }

    public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
        throw new IncorrectOperationException("Method bindToElement is not yet implemented in " + getClass().getName());
    }

    @Override
    @Nullable
    public ASTNode getNameNode() {
        // findChildByType looks only at direct children, so an identifier nested inside the
        // namespace qualifier is not picked up.
        return getNode().findChildByType(PhpTokenTypes.IDENTIFIER);
    }

    @Override
    public PsiElement getElement() {
        return this;
    }

    @Override
    @NotNull
    public String getCanonicalText() {
        final String name = getName();
        return name != null ? name : "";
    }

    public boolean isSoft() {
        return false;
    }

    @Override
    @Nullable
    public PsiElement resolve() {
        // A reference that resolves to zero or to several candidates gives null; callers that want
        // every candidate use multiResolve.
        ResolveResult[] resolveResults = multiResolve(false);
        if (resolveResults.length == 1) return resolveResults[0].getElement();
        return null;
    }


    @Override
    @NotNull
    public ResolveResult[] multiResolve(boolean incompleteCode) {
        // For complete code, results are cached per project by ResolveCache. The incomplete-code
        // path calls the resolver afresh on each request.
        if (!incompleteCode) {
            ResolveCache resolveCache = ResolveCache.getInstance(getProject());
            return resolveCache.resolveWithCaching(this, MY_RESOLVER, true, false);
        }
        return MY_RESOLVER.resolve(this, true);
    }

    private final static ResolveCache.PolyVariantResolver<PhpReference> MY_RESOLVER =
        new ResolveCache.PolyVariantResolver<PhpReference>() {
            @Override
            @NotNull
            public ResolveResult[] resolve(@NotNull PhpReference expression, boolean incompleteCode) {
                // Each named element that resolveGlobal returns becomes one resolve result.
                Collection<? extends PhpNamedElement> results = expression.resolveGlobal(incompleteCode);
                return PhpResolveResult.create(results);
            }
    };

    @Override
    @NotNull
    public String getImmediateNamespaceName() {
        final PhpNamespaceReference namespaceReference = (PhpNamespaceReference) PhpPsiUtil.getChildByCondition(
                    this, PhpNamespaceReference.INSTANCEOF
        );
        // This is the namespace qualifier written in front of the name; when there is none, the
        // result is an empty string.
        final String namespace = namespaceReference != null ? namespaceReference.getFullName() : "";
        return namespace;
    }

    @Override
    @NotNull
    public String getNamespaceName() {
        return findNamespaceName(getImmediateNamespaceName(), this);
    }

    public boolean isAbsolute() {
        final String local = getImmediateNamespaceName();
        // A name written with a leading backslash, or a name inside a non-trait use list, is
        // already fully qualified.
        if (StringUtil.startsWithChar(local, '\\')) return true;
        if (isImport(this)) return true;
        return false;
    }

    // true for names inside a non-trait use list
    static public boolean isImport(final PhpPsiElement reference) {
        PsiElement use = reference.getParent();
        if (!(use instanceof PhpUse)) return false;

        PsiElement list = use.getParent();
        // The use clause may sit one level below the list, as in a braced group, so the
        // grandparent is checked as a fallback.
        if (!(list instanceof PhpUseList)) list = list.getParent();
        if (list instanceof PhpUseList && !((PhpUseList) list).isTraitImport()) {
            return true;
        }

        return false;
    }

    // resolves a local name against the enclosing namespace and group-use prefix into a fully qualified one
    @NotNull
    static public String findNamespaceName(String local, final PhpPsiElement e) {
        // Relative names that are not imports gain the enclosing namespace. For example, local "X"
        // inside a namespace whose FQN is "\A" becomes "\A\X". A global namespace FQN of "\" is
        // emptied first, so the result is "\X" rather than "\\X".
        if (!StringUtil.startsWithChar(local, '\\') && !isImport(e)) {
            final PhpNamespace phpNamespace = (PhpNamespace) PhpPsiUtil.getParentByCondition(e, true, PhpNamespace.INSTANCEOF);
            if (phpNamespace != null) {
                String declared = phpNamespace.getFQN();
                if ("\\".equals(declared)) declared = "";
                local = declared + "\\" + local;
            }
        }


        // Inside a braced group use, the group's shared namespace prefix is put in front of the
        // member's name.
        if (e.getParent() instanceof PhpUse && PhpPsiUtil.isOfType(
                e.getParent().getParent(), PhpElementTypes.USE_BRACES
            )
        ) {
            PhpNamespaceReference nsr = (PhpNamespaceReference) PhpPsiUtil.getChildByCondition(
                e.getParent().getParent(), PhpNamespaceReference.INSTANCEOF
            );
            if (nsr != null) {
                local = nsr.getFullName() + local;
            }
        }

        // This guarantees a leading backslash on every returned name; for example, an imported
        // "A\B" becomes "\A\B".
        if (!StringUtil.startsWithChar(local, '\\')) {
            local = "\\" + local;
        }

        return local;
    }

    @Override
    @NotNull
    public PhpType getType() {
        // Type inference is handed to PhpTypeInfo.
        PhpType type = PhpTypeInfo.getType(this, 0);
        return type;
    }

    @Override
    @Nullable
    public String getFQN() {
        // The two parts are joined with no separator, so any backslash between the namespace and
        // the name must come from getNamespaceName.
        return getNamespaceName() + getName();
    }
}
