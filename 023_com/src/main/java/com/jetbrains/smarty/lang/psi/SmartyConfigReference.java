/*
 * Resolves a Smarty config-variable reference by its whole text. resolve scans the containing
 * SmartyFile's config variables for the first one whose name equals that text. multiResolve wraps
 * that single target, going through the project ResolveCache for complete code and resolving
 * directly otherwise, while getVariants collects the same variables' names for completion. The
 * element is its own reference over its full text range, and renaming or rebinding is refused.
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
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.smarty.SmartyFile;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class SmartyConfigReference extends ASTWrapperPsiElement implements PsiPolyVariantReference
{
    /**
     * Stateless resolver shared by all instances; it adapts the single-target resolve() to the
     * cache's array form, so it yields zero or one result.
     */
    private final static ResolveCache.PolyVariantResolver<SmartyConfigReference> MY_RESOLVER = new ResolveCache.PolyVariantResolver<SmartyConfigReference>() {
        @Override
        @NotNull
        public ResolveResult[] resolve(@NotNull SmartyConfigReference expression, boolean incompleteCode) {
            PsiElement result = expression.resolve();
            if (result == null) {
                return ResolveResult.EMPTY_ARRAY;
            }

            return new PsiElementResolveResult[]{new PsiElementResolveResult(result)};
        }
    };

    public SmartyConfigReference(@NotNull ASTNode node) {
        super(node);
    }

    @NotNull
    public ResolveResult[] multiResolve(boolean incompleteCode) {
        // Only complete-code requests use the cache; incomplete-code requests skip it and
        // recompute on every call.
        if (!incompleteCode) {
            return ResolveCache.getInstance(getProject()).resolveWithCaching(this, MY_RESOLVER, true, false);
        } else {
            return MY_RESOLVER.resolve(this, incompleteCode);
        }
    }

    public PsiElement getElement() {
        return this;
    }

    public TextRange getRangeInElement() {
        // The range spans the whole text, so a 7-character element gives 0..7 and the entire
        // element is the referenced name.
        return new TextRange(0, this.getTextLength());
    }

    public PsiElement resolve() {
        // The match is held in a Ref because the lambda cannot assign a local variable; it stays
        // null when nothing matches.
        final Ref<SmartyConfigVariable> ref = new Ref<SmartyConfigVariable>(null);
        final String referenceName = this.getCanonicalText();
        final PsiFile containingFile = this.getContainingFile();
        // Outside a Smarty file there are no config variables to search, so the reference stays
        // unresolved.
        if (!(containingFile instanceof SmartyFile)) {
            return null;
        }
        // Stops visiting at the first variable with a matching name
        ((SmartyFile) containingFile).visitAllConfigVariables(configVariable -> {
            // The comparison is exact and case-sensitive; when names are duplicated, the first
            // variable visited wins.
            if (configVariable.getName().equals(referenceName)) {
                ref.set(configVariable);
                return false;
            }
            return true;
        });

        return ref.get();
    }

    @NotNull
    public String getCanonicalText()
    {
        return this.getText();
    }

    public PsiElement handleElementRename(String newElementName) throws IncorrectOperationException {
        throw new IncorrectOperationException("Not supported yet");
    }

    public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
        throw new IncorrectOperationException("Not supported yet");
    }

    public boolean isReferenceTo(PsiElement element)
    {
        // Matches by name only, so any config variable with the same name counts, not just the one
        // resolve returns.
        return (element instanceof SmartyConfigVariable) && this.getCanonicalText().equals(((SmartyConfigVariable)element).getName());
    }

    @NotNull
    public Object[] getVariants()
    {
        // The set drops duplicate names so each appears once in completion; its iteration order is
        // unspecified.
        final Set<String> result = new HashSet<String>();
        final PsiFile containingFile = this.getContainingFile();
        if (!(containingFile instanceof SmartyFile)) {
            return ArrayUtil.EMPTY_OBJECT_ARRAY;
        }

        ((SmartyFile) containingFile).visitAllConfigVariables(configVariable -> {
            result.add(configVariable.getName());
            return true;
        });

        Object[] variants = ContainerUtil.map2Array(result, Object.class, s -> LookupElementBuilder.create(s));

        return variants;

    }

    /**
     * Not soft, so a name with no matching variable can be flagged as unresolved instead of
     * silently accepted.
     */
    public boolean isSoft()
    {
        return false;
    }

    public PsiReference getReference()
    {
        return this;
    }

    public String toString()
    {
        return this.getNode().getElementType().toString();
    }
}
