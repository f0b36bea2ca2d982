/*
 * Models a Smarty config-variable reference, with one PSI element acting as its own reference.
 * Resolution walks the config variables of the containing SmartyFile and keeps the one whose name
 * equals the element's whole text. multiResolve wraps that single target, and caches it through
 * ResolveCache when the code is complete. Completion variants come from the same walk and give
 * each distinct name. Rename and rebind are refused by throwing.
 */
package com.jetbrains.smarty.lang.psi;

import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.resolve.ResolveCache;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Function;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.smarty.SmartyFile;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class SmartyConfigReference extends ASTWrapperPsiElement implements PsiPolyVariantReference {

    /**
     * Adapter so ResolveCache can cache resolve(); it yields an empty array or exactly one result,
     * never more.
     */
    private static final ResolveCache.PolyVariantResolver<SmartyConfigReference> MY_RESOLVER =
            new ResolveCache.PolyVariantResolver<SmartyConfigReference>() {
                @Override
                @NotNull
                public ResolveResult[] resolve(@NotNull final SmartyConfigReference expression, final boolean incompleteCode) {
                    final PsiElement resolved = expression.resolve();
                    if (resolved == null) {
                        return ResolveResult.EMPTY_ARRAY;
                    }

                    return new PsiElementResolveResult[]{new PsiElementResolveResult(resolved)};
                }
            };

    public SmartyConfigReference(@NotNull final ASTNode node) {
        super(node);
    }

    @Override
    @NotNull
    public ResolveResult[] multiResolve(final boolean incompleteCode) {
        // Complete code goes through the project-wide ResolveCache with recursion prevention on,
        // while incomplete code resolves afresh on every call and never touches the cache.
        if (!incompleteCode) {
            ResolveCache resolveCache = ResolveCache.getInstance(getProject());
            return resolveCache.resolveWithCaching(this, MY_RESOLVER, true, false);
        }
        else {
            return MY_RESOLVER.resolve(this, incompleteCode);
        }
    }

    @Override
    public PsiElement getElement() {
        return this;
    }

    @Override
    public TextRange getRangeInElement() {
        // The range spans the whole element, so all of its text is the name; an element with text
        // "title" gives TextRange(0, 5).
        return new TextRange(0, getTextLength());
    }

    @Override
    public PsiElement resolve() {
        // The Ref carries a match out of the anonymous callback and stays null when no variable
        // matches.
        final Ref<SmartyConfigVariable> ref = new Ref<SmartyConfigVariable>(null);
        final String referenceName = getCanonicalText();

        final PsiFile file = getContainingFile();

        // Config variables are only reachable through a SmartyFile, so any other containing file
        // resolves to nothing.
        if (!(file instanceof SmartyFile)) {
            return null;
        }

        ((SmartyFile)file).visitAllConfigVariables(new Function<SmartyConfigVariable, Boolean>() {
            @Override
            public Boolean fun(final SmartyConfigVariable configVariable) {
                // Names match exactly and case-sensitively; on a match the callback stores the
                // variable and returns false instead of true.
                if (configVariable.getName().equals(referenceName)) {
                    ref.set(configVariable);
                    return false;
                }

                return true;
            }
        });

        return ref.get();
    }

    @Override
    @NotNull
    public String getCanonicalText() {
        return getText();
    }

    public PsiElement handleElementRename(final String newElementName) throws IncorrectOperationException {
        throw new IncorrectOperationException("Not supported yet");
    }

    public PsiElement bindToElement(@NotNull final PsiElement element) throws IncorrectOperationException {
        throw new IncorrectOperationException("Not supported yet");
    }

    /**
     * Compares by name alone, so with duplicate names every variable with that name counts, not
     * only the one resolve() returns.
     */
    public boolean isReferenceTo(final PsiElement element) {
        return element instanceof SmartyConfigVariable &&
                getCanonicalText().equals(((SmartyConfigVariable)element).getName());
    }

    @NotNull
    public Object[] getVariants() {
        // The set drops duplicate names, so a name defined twice is offered once, and HashSet
        // leaves the variants in no fixed order.
        final Set<String> result = new HashSet<String>();

        final PsiFile file = getContainingFile();

        if (!(file instanceof SmartyFile)) {
            return ArrayUtil.EMPTY_OBJECT_ARRAY;
        }

        ((SmartyFile)file).visitAllConfigVariables(new Function<SmartyConfigVariable, Boolean>() {
            @Override
            public Boolean fun(final SmartyConfigVariable configVariable) {
                result.add(configVariable.getName());
                return true;
            }
        });

        // Each distinct name becomes a plain lookup element with no icon or type text.
        return ContainerUtil.map2Array(result, Object.class, new Function<String, Object>() {
            @Override
            public Object fun(final String name) {
                return LookupElementBuilder.create(name);
            }
        });
    }

    /**
     * A hard reference, so the platform may highlight it as an error when it fails to resolve.
     */
    public boolean isSoft() {
        return false;
    }

    /**
     * The element returns itself, so platform code asking it for a reference reaches this class's
     * resolve logic.
     */
    @Override
    public PsiReference getReference() {
        return this;
    }

    @Override
    public String toString() {
        return getNode().getElementType().toString();
    }
}
